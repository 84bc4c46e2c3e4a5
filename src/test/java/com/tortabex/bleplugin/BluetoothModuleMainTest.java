/*
 * Drives each static call Unity makes on BluetoothModuleMain and checks what comes back. The
 * checks cover JSON messages through UnityPlayer, intents and permission requests on the activity,
 * dialogs, and logcat. Each test starts from the fresh plug-in that BleTestBase launches, so
 * message counts and last() cover only that test. Calls whose effects are posted are followed by
 * idle() before checking; calls that reply at once are checked directly.
 */
package com.tortabex.bleplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tortabex.bleplugin.mydialog.ListDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

/** One test for each call that Unity makes, through the plug-in as Unity starts it. */
public class BluetoothModuleMainTest extends BleTestBase {

    @Test
    public void initResourcesReadiesTheListDialogWhoseBackKeyGoesToUnity() throws Exception {
        BluetoothModuleMain.showListDialog();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ListDialog && dialog.isShowing());
        // With nothing found yet, the list dialog shows its no-data view and hides the list.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_nodata).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_list).getVisibility());

        dialog.onBackPressed();
        idle();
        // Backing out sends result 0 with the address as the four-letter string "null", and closes
        // the dialog.
        assertEquals("{\"type\":\"dialog\",\"data\":{\"address\":\"null\",\"result\":0}}", last().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void checkUseable() throws Exception {
        BluetoothModuleMain.checkUseable();
        assertEquals("{\"type\":\"useable\",\"data\":\"true\"}", last().toString());
    }

    @Test
    public void checkEnableFollowsTheAdapter() throws Exception {
        // The adapter starts disabled here, so the first reply is "false".
        BluetoothModuleMain.checkEnable();
        assertEquals("false", last().getString("data"));
        shadowOf(adapter).setEnabled(true);
        BluetoothModuleMain.checkEnable();
        assertEquals("{\"type\":\"enable\",\"data\":\"true\"}", last().toString());
    }

    @Test
    public void enableBluetoothStartsTheSystemRequest() {
        BluetoothModuleMain.enableBluetooth();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
        // Only the action and request code are checked; no result is delivered.
        assertEquals(3000, started.requestCode);
    }

    @Test
    public void checkPermissionIsTrueOnceGranted() throws Exception {
        // Permissions start ungranted; once both are granted, the next reply is "true".
        BluetoothModuleMain.checkPermission();
        assertEquals("{\"type\":\"permission\",\"data\":\"false\"}", last().toString());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothModuleMain.checkPermission();
        assertEquals("true", last().getString("data"));
    }

    @Test
    public void requestPermissionAsksForBluetoothAndLocation() {
        BluetoothModuleMain.requestPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(request.requestedPermissions));
        assertEquals(100, request.requestCode);
    }

    @Test
    public void startScanDeviceSendsEachBoardFound() throws Exception {
        shadowOf(adapter).setEnabled(true);
        BluetoothModuleMain.startScanDevice();
        assertTrue(adapter.isDiscovering());
        found(BOARD, BOARD_NAME);
        found("66:77:88:99:AA:BB", "Speaker");
        List<JSONObject> messages = sent();
        // Exactly one message: the scan start sends nothing itself, and the "Speaker" device is
        // not reported.
        assertEquals(1, messages.size());
        assertEquals("{\"type\":\"device\",\"data\":{\"devicename\":\"BalanceNJump\",\"address\":\"" + BOARD + "\"}}",
                messages.get(0).toString());
    }

    @Test
    public void stopScanDeviceEndsTheScan() throws Exception {
        shadowOf(adapter).setEnabled(true);
        BluetoothModuleMain.startScanDevice();
        BluetoothModuleMain.stopScanDevice();
        assertFalse(adapter.isDiscovering());
        // A broadcast after stopping is no longer reported.
        found(BOARD, BOARD_NAME);
        assertTrue(sent().isEmpty());
    }

    @Test
    public void connectDeviceSendsConnectingThenConnected() throws Exception {
        BluetoothGatt gatt = connectBoard();
        JSONObject connecting = last().getJSONObject("data");
        // While the link is not up, the connection message carries 3 and the board's address.
        assertEquals(3, connecting.getInt("connectresult"));
        assertEquals(BOARD, connecting.getString("address"));
        linkUp(gatt);
        // Once the link is up, the result is 2 with message "null".
        assertEquals("{\"type\":\"connection\",\"data\":{\"connectresult\":2,\"address\":\"" + BOARD
                + "\",\"message\":\"null\"}}", last().toString());
    }

    @Test
    public void boardNotificationSplitInTwoReachesUnityOnce() throws Exception {
        BluetoothGatt gatt = connectBoard();
        linkUp(gatt);
        // Bringing the link up makes the plug-in write the enable-notification value to the
        // descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        boardSends(gatt, "{12,");
        // "{12," is still open, so no data message yet.
        assertTrue(sentOfType("data").isEmpty());
        boardSends(gatt, "34}\r\n");
        List<JSONObject> data = sentOfType("data");
        assertEquals(1, data.size());
        // Together the fragments make "{12,34}\r\n", which gives datax "12" and datay "34"; the
        // line ending does not reach datay.
        assertEquals("{\"datax\":\"12\",\"datay\":\"34\",\"address\":\"" + BOARD + "\"}",
                data.get(0).getJSONObject("data").toString());
    }

    @Test
    public void getStatusReportsTheConnectedBoard() throws Exception {
        linkUp(connectBoard());
        BluetoothModuleMain.getStatus();
        // The status carries 2 for the connected board, the same value the connection message
        // used.
        assertEquals("{\"type\":\"status\",\"data\":{\"devicestatus\":2,\"address\":\"" + BOARD + "\"}}",
                last().toString());
    }

    @Test
    public void disconnectDeviceSendsDisconnected() throws Exception {
        linkUp(connectBoard());
        BluetoothModuleMain.disconnectDevice();
        // The disconnect message is posted, so the looper runs before it is read.
        idle();
        JSONObject data = last().getJSONObject("data");
        assertEquals(1, data.getInt("connectresult"));
        assertEquals("Disconnected", data.getString("message"));
    }

    @Test
    public void listDialogShowsFoundBoardsAndSendsThePick() throws Exception {
        BluetoothModuleMain.startScanDevice();
        found(BOARD, BOARD_NAME);
        // Adds the found board to the dialog by address; its row shows the name in text1 and the
        // address in text2.
        BluetoothModuleMain.addListDialogItem(BOARD);
        BluetoothModuleMain.showListDialog();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.dialog_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_nodata).getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(BOARD_NAME, ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(BOARD, ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        shadowOf(list).performItemClick(0);
        idle();
        // Picking row 0 sends result 1 with the board's address and closes the dialog.
        assertEquals("{\"type\":\"dialog\",\"data\":{\"address\":\"" + BOARD + "\",\"result\":1}}", last().toString());
        assertFalse(dialog.isShowing());

        BluetoothModuleMain.showListDialog();
        BluetoothModuleMain.startScanDevice();
        idle();
        // The same dialog object is reused; a new scan empties its list and brings the no-data
        // view back.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_nodata).getVisibility());
        assertEquals(0, list.getCount());
    }

    @Test
    public void progressViewShowsAndGoes() {
        BluetoothModuleMain.showProgressView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        // Called by its name as spelled.
        BluetoothModuleMain.dissmissProgressView();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void showMessageDialogShowsTheTextWithAnOkButton() {
        BluetoothModuleMain.showMessageDialog("hello");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("hello", shadowOf(dialog).getMessage().toString());
        // The positive button text is checked as this exact string.
        assertEquals("확인", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void logWritesToLogcat() {
        BluetoothModuleMain.Log("hello");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("[UNITYMSG]");
        // Log writes under the tag [UNITYMSG] with "[MSG] " in front of the text.
        assertEquals("[MSG] hello", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void printStringOnBothActivitiesWritesToLogcat() {
        activity.printString("one");
        Robolectric.buildActivity(com.tortabex.bleplugin2.MainActivity.class).setup().get().printString("two");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NEWPLUGINMSG");
        // Exactly two entries, so launching either activity writes nothing under this tag; both
        // activities use the same tag.
        assertEquals(2, logs.size());
        assertEquals("one", logs.get(0).msg);
        assertEquals("two", logs.get(1).msg);
    }
}
