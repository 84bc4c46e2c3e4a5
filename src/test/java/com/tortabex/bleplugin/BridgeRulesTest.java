/*
 * Checks the rules Unity's calls rest on and the error paths. These cover broken notifications,
 * scan filtering and repeat finds, connects that fail or drop, the manager's four connection
 * slots, list rows keyed by address, and a message with no data. Each test builds on the fresh
 * plug-in and board helpers from BleTestBase.
 */
package com.tortabex.bleplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.widget.ListView;
import android.widget.TextView;

import com.tortabex.bleplugin.bluetooth.MyBleManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The rules and error paths that Unity's calls rest on. */
public class BridgeRulesTest extends BleTestBase {

    @Test
    public void aMalformedNotificationIsDroppedAndTheNextGoodOneArrives() throws Exception {
        BluetoothGatt gatt = connectBoard();
        linkUp(gatt);
        // "12,34}" has a '}' with no '{' before it, so it is dropped.
        boardSends(gatt, "12,34}");
        assertTrue(sentOfType("data").isEmpty());
        boardSends(gatt, "{5,6}");
        List<JSONObject> data = sentOfType("data");
        assertEquals(1, data.size());
        // "{5,6}" is parsed alone, so the dropped text is not kept in front of the next fragment.
        assertEquals("5", data.get(0).getJSONObject("data").getString("datax"));
        assertEquals("6", data.get(0).getJSONObject("data").getString("datay"));
    }

    @Test
    public void scanSendsOnlyBoardsAndStoresEachAddressOnce() throws Exception {
        BluetoothModuleMain.startScanDevice();
        found("66:77:88:99:AA:00", null);
        found("66:77:88:99:AA:BB", "Speaker");
        // A device with a null name and one named "Speaker" are neither sent nor counted.
        assertTrue(sent().isEmpty());
        found("66:77:88:99:AA:CC", "HC-06");
        found(BOARD, BOARD_NAME);
        found(BOARD, BOARD_NAME);
        List<JSONObject> devices = sentOfType("device");
        // HC-06 once and the board twice give three messages: a repeat find is sent again.
        assertEquals(3, devices.size());
        assertEquals(BOARD, devices.get(2).getJSONObject("data").getString("address"));
        // The list still holds each address once: HC-06 and the board make 2.
        assertEquals(2, BluetoothModuleMain.mSearchedList.size());
    }

    @Test
    public void unknownAddressOrNothingConnectedIsAFailedConnection() throws Exception {
        BluetoothModuleMain.startScanDevice();
        BluetoothModuleMain.connectDevice("AA:BB:CC:DD:EE:FF");
        // An address the scan never found fails at once with result 0 and this exact message text.
        assertEquals("{\"type\":\"connection\",\"data\":{\"connectresult\":0,\"address\":\"AA:BB:CC:DD:EE:FF\","
                + "\"message\":\"Unkonwn Bluetooth Device Address\"}}", last().toString());
        // The failed connect leaves no address in that slot.
        assertEquals("null", BluetoothModuleMain.mBleManager.getMacAddress("1P"));

        BluetoothModuleMain.disconnectDevice();
        assertEquals(2, sent().size());
        // Disconnecting with nothing connected sends one more message, for 2 in all, carrying
        // result 0.
        assertEquals(0, last().getJSONObject("data").getInt("connectresult"));
    }

    @Test
    public void aLostLinkFailsTheConnectWhileConnectingAndDisconnectsOnceConnected() throws Exception {
        BluetoothGatt gatt = connectBoard();
        loseLink(gatt);
        // A link lost before it came up fails the connect.
        assertEquals("{\"type\":\"connection\",\"data\":{\"connectresult\":0,\"address\":\"" + BOARD
                + "\",\"message\":\"Connect Failed\"}}", last().toString());

        BluetoothModuleMain.connectDevice(BOARD);
        // Reconnecting opens a new link, and gatt() takes that latest one.
        gatt = gatt(BOARD);
        linkUp(gatt);
        loseLink(gatt);
        JSONObject data = last().getJSONObject("data");
        assertEquals(1, data.getInt("connectresult"));
        // The same loss after the link is up is reported as a disconnect with result 1.
        assertEquals("Disconnected", data.getString("message"));
    }

    @Test
    public void managerKeepsFourSlotsPackedAndReusable() {
        MyBleManager manager = MyBleManager.getInstance(activity);
        String[] addresses = {"00:00:00:00:00:01", "00:00:00:00:00:02", "00:00:00:00:00:03", "00:00:00:00:00:04",
                "00:00:00:00:00:05"};
        for (String address : addresses)
            found(address, BOARD_NAME);
        // Calls the manager directly: 0 takes a new slot, 1 answers a repeat of the same key and
        // device, and -1 comes once all four slots are full.
        assertEquals(0, manager.connectDevice("1", devices.get(addresses[0])));
        assertEquals(1, manager.connectDevice("1", devices.get(addresses[0])));
        assertEquals(0, manager.connectDevice("2", devices.get(addresses[1])));
        assertEquals(0, manager.connectDevice("3", devices.get(addresses[2])));
        assertEquals(0, manager.connectDevice("4", devices.get(addresses[3])));
        assertEquals(-1, manager.connectDevice("5", devices.get(addresses[4])));

        loseLink(gatt(addresses[1]));
        // Losing the second link empties only its slot.
        assertEquals("null", manager.getMacAddress("2"));
        assertEquals(0, manager.connectDevice("2", devices.get(addresses[1])));
        assertEquals(addresses[0], manager.getMacAddress("1"));
        assertEquals(addresses[2], manager.getMacAddress("3"));
        assertEquals(addresses[3], manager.getMacAddress("4"));
        // Reconnecting fills the freed slot, and the other three keep their addresses in place.
        assertEquals(addresses[1], manager.getMacAddress("2"));
        assertEquals(-1, manager.connectDevice("5", devices.get(addresses[4])));
    }

    @Test
    public void listDialogHasOneRowPerAddressWithTheFirstName() {
        BluetoothModuleMain.mDialogManager.refreshListDialog("first", BOARD);
        // A second name for the same address changes nothing.
        BluetoothModuleMain.mDialogManager.refreshListDialog("second", BOARD);
        BluetoothModuleMain.showListDialog();
        idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        assertEquals(1, list.getAdapter().getCount());
        TextView name = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        // One row per address, and it keeps the first name.
        assertEquals("first", name.getText().toString());
    }

    @Test
    public void aMessageWithNoDataKeyStillReachesUnity() throws Exception {
        WriteDataManager.sendMessage(new ConvertManager().getError());
        // A message with no data key still goes to Unity, carrying only its type.
        assertEquals("{\"type\":\"error\"}", last().toString());
    }
}
