/*
 * Singleton front end that scans for devices, connects up to MAX_THE_NUMBER_DEVICE of them by
 * caller-chosen id and reports everything to one listener. Each MyBleDevice is created with the
 * manager as its callback, so device events pass through onBleEvent. That method compacts the
 * device array on a disconnect and then forwards the event. Scan results come through the
 * bleObserv receiver, which works only after attachBleObserver. setCallback must run before
 * scanning or connecting, because the listener is called without a null check.
 */
package com.tortabex.bleplugin.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class MyBleManager implements MyBleEventCallback {

    /**
     * Created once by getInstance; the context of that first call is used for every later
     * connection.
     */
    private static MyBleManager mInstance = null;
    private final int MAX_THE_NUMBER_DEVICE = 4;
    /**
     * Request code sent with the enable-Bluetooth intent, to pick out its result in
     * onActivityResult.
     */
    public static final int REQUEST_BLUETOOTH_NUMBER = 3000;
    BluetoothManager mBleManager;
    BluetoothAdapter mBleAdapter;
    /**
     * Slots below mManagerCount hold devices in connection order and the rest are null.
     * connectDevice appends at mManagerCount and onBleEvent closes gaps, which keeps this true.
     */
    MyBleDevice[] mDevices;
    /**
     * Number of filled slots; it rises in connectDevice and falls only when a device reports a
     * disconnect.
     */
    int mManagerCount;
    Context mContext;
    private MyBleEventCallback mCallback;

    private MyBleManager(Context context) {
        mContext = context;
        mBleManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getDefaultAdapter returns null on hardware without Bluetooth, which is what isUseable
        // checks.
        mBleAdapter = BluetoothAdapter.getDefaultAdapter();
        mDevices = new MyBleDevice[MAX_THE_NUMBER_DEVICE];
        mManagerCount = 0;
    }

    // 접속 리스너를 등록을 정력해주는 함수
    public void setCallback(MyBleEventCallback cbk) {
        mCallback = cbk;
    }

    // 블루투스 검색을 전체 시작을 하는 함수 ex) startdiscovery(); 로 블루투스 검색을 시작
    public void startDiscovery() {
        // Starts only when no scan is running; found devices reach the listener through bleObserv.
        if (mBleAdapter.isDiscovering() == false) {
            mBleAdapter.startDiscovery();
        }
    }

    public void stopDiscovery() {
        mBleAdapter.cancelDiscovery();
    }

    // device ID로 연결 상태 가져오기
    public int getStatus(String strDeviceId) {
        // Returns that device's state, or STATE_ERROR when no held device has this id.
        int nErr = MyBleDevice.STATE_ERROR;
        int nDeviceIdx = -1;
        for (int i = 0; i < MAX_THE_NUMBER_DEVICE; i++) {
            if (mDevices[i] != null) {
                if (mDevices[i].getID().equals(strDeviceId)) {
                    nDeviceIdx = i;
                    break;
                }
            }
        }

        if (nDeviceIdx != -1)
        {
            return mDevices[nDeviceIdx].getState();
        } else {
            return nErr;
        }
    }

    // device Address로 연결 상태 가져오기
    public int getStatusFromAddress(String devAddress){
        int nDeviceIdx = -1;
        for (int i = 0; i < MAX_THE_NUMBER_DEVICE; i++) {
            if (mDevices[i] != null) {
                if (mDevices[i].getAddress().equals(devAddress)) {
                    nDeviceIdx = i;
                    break;
                }
            }
        }

        // An unknown address reports STATE_IDLE, whereas getStatus reports STATE_ERROR for an
        // unknown id.
        if(nDeviceIdx == -1){
            return MyBleDevice.STATE_IDLE;
        }else{
            return mDevices[nDeviceIdx].getState();
        }
    }

    // 블루투서 활성화 되어있는지 여부 반환
    public boolean isEnable() {
        // Calls the adapter directly, so isUseable must be true first.
        return mBleAdapter.isEnabled();
    }

    // 블루투스 가능뿐만 아니라 어뎁터가 null이 아닌지 체크
    public boolean isUseable() {
        // Only checks that an adapter exists, not that Bluetooth is switched on.
        boolean bRet = false;
        if(mBleAdapter!=null)
        {
            bRet = true;
        }
        return bRet;
    }

    // 블루투스를 킬 수 있도록 유도하는 intent보내는 함수
    public void enableBluetooth(Activity activity) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The user's answer returns to the activity under REQUEST_BLUETOOTH_NUMBER.
        activity.startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH_NUMBER);
    }

    // 연결을 시작하라는 명령에 여기서 start!
    public int connectDevice(String strId, BluetoothDevice device) {

        // A new device is admitted while a slot is free, so up to MAX_THE_NUMBER_DEVICE are used.
        if (mManagerCount < MAX_THE_NUMBER_DEVICE) {
            // 이미 연결되었는지 체크
            boolean bConnected = false;
            // An id already held, connected or not, returns 1 without a second connection attempt.
            for (int i = 0; i < MAX_THE_NUMBER_DEVICE; i++) {
                if (mDevices[i] != null) {
                    if (mDevices[i].getID().equals(strId)) {
                        bConnected = true;
                        break;
                    }
                }
            }

            if (bConnected == false) {
                // The new device fits at mManagerCount because all lower slots are filled. The
                // count rises whatever connectGatt returns. Results: 0 means started, 1 means the
                // id is known, and -1 means all slots are used. For example, a fifth device
                // returns -1 until one of the four disconnects.
                mDevices[mManagerCount] = new MyBleDevice(strId, device, mBleAdapter);
                mDevices[mManagerCount].setCallback(this);
                mDevices[mManagerCount].connectGatt(mContext, false);
                mManagerCount++;
            } else
                // 이미 연결되었다고 반환
                return 1;
        } else
            // 연결 불가능한 상황이라고 반환
            return -1;

        // 연결 시작 이라고 반환
        return 0;
    }


    // 연결을 끊으라는 명령에 여기서 end!
    public int disconnectDevice(String strId) {
        // Returns 1 once a disconnect is requested for a known id, -1 otherwise; the slot is freed
        // later, when the device reports EVENT_SET_STATE_DISCONNECTED.
        int nErr = -1;
        int nDeviceIdx = -1;
        for (int i = 0; i < MAX_THE_NUMBER_DEVICE; i++) {
            if (mDevices[i] != null) {
                if (mDevices[i].getID().equals(strId)) {
                    nDeviceIdx = i;
                    break;
                }
            }
        }

        if (nDeviceIdx != -1) {
            mDevices[nDeviceIdx].disconnect();
            nErr = 1;
        }

        return nErr;
    }

    public boolean isConnectedDevice(String strId){
        int nDeviceIdx = -1;
        for (int i = 0; i < MAX_THE_NUMBER_DEVICE; i++) {
            if (mDevices[i] != null) {
                if (mDevices[i].getID().equals(strId)) {
                    nDeviceIdx = i;
                    break;
                }
            }
        }

        // True only for a known id in STATE_CONNECTED; a device still connecting gives false.
        if (nDeviceIdx != -1) {
            return mDevices[nDeviceIdx].isConnected();
        } else {
            return false;
        }
    }


    public String getMacAddress(String strId){
        int nDeviceIdx = -1;
        for (int i = 0; i < MAX_THE_NUMBER_DEVICE; i++) {
            if (mDevices[i] != null) {
                if (mDevices[i].getID().equals(strId)) {
                    nDeviceIdx = i;
                    break;
                }
            }
        }

        if (nDeviceIdx != -1) {
            return mDevices[nDeviceIdx].getAddress();
        } else {
            // The four-letter string "null", not a null reference, marks an unknown id.
            return "null";
        }
    }

    // 리스너가 잘 작동하기 위해서 필요한 리시버를 등록시켜주는 함수
    public void attachBleObserver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        // Only ACTION_FOUND reaches the listener; ACL changes are just logged and discovery start
        // is ignored.
        context.registerReceiver(bleObserv, filter);
    }

    // 위에서 등록시켜줬던 리시버를 해제시켜주는 함수
    public void detachBleObserver(Context context){
        // unregisterReceiver throws when the receiver is not registered; any exception is
        // swallowed, so detaching twice is harmless.
        try{
            context.unregisterReceiver(bleObserv);
        } catch (Exception ex){

        }
    }

    // 마쉬멜로 이후 권한 체크하는 함수
    public static boolean isGrantedPermisison(Context context) {
        int rt = PackageManager.PERMISSION_DENIED;
        // Below API 23 this returns true. From 23 on both BLUETOOTH and ACCESS_COARSE_LOCATION
        // must be granted, and rt stays PERMISSION_DENIED if BLUETOOTH is not.
        if (Build.VERSION.SDK_INT >= 23) {
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
                rt = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        } else {
            rt = PackageManager.PERMISSION_GRANTED;
        }
        return rt == PackageManager.PERMISSION_GRANTED;
    }

    // 마쉬멜로 이후 권한을 획득할 수 있도록 도와주는 함수
    public static void requestPermission(Activity activity, int nId) {
        String[] permission = {
                Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Below API 23 nothing is requested; the answer arrives in the activity's
        // onRequestPermissionsResult under nId.
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permission, nId);
        }
    }

    // ACL 연결 상태를 로그로 남기고 검색된 기기를 콜백으로 전달하는 리시버
    BroadcastReceiver bleObserv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                Log.d("BLE_RECEIVER", "CONNECTED");

            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                Log.d("BLE_RECEIVER", "DISCONNECTED");
            } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                // The found device is read from EXTRA_DEVICE and passed on as it is.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d("BLUE_DEVICE", device.getName() + "  :  " + device.getAddress());
                mCallback.onFoundDevice(device);
            }

        }

    };

    public static MyBleManager getInstance(Context context) {
        // Later calls return the same instance and ignore their context.
        if (mInstance == null) {
            mInstance = new MyBleManager(context);
        }
        return mInstance;
    }

    @Override
    public void onFoundDevice(BluetoothDevice device){
        mCallback.onFoundDevice(device);
    }

    @Override
    public void onBleEvent(String strId, int nEventCode, String strMsg) {
        // The device is closed and removed before the listener hears of the disconnect, so a
        // getStatus from inside the listener already gives STATE_ERROR for that id.
        if (nEventCode == MyBleEventCallback.EVENT_SET_STATE_DISCONNECTED) {
            Log.d("BLEMANAGER","disconnect id  " + strId);
            int nDeviceIdx = -1;
            for (int i = 0; i < MAX_THE_NUMBER_DEVICE; i++) {
                if (mDevices[i] != null) {
                    if (mDevices[i].getID().equals(strId)) {
                        Log.d("BLEMANAGER","disconnect device idx : " + i);
                        nDeviceIdx = i;
                        break;
                    }
                }
            }
            Log.d("BLEMANAGER","disconnect disconnectedDevicePosition : " + nDeviceIdx);
            if (nDeviceIdx != -1) {
                mManagerCount--;
                // Closes the device at nDeviceIdx and shifts each later slot down one. Example:
                // with [A,B,C,null] and B disconnecting, i=1 closes B and moves C to slot 1, and
                // i=2 and i=3 only clear nulls. The result is [A,C,null,null], with mManagerCount
                // going from 3 to 2.
                for (int i = nDeviceIdx; i < MAX_THE_NUMBER_DEVICE; i++) {
                    if (mDevices[i] != null)
                        mDevices[i].close();
                    mDevices[i] = null;
                    if (i + 1 < MAX_THE_NUMBER_DEVICE) {
                        mDevices[i] = mDevices[i + 1];
                        mDevices[i + 1] = null;
                    }
                }
            }
        }

        // Every event, including EVENT_POST_DATA and the connect events, is forwarded unchanged.
        mCallback.onBleEvent(strId, nEventCode, strMsg);
    }
}
