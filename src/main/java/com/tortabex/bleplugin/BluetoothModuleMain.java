/*
 * Static bridge between Unity and the Bluetooth layer: Unity calls these static methods, which
 * drive MyBleManager and DialogManager, and every result or event returns to Unity as a JSON
 * string built by ConvertManager and passed to WriteDataManager.sendMessage. initResources must
 * run first, since it creates mBleManager and mDialogManager, which most other methods use, and
 * registers mCallback so device events start to flow. startScanDevice must run before
 * connectDevice or addListDialogItem, because it creates mSearchedList, the map of found devices
 * those methods look up. Only events tagged with the "1P" id are forwarded. When building JSON
 * fails, the fixed error string from getError is sent instead.
 */
package com.tortabex.bleplugin;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tortabex.bleplugin.bluetooth.MyBleEventCallback;
import com.tortabex.bleplugin.bluetooth.MyBleManager;
import com.tortabex.bleplugin.mydialog.DialogManager;
import com.tortabex.bleplugin.mydialog.OnListItemClickListener;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONException;

public class BluetoothModuleMain {
   /**
    * Singleton from MyBleManager.getInstance, assigned in initResources.
    */
   static MyBleManager mBleManager;
   static DialogManager mDialogManager;
   /**
    * Starts as the string "null" and is set by connectDevice to the last address that passed the
    * map check.
    */
   static String mSelectedAddress = "null";
   /**
    * Set by EVENT_SET_STATE_CONNECTING and cleared by EVENT_SET_STATE_CONNECTED and
    * EVENT_SET_STATE_DISCONNECTED. It tells EVENT_SET_STATE_DISCONNECTED whether it means a failed
    * connect attempt or a disconnect.
    */
   static boolean isConnecting = false;
   /**
    * Keyed by MAC address and filled by onFoundDevice; startScanDevice replaces it with an empty
    * map, so an address from an earlier scan must be found again before connectDevice accepts it.
    */
   static HashMap<String, BluetoothDevice> mSearchedList;

   /**
    * A found device is kept only if its name contains this text or the second literal tested in
    * onFoundDevice.
    */
   private static final String DEVICE_NAME = "BalanceNJump";
   /**
    * Passed as the id to every MyBleManager call here, and the only id whose events onBleEvent
    * acts on.
    */
   private static final String ONLY_1P_ID = "1P";

   /**
    * Request code handed to MyBleManager.requestPermission.
    */
   private static final int REQUEST_CODE = 100;

   static Handler mDialogControlHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         super.handleMessage(msg);
      }
   };

   /**
    * Registered in initResources; turns each Bluetooth event into one JSON message for Unity.
    */
   static MyBleEventCallback mCallback = new MyBleEventCallback() {
      @Override
      public void onBleEvent(String id, int event_num, String msg) {
         ConvertManager pm = new ConvertManager();

         // Events for any other id are dropped without a message.
         if (id.equals(ONLY_1P_ID)) {
            switch (event_num) {
               // received data: "{x,y}"
               case MyBleEventCallback.EVENT_POST_DATA:
                  // Braces and CR/LF are stripped before splitting, so "{12,-3}\r\n" becomes
                  // "12,-3" and then ["12", "-3"]. The values stay strings, fields past the second
                  // are ignored, and a line with fewer than two fields sends nothing.
                  String data = msg.replace("{", "").replace("}", "").replace("\r", "").replace("\n", "");
                  String[] values = data.split(",");
                  if (values.length >= 2) {
                     String dataMsg = "";
                     try {
                        // The type literal equals ConvertManager.TYPE_DATA, and WriteDataManager
                        // logs only the first message of that type.
                        dataMsg = pm.PostDataToJson("data", values[0], values[1], mBleManager.getMacAddress(ONLY_1P_ID));
                     } catch (JSONException e) {
                        e.printStackTrace();
                        dataMsg = pm.getError();
                     }
                     WriteDataManager.sendMessage(dataMsg);
                  }
                  break;
               // connected
               case MyBleEventCallback.EVENT_SET_STATE_CONNECTED:
                  isConnecting = false;
                  pm = new ConvertManager();
                  String connectedMsg = "";
                  try {
                     connectedMsg = pm.ConnectionDataToJson(mBleManager.getMacAddress(ONLY_1P_ID), ConvertManager.RESULT_CONNECTED, "null");
                  } catch (JSONException e) {
                     connectedMsg = pm.getError();
                  }

                  WriteDataManager.sendMessage(connectedMsg);
                  break;
               // connecting
               case MyBleEventCallback.EVENT_SET_STATE_CONNECTING:
                  isConnecting = true;
                  String connectingMsg = "";
                  try {
                     connectingMsg = pm.ConnectionDataToJson(mBleManager.getMacAddress(ONLY_1P_ID), ConvertManager.RESULT_CONNECTING, "null");
                  } catch (JSONException e) {
                     connectingMsg = pm.getError();
                  }

                  WriteDataManager.sendMessage(connectingMsg);
                  break;
               // connection failed while connecting, otherwise disconnected
               case MyBleEventCallback.EVENT_SET_STATE_DISCONNECTED:
                  String connectFailedMsg = "";
                  if (isConnecting) {
                     try {
                        // A failed attempt takes the event's msg as the address field, while the
                        // disconnect branch asks mBleManager for the address.
                        connectFailedMsg = pm.ConnectionDataToJson(msg, ConvertManager.RESULT_FAILED, "Connect Failed");
                     } catch (JSONException e) {
                        e.printStackTrace();
                        connectFailedMsg = pm.getError();
                     }
                  } else {
                     try {
                        connectFailedMsg = pm.ConnectionDataToJson(mBleManager.getMacAddress(ONLY_1P_ID), ConvertManager.RESULT_DISCONNECTED, "Disconnected");
                     } catch (JSONException e) {
                        e.printStackTrace();
                        connectFailedMsg = pm.getError();
                     }
                  }

                  WriteDataManager.sendMessage(connectFailedMsg);

                  // Cleared after either outcome, so the next EVENT_SET_STATE_DISCONNECTED counts as
                  // a disconnect unless another EVENT_SET_STATE_CONNECTING arrives first.
                  isConnecting = false;
                  break;
            }
         }
      }

      @Override
      public void onFoundDevice(BluetoothDevice device) {
         // getName is checked for null before the substring tests.
         if (device.getName() != null && (device.getName().contains(DEVICE_NAME) || device.getName().contains("HC-06"))) {
            // For a repeated address the first stored device object is kept, but a "device"
            // message is still sent on every sighting, so Unity can receive the same device more
            // than once.
            if (!mSearchedList.containsKey(device.getAddress())) {
               mSearchedList.put(device.getAddress(), device);
            }
            ConvertManager pm = new ConvertManager();
            String msg = "";
            try {
               msg = pm.ScanDataToJson("device", device.getName(), device.getAddress());
            } catch (JSONException e) {
               e.printStackTrace();
               msg = pm.getError();
            }
            WriteDataManager.sendMessage(msg);
         }
      }
   };

   /**
    * Uses UnityPlayer.currentActivity, so it needs a live Unity activity. A dialog item click
    * sends a "dialog" message with result 1 and the clicked address; a cancel sends result 0 with
    * the string "null" as the address.
    */
   public static void initResources() {
      mBleManager = MyBleManager.getInstance(UnityPlayer.currentActivity);
      mBleManager.setCallback(mCallback);

      mDialogManager = new DialogManager(UnityPlayer.currentActivity);
      mDialogManager.setOnItemListClickListener(new OnListItemClickListener() {
         @Override
         public void onListItemClickListener(String address) {
            ConvertManager cm = new ConvertManager();
            String msg = "";
            try {
               msg = cm.DialogDataToJson(ConvertManager.DIALOG_RESULT_CLICK, address);
            } catch (JSONException e) {
               msg = cm.getError();
            }
            WriteDataManager.sendMessage(msg);
         }

         @Override
         public void onCancelListener() {
            ConvertManager cm = new ConvertManager();
            String msg = "";
            try {
               msg = cm.DialogDataToJson(ConvertManager.DIALOG_RESULT_CANCEL, "null");
            } catch (JSONException e) {
               msg = cm.getError();
            }
            WriteDataManager.sendMessage(msg);
         }
      });
   }

   /**
    * Sends mBleManager.isUseable as the string "true" or "false" under type "useable"; checkEnable
    * does the same for isEnable under "enable".
    */
   public static void checkUseable() {
      boolean isUseable = mBleManager.isUseable();
      ConvertManager pm = new ConvertManager();
      String msg = "";
      try {
         msg = pm.DataToJson(ConvertManager.TYPE_USEABLE, String.valueOf(isUseable));
      } catch (JSONException e) {
         msg = pm.getError();
         e.printStackTrace();
      }
      WriteDataManager.sendMessage(msg);
   }

   public static void checkEnable() {
      boolean isEnabled = mBleManager.isEnable();
      ConvertManager pm = new ConvertManager();
      String msg = "";
      try {
         msg = pm.DataToJson(ConvertManager.TYPE_ENABLE, String.valueOf(isEnabled));
      } catch (JSONException e) {
         msg = pm.getError();
         e.printStackTrace();
      }
      WriteDataManager.sendMessage(msg);
   }

   /**
    * Sends no message itself.
    */
   public static void enableBluetooth() {
      mBleManager.enableBluetooth(UnityPlayer.currentActivity);
   }

   /**
    * Uses static MyBleManager methods, so unlike the other checks it does not read mBleManager.
    */
   public static void checkPermission() {
      boolean isGrantedPermission = MyBleManager.isGrantedPermisison(UnityPlayer.currentActivity);
      ConvertManager pm = new ConvertManager();
      String msg = "";
      try {
         msg = pm.DataToJson(ConvertManager.TYPE_PERMISSION, String.valueOf(isGrantedPermission));
      } catch (JSONException e) {
         msg = pm.getError();
         e.printStackTrace();
      }
      WriteDataManager.sendMessage(msg);
   }

   public static void requestPermission() {
      MyBleManager.requestPermission(UnityPlayer.currentActivity, REQUEST_CODE);
   }

   /**
    * The map and dialog list are reset before the observer is attached and discovery starts, so
    * devices from the new scan are not cleared afterwards.
    */
   public static void startScanDevice() {
      mSearchedList = new HashMap<>();
      mDialogManager.listClear();

      mBleManager.attachBleObserver(UnityPlayer.currentActivity);
      mBleManager.startDiscovery();
   }

   /**
    * Detaches the observer first, so any result arriving while discovery winds down does not reach
    * onFoundDevice.
    */
   public static void stopScanDevice() {
      mBleManager.detachBleObserver(UnityPlayer.currentActivity);
      mBleManager.stopDiscovery();
   }

   /**
    * The status int from getStatusFromAddress is sent unchanged as a JSON number under
    * "devicestatus".
    */
   public static void getStatus() {
      String address = mBleManager.getMacAddress(ONLY_1P_ID);
      int status = mBleManager.getStatusFromAddress(address);
      ConvertManager pm = new ConvertManager();
      String msg = "";
      try {
         msg = pm.StatusDataToJson(ConvertManager.TYPE_STATUS, address, status);
      } catch (JSONException e) {
         e.printStackTrace();
         msg = pm.getError();
      }
      WriteDataManager.sendMessage(msg);
   }

   /**
    * Only addresses found since the last startScanDevice are accepted; any other address gets an
    * immediate "connection" message with RESULT_FAILED and no call to mBleManager. For an accepted
    * address, the outcome arrives later through onBleEvent.
    */
   public static void connectDevice(String address) {
      ConvertManager pm = new ConvertManager();
      if (!mSearchedList.containsKey(address)) {
         String connectFailedMsg = "";
         try {
            connectFailedMsg = pm.ConnectionDataToJson(address, ConvertManager.RESULT_FAILED, "Unkonwn Bluetooth Device Address");
         } catch (JSONException e) {
            e.printStackTrace();
            connectFailedMsg = pm.getError();
         }
         WriteDataManager.sendMessage(connectFailedMsg);

         return;
      }

      mSelectedAddress = address;
      BluetoothDevice connectDevice = mSearchedList.get(address);
      mBleManager.connectDevice(ONLY_1P_ID, connectDevice);
   }

   /**
    * The address is read before disconnecting so the failure message can still name it. Only a
    * result of -1 sends a message from here.
    */
   public static void disconnectDevice() {
      String address = mBleManager.getMacAddress(ONLY_1P_ID);
      int result = mBleManager.disconnectDevice(ONLY_1P_ID);

      if (result == -1) {
         ConvertManager pm = new ConvertManager();
         String disconnectFailedMsg = "";
         try {
            disconnectFailedMsg = pm.ConnectionDataToJson(address, ConvertManager.RESULT_FAILED, "Unkonwn Bluetooth Device Address");
         } catch (JSONException e) {
            e.printStackTrace();
            disconnectFailedMsg = pm.getError();
         }
         WriteDataManager.sendMessage(disconnectFailedMsg);
      }
   }

   /**
    * Precondition: address must be a key in mSearchedList, such as one Unity received in a
    * "device" message.
    */
   public static void addListDialogItem(String address) {
      String name = mSearchedList.get(address).getName();
      mDialogManager.refreshListDialog(name, address);
   }

   public static void showListDialog() {
      mDialogManager.showListDialog();
   }

   public static void showProgressView() {
      mDialogManager.showProgressView();
   }

   public static void dissmissProgressView() {
      mDialogManager.dissmissProgressView();
   }

   public static void showMessageDialog(String msg) {
      mDialogManager.showMessageView(msg);
   }

   /**
    * Writes to logcat under the tag "[UNITYMSG]".
    */
   public static void Log(String msg) {
      Log.d("[UNITYMSG]", "[MSG] " + msg);
   }
}
