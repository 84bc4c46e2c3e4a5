/*
 * Unity player activity with one added method that logs the given message at debug level under a
 * fixed tag.
 */
package com.tortabex.mainplugin;

import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {

    public void printString(String msg)
    {
        Log.d("NEWPLUGINMSG", msg);
    }
}
