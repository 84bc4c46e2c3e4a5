/*
 * Runs a scripted session against the plug-in under Robolectric. Each line that is not blank and
 * not a # comment becomes an action. It is either a simulated event from the adapter, the board or
 * a dialog, or a reflective call to a static BluetoothModuleMain method. After each action the
 * main looper is drained, and everything new is printed: messages to Unity, started activities,
 * permission requests, the plug-in's log lines and the showing dialog. The static helpers below
 * also serve BleTestBase, so scripts and tests simulate the board the same way.
 */
package com.tortabex.bleplugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortabex.mainplugin.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The start: plays Unity's and the board's part for the plug-in under Robolectric. It reads the script
 * named by -Dcommands, one line at a time, and prints what reaches Unity and what the dialogs show.
 * Not named like a test, so a plain "mvn test" skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Address to device, filled by "found" lines; "connected", "lost" and "notify" look their
     * address up here, so each needs an earlier "found" for the same address.
     */
    private final Map<String, BluetoothDevice> boards = new HashMap<>();
    /**
     * Address to the characteristic built by the latest "connected" line for that board; "notify"
     * reads it, so it needs a "connected" first.
     */
    private final Map<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();

    @Test
    public void run() throws Exception {
        // Path of the script file, e.g. -Dcommands=session.txt, read whole as UTF-8 below.
        String script = System.getProperty("commands");
        if (script == null)
            throw new IllegalArgumentException("give the script as -Dcommands=FILE");
        // setup() takes the activity through its lifecycle to resumed before any script line runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Both counters start at the current sizes, so output produced while launching is skipped
        // and only what each line causes is printed.
        int sent = UnityPlayer.sentMessages.size();
        int logged = ShadowLog.getLogs().size();
        // Holds the request already printed, because getLastRequestedPermission keeps returning
        // the same object until a new request is made.
        ShadowActivity.PermissionsRequest lastRequest = null;

        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            // Splits at the first space only, so "notify 00:11:22:33:44:55 {12,34}" gives the word
            // "notify" and everything after it as arg; arg is null when the line has no space.
            String[] words = line.split(" ", 2);
            String arg = words.length > 1 ? words[1] : null;
            switch (words[0]) {
                case "adapter-on":
                    shadowOf(adapter).setEnabled(true);
                    break;
                case "grant":
                    shadowOf(activity.getApplication()).grantPermissions(
                            Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION);
                    break;
                case "found": {
                    String[] found = arg.split(" ", 2);
                    // The name is optional: "found 00:11:22:33:44:55" sets a null name, and a name
                    // may contain spaces.
                    boards.put(found[0], found(activity, found[0], found.length > 1 ? found[1] : null));
                    break;
                }
                case "connected":
                    // Brings up the latest link the plug-in opened to this board and keeps its
                    // characteristic for later "notify" lines.
                    characteristics.put(arg, linkUp(gatt(arg)));
                    break;
                case "lost":
                    loseLink(gatt(arg));
                    break;
                case "notify": {
                    String[] note = arg.split(" ", 2);
                    // The text after the address is sent as one fragment, which may be only part
                    // of a message, such as "{12,".
                    boardSends(gatt(note[0]), characteristics.get(note[0]), note[1]);
                    break;
                }
                case "back":
                    // Acts on the most recent dialog, whether or not it is still showing.
                    ShadowDialog.getLatestDialog().onBackPressed();
                    break;
                case "pick": {
                    ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
                    // "pick 0" clicks the first row of the list dialog; positions start at zero.
                    shadowOf(list).performItemClick(Integer.parseInt(arg));
                    break;
                }
                case "printString":
                    activity.printString(arg);
                    break;
                default:
                    // Any other word is a public static BluetoothModuleMain method: "checkEnable"
                    // calls the no-argument form, "connectDevice 00:11:22:33:44:55" the one-String
                    // form. A name with no matching method throws and ends the run.
                    if (arg == null)
                        BluetoothModuleMain.class.getMethod(words[0]).invoke(null);
                    else
                        BluetoothModuleMain.class.getMethod(words[0], String.class).invoke(null, arg);
            }
            // Runs every task queued on the main looper, so broadcasts, callbacks and dialog
            // changes caused by the line happen before the output below is gathered.
            shadowOf(Looper.getMainLooper()).idle();

            // Prints each message added since the previous line and moves the counter past it, so
            // none is printed twice.
            for (; sent < UnityPlayer.sentMessages.size(); sent++)
                System.out.println("UNITY " + UnityPlayer.sentMessages.get(sent));
            // Each call takes the next recorded start, so a start is printed once, and at most one
            // per script line.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null)
                System.out.println("STARTED " + started.intent.getAction() + " code " + started.requestCode);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Compared by identity, so a request is printed only on the line that made it.
            if (request != null && request != lastRequest)
                System.out.println("REQUESTED " + String.join(", ", request.requestedPermissions)
                        + " code " + request.requestCode);
            lastRequest = request;
            for (; logged < ShadowLog.getLogs().size(); logged++) {
                ShadowLog.LogItem item = ShadowLog.getLogs().get(logged);
                // Only the plug-in's two tags are printed; other log lines are passed over, but
                // the counter still moves past them.
                if (item.tag.equals("[UNITYMSG]") || item.tag.equals("NEWPLUGINMSG"))
                    System.out.println("LOG " + item.tag + " " + item.msg);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the latest dialog is printed, and only while it is showing.
            if (dialog != null && dialog.isShowing()) {
                List<String> texts = new ArrayList<>();
                // Walks from the decor view, so the title, message, buttons and list rows all
                // appear in tree order.
                collectTexts(dialog.getWindow().getDecorView(), texts);
                System.out.println("DIALOG " + dialog.getClass().getSimpleName() + ": " + String.join(" | ", texts));
            }
        }
    }

    /** The GATT link that the plug-in opened to the board at this address. */
    private BluetoothGatt gatt(String address) {
        return lastGatt(boards.get(address));
    }

    /** The latest GATT link that the plug-in opened to this device. */
    static BluetoothGatt lastGatt(BluetoothDevice device) {
        // Robolectric records each GATT connection made to the device; the last one is taken, so
        // after a reconnect the new link is used. The list must not be empty.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** A device with this address and name is found: an ACTION_FOUND broadcast. */
    static BluetoothDevice found(Context context, String address, String name) {
        // The adapter hands back a device for any well-formed address; the name is set on its
        // shadow before the broadcast carries it.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Both callers idle the main looper right after, so the plug-in's receiver has run before
        // anything is checked.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        return device;
    }

    /**
     * The board's link comes up with one service that has one notify, read and write characteristic,
     * with a value to answer reads and the descriptor that turns its notifications on.
     */
    static BluetoothGattCharacteristic linkUp(BluetoothGatt gatt) {
        // Fresh random UUIDs on each call give every link its own service and characteristic.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(new byte[0]);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // Discovery and notification permission are registered before notifyConnection, so they
        // are in place when the plug-in reacts to the connection; BluetoothModuleMainTest sees the
        // descriptor write that follows.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
        return characteristic;
    }

    /** The board's link drops, whether or not it was up. */
    static void loseLink(BluetoothGatt gatt) {
        // Calls the plug-in's callback directly; the tests show this yields "Connect Failed" while
        // connecting and "Disconnected" once the link is up.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE,
                BluetoothProfile.STATE_DISCONNECTED);
    }

    /** One notification fragment from the board. */
    static void boardSends(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String text) {
        // Each call replaces the whole value, so the plug-in sees exactly this fragment; joining
        // fragments is its job.
        characteristic.setValue(text.getBytes(StandardCharsets.UTF_8));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    /** The texts a person sees: visible text views, and a list's rows as its adapter makes them. */
    private static void collectTexts(View view, List<String> texts) {
        // Skips gone or invisible subtrees, so a hidden list or hidden "no data" view adds
        // nothing.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Checked before ViewGroup, because an AdapterView is also a ViewGroup; rows are built
        // fresh from the adapter rather than taken from the list's children.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                collectTexts(list.getAdapter().getView(i, null, list), texts);
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty text views are left out, so the " | " join shows no blank entries.
            if (text.length() > 0)
                texts.add(text.toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectTexts(group.getChildAt(i), texts);
        }
    }
}
