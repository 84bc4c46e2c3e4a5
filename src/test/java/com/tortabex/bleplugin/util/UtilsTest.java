/*
 * Checks checkBracket on the kinds of fragment a notification can bring: open, complete with a
 * line ending, a stray close, a stray close before a new open, complete then open, and no
 * brackets.
 */
package com.tortabex.bleplugin.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void checkBracketAcceptsOnlyAWholeMessage() {
        assertFalse("still open", Utils.checkBracket("{12,"));
        assertTrue("complete, with line ending", Utils.checkBracket("{12,34}\r\n"));
        assertFalse("} with no { before it", Utils.checkBracket("12,34}"));
        // False at the '}', while depth is still 0, before the '{' is read.
        assertFalse("} with no { before it, then a new message", Utils.checkBracket("34}{5,"));
        assertFalse("a whole message, then one still open", Utils.checkBracket("{5,6}{7,"));
        assertFalse("no brackets at all", Utils.checkBracket("12,34"));
    }
}
