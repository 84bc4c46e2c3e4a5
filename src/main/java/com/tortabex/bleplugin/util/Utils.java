package com.tortabex.bleplugin.util;

public class Utils {

    /**
     * True when text holds a complete message: every '}' closes an earlier '{', all are closed, and
     * at least one pair is there. False while a message is still open, and false for a '}' with no
     * '{' before it.
     */
    public static boolean checkBracket(String text) {
        int depth = 0;
        boolean closed = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                if (depth == 0)
                    return false;
                depth--;
                closed = true;
            }
        }
        return closed && depth == 0;
    }
}
