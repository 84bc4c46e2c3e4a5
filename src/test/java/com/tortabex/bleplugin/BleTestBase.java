/*
 * Common base for the plug-in tests. Before each test it resets the plug-in's static state and
 * launches MainActivity, then calls initResources as Unity would. Its helpers wrap
 * UnityHostExample's board simulation and idle the main looper after each step, so results are
 * ready as soon as a helper returns. sent() parses everything sent to Unity into JSON. A board is
 * driven in order: connectBoard, then linkUp, then boardSends.
 */
package com.tortabex.bleplugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.tortabex.bleplugin.bluetooth.MyBleManager;
import com.tortabex.mainplugin.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Launches the plug-in as Unity does, and plays the board through Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public abstract class BleTestBase {
    /**
     * The scan reports this name; the tests show "Speaker" and a null name are not reported.
     */
    static final String BOARD = "00:11:22:33:44:55";
    static final String BOARD_NAME = "BalanceNJump";

    MainActivity activity;
    BluetoothAdapter adapter;
    final Map<String, BluetoothDevice> devices = new HashMap<>();
    /**
     * Set by the latest linkUp and used by boardSends, so boardSends needs a linkUp first.
     */
    BluetoothGattCharacteristic characteristic;

    @Before
    public void launchPlugin() {
        // These are statics and survive from one test to the next in the same process; clearing
        // the singleton makes the manager get rebuilt against this test's activity.
        ReflectionHelpers.setStaticField(MyBleManager.class, "mInstance", null);
        BluetoothModuleMain.mSearchedList = null;
        BluetoothModuleMain.isConnecting = false;
        BluetoothModuleMain.mSelectedAddress = "null";
        WriteDataManager.isSend = false;
        // Cleared before launch, so sent() counts only this test's messages.
        UnityPlayer.sentMessages.clear();

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Runs only after the activity is set up.
        BluetoothModuleMain.initResources();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every message sent to Unity so far, as JSON. */
    static List<JSONObject> sent() throws JSONException {
        List<JSONObject> messages = new ArrayList<>();
        for (String message : UnityPlayer.sentMessages) {
            // Every message must go to MainCamera.PluginCallback with a JSON object. The JSON
            // starts after the first space: "MainCamera.PluginCallback {\"type\":\"enable\"}"
            // parses as {"type":"enable"}.
            assertTrue(message, message.startsWith("MainCamera.PluginCallback {"));
            messages.add(new JSONObject(message.substring(message.indexOf(' ') + 1)));
        }
        return messages;
    }

    static JSONObject last() throws JSONException {
        List<JSONObject> messages = sent();
        // Throws if nothing has been sent yet.
        return messages.get(messages.size() - 1);
    }

    static List<JSONObject> sentOfType(String type) throws JSONException {
        List<JSONObject> messages = new ArrayList<>();
        for (JSONObject message : sent())
            if (message.getString("type").equals(type))
                messages.add(message);
        return messages;
    }

    /** An ACTION_FOUND broadcast for a device with this address and name. */
    void found(String address, String name) {
        // Records the device so that gatt() can find its link later.
        devices.put(address, UnityHostExample.found(activity, address, name));
        idle();
    }

    /** Scans, finds the board and lets Unity connect to it; the link is not up yet. */
    BluetoothGatt connectBoard() {
        // The adapter is enabled before scanning; the returned link is not up yet, and the last
        // message is still the connecting one.
        shadowOf(adapter).setEnabled(true);
        BluetoothModuleMain.startScanDevice();
        found(BOARD, BOARD_NAME);
        BluetoothModuleMain.connectDevice(BOARD);
        idle();
        return gatt(BOARD);
    }

    BluetoothGatt gatt(String address) {
        return UnityHostExample.lastGatt(devices.get(address));
    }

    /** The board's link comes up, as in the start example. */
    void linkUp(BluetoothGatt gatt) {
        characteristic = UnityHostExample.linkUp(gatt);
        idle();
    }

    void loseLink(BluetoothGatt gatt) {
        UnityHostExample.loseLink(gatt);
        idle();
    }

    void boardSends(BluetoothGatt gatt, String text) {
        UnityHostExample.boardSends(gatt, characteristic, text);
        idle();
    }
}
