/*
 * Carries scan results through onFoundDevice and per-device events through onBleEvent, whose code
 * is an EVENT_ constant and whose message is an address, received text or empty.
 */
package com.tortabex.bleplugin.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface MyBleEventCallback {
    public static final int EVENT_POST_DATA = 1000;
    public static final int EVENT_SET_STATE_CONNECTED = 2000;
    public static final int EVENT_SET_STATE_CONNECTING = 3000;
    public static final int EVENT_SET_STATE_DISCONNECTED = 4000;

    public void onFoundDevice(BluetoothDevice device);
    public void onBleEvent(String strId, int nEventCode, String strMsg);
}
