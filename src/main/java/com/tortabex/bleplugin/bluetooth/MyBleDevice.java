/*
 * Wraps one remote BLE peripheral, known by a caller-given id, and drives its GATT client through
 * connect, service discovery and disconnect. connectGatt opens the link. The GATT callback then
 * moves mState and reports each step to mCallback. On discovery it walks every service, queues
 * reads of readable characteristics and enables notifications on notifying ones. Reads and
 * descriptor writes go through one FIFO, so only one is outstanding and each completion callback
 * starts the next. Notification fragments are joined into whole messages and posted as
 * EVENT_POST_DATA. On disconnect the lists, the queue and the GATT handle are dropped, so the
 * object can connect again.
 */
package com.tortabex.bleplugin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.tortabex.bleplugin.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MyBleDevice {
    /**
     * MyBleManager.getStatus also returns STATE_ERROR for an unknown id.
     */
    public static final int STATE_ERROR = -1;
    /**
     * Starting state, kept until connectGatt asks for a connection.
     */
    public static final int STATE_NONE = 0;
    /**
     * Set when the link drops; from here connectGatt can be called again.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_CONNECTED = 2;
    /**
     * Set by connectGatt as soon as it asks for the connection, before the callback reports the
     * outcome.
     */
    public static final int STATE_CONNECTING = 3;

    // The remote sends notifications only once this descriptor of the characteristic is written.
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * MyBleManager sets itself here, so every event of this device passes through its onBleEvent.
     */
    MyBleEventCallback mCallback;
    String mId;
    BluetoothDevice mDevice;

    /**
     * Every service from the last successful discovery, appended by checkGattServices and emptied
     * on connect and on disconnect.
     */
    private ArrayList<BluetoothGattService> mGattServices;
    private BluetoothGattService mDefaultService;

    private ArrayList<BluetoothGattCharacteristic> mGattCharacteristics;
    /**
     * Subset of mGattCharacteristics that accepts a write with or without response.
     */
    private ArrayList<BluetoothGattCharacteristic> mWritableCharacteristics;
    /**
     * At discovery this is the last characteristic that notifies and is both readable and
     * writable. While it is still null, the first writable characteristic seen in a successful
     * read or a notification is taken instead.
     */
    private BluetoothGattCharacteristic mDefaultChar;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Non-null from connectGatt until the disconnect callback; most methods do nothing while it is
     * null.
     */
    private BluetoothGatt mBluetoothGatt;
    // GATT runs one read or descriptor write at a time, so the others wait here for the one before.
    // Only GATT callbacks, which arrive one at a time, touch it.
    private final ArrayList<Object> mGattOperations = new ArrayList<Object>();

    /**
     * One of the STATE_ values, written by connectGatt and by the GATT callback.
     */
    private int mState;

    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                // Holds a message split over several notifications; each device has its own
                // callback object and so its own buffer.
                String mReceivedText = "";
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // The state and event come first, then discovery is started, whose result
                    // arrives in onServicesDiscovered.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.d("MyBleDeviceLog","CONNECTED ID : "+mId);
                        mState = STATE_CONNECTED;
                        if(mCallback!=null){
                            // The message of a connect or disconnect event is the device address.
                            mCallback.onBleEvent(mId,MyBleEventCallback.EVENT_SET_STATE_CONNECTED,mDevice.getAddress());
                        }
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // The event is sent while mBluetoothGatt is still set, so a close() made
                        // by the receiver in response still reaches the GATT client; only after
                        // that is everything reset.
                        Log.d("MyBleDeviceLog","DISCONNECTED ID : "+mId);
                        mState = STATE_IDLE;
                        if(mCallback!=null){
                            mCallback.onBleEvent(mId,MyBleEventCallback.EVENT_SET_STATE_DISCONNECTED,mDevice.getAddress());
                        }
                        mBluetoothGatt = null;
                        mGattServices.clear();
                        mDefaultService = null;
                        mGattCharacteristics.clear();
                        mWritableCharacteristics.clear();
                        mDefaultChar = null;
                        // The queue must be emptied: a leftover entry would keep later sizes above
                        // one, and queueGattOperation would never start anything after the next
                        // connect.
                        mGattOperations.clear();
                        close();
                    }
                }

                @Override
                // New services discovered
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // A failed discovery leaves the lists empty and queues nothing.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        checkGattServices(gatt.getServices());
                    }
                }

                @Override
                // Result of a characteristic read operation
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    // The value read is not kept; a successful read only serves to pick a default
                    // characteristic.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (mDefaultChar == null) {
                            if (isWritableCharacteristic(characteristic))
                                mDefaultChar = characteristic;
                        }
                    }
                    // Runs whatever the status, so a failed read does not stall the queue.
                    nextGattOperation();
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    // Any status, success or failure, advances the queue.
                    nextGattOperation();
                }


                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    byte [] rawValue = characteristic.getValue();

                    if(rawValue!=null && rawValue.length>0){
                        // Notifications arrive in fragments. Each one is appended to mReceivedText
                        // until Utils.checkBracket accepts the whole buffer, which is then posted as
                        // one EVENT_POST_DATA message. Bytes are decoded with the platform default
                        // charset.
                        mReceivedText += new String(rawValue, 0, rawValue.length);
                        boolean isCorrectBracket  = Utils.checkBracket(mReceivedText);

                        if(isCorrectBracket){
                            Log.d("BLE_DATA_RESULT",mReceivedText);
                            mCallback.onBleEvent(mId, MyBleEventCallback.EVENT_POST_DATA, mReceivedText);
                            mReceivedText="";
                        }else if(!isCorrectBracket && mReceivedText.contains("}")){
                            mReceivedText="";
                        }
                    }

                    // Notifications can also supply the default characteristic, under the same
                    // rule as reads.
                    if (mDefaultChar == null) {
                        if (isWritableCharacteristic(characteristic))
                            mDefaultChar = characteristic;
                    }
                }
            };

    /**
     * Nothing is contacted here; the object waits in STATE_NONE with empty lists until
     * connectGatt.
     */
    public MyBleDevice(String id, BluetoothDevice device, BluetoothAdapter bleAdapter) {
        mGattServices = new ArrayList<BluetoothGattService>();
        mDefaultService = null;
        mGattCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
        mWritableCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
        mDefaultChar = null;
        mBluetoothGatt = null;

        mId = id;
        mDevice = device;
        mBluetoothAdapter = bleAdapter;
        mState = STATE_NONE;
    }

    public String getID() {
        return mId;
    }

    public int getState() {
        return mState;
    }

    public void setCallback(MyBleEventCallback cbk) {
        mCallback = cbk;
    }

    /**
     * Only asks the link to drop; the state and lists change when onConnectionStateChange reports
     * the disconnect.
     */
    public void disconnect() {
        if ((mBluetoothAdapter != null) && (mBluetoothGatt != null)) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Releases the GATT client; does nothing once mBluetoothGatt is null.
     */
    public void close() {
        if ((mBluetoothAdapter != null) && (mBluetoothGatt != null)) {
            mBluetoothGatt.close();
        }
    }

    public boolean isConnected() {
        return mState == STATE_CONNECTED;
    }

    public String getAddress() {return mDevice.getAddress();}

    /**
     * Returns false and does nothing when context or device is null. True only means the request
     * was made; the outcome arrives later through the callback. bAutoReconnect is passed on as the
     * autoConnect flag.
     */
    public boolean connectGatt(Context context, boolean bAutoReconnect) {
        if ((context != null) && (mDevice != null)) {
            // Service, Characteristic 리스트 초기화
            mGattServices.clear();
            mGattCharacteristics.clear();
            mWritableCharacteristics.clear();

            // BLE GATT 접속
            mBluetoothGatt = mDevice.connectGatt(context, bAutoReconnect, mGattCallback);
            mState = STATE_CONNECTING;
            if(mCallback!=null)
            mCallback.onBleEvent(mId,MyBleEventCallback.EVENT_SET_STATE_CONNECTING,"");
            return true;
        }
        return false;
    }

    private boolean isWritableCharacteristic(BluetoothGattCharacteristic charac) {
        if (charac != null) {
            // 팩킷 전송을 지원하는 Characteristic인 경우
            final int charaProp = charac.getProperties();
            // The two property bits are masked separately and OR-ed, so either one is enough. For
            // example, a characteristic with only PROPERTY_WRITE_NO_RESPONSE counts, and one with
            // only PROPERTY_READ does not.
            if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) |
                    (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) > 0) {
                return true;
            }
        }
        return false;
    }

    private boolean isReadableCharacteristic(BluetoothGattCharacteristic charac) {
        if (charac != null) {
            final int charaProp = charac.getProperties();
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the number of writable characteristics collected, or -1 when there is no adapter or
     * GATT handle. A characteristic that is both readable and notifying queues two operations:
     * first its read, then its descriptor write.
     */
    private int checkGattServices(List<BluetoothGattService> gattServices) {
        if ((mBluetoothAdapter != null) && (mBluetoothGatt != null) ) {
            for (BluetoothGattService gattService : gattServices) {
                mGattServices.add(gattService);
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    mGattCharacteristics.add(gattCharacteristic);

                    // Characteristic에 패킷을 전송할 수 있는 경우 리스트에 추가
                    boolean isWritable = isWritableCharacteristic(gattCharacteristic);
                    if (isWritable)
                        mWritableCharacteristics.add(gattCharacteristic);

                    // Characteristic이 읽기를 지원하는 경우 데이터를 읽기
                    boolean isReadable = isReadableCharacteristic(gattCharacteristic);
                    if (isReadable) {
                        readCharacteristic(gattCharacteristic);
                    }

                    // Notification 에 응답할 수 있는 경우에 Notification Listener에 등록
                    if (isNotificationCharacteristic(gattCharacteristic)) {
                        setCharacteristicNotification(gattCharacteristic, true);
                        // 쓰기와 읽기를 모두 지원하는 경우 기본 특성으로 사용
                        if (isWritable && isReadable)
                            mDefaultChar = gattCharacteristic;
                    }
                }
            }
            return mWritableCharacteristics.size();
        }
        return -1;
    }

    private boolean isNotificationCharacteristic(BluetoothGattCharacteristic charac) {
        if (charac != null) {
            final int charaProp = charac.getProperties();
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does not read at once; the read joins the queue and its result arrives in
     * onCharacteristicRead.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if ((mBluetoothAdapter != null) && (mBluetoothGatt != null)) {
            queueGattOperation(characteristic);
        }
    }

    /**
     * The local notification flag is set at once, but the remote only starts sending once the
     * queued descriptor write runs. A characteristic without that descriptor gets only the local
     * flag.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if ((mBluetoothAdapter != null) && (mBluetoothGatt != null)) {
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                queueGattOperation(descriptor);
            }
        }
    }

    /**
     * Starts the operation only when it is the sole entry; otherwise the completion callback of
     * the one ahead reaches it. Example: read A goes into an empty queue, so the size is 1 and it
     * starts. Descriptor D makes the size 2 and waits. onCharacteristicRead removes A and starts
     * D, then onDescriptorWrite removes D and the queue ends empty.
     */
    private void queueGattOperation(Object operation) {
        mGattOperations.add(operation);
        if (mGattOperations.size() == 1)
            startGattOperation();
    }

    // Called when the running operation has completed or could not start.
    private void nextGattOperation() {
        // The head is the operation that just finished or was refused.
        if (!mGattOperations.isEmpty())
            mGattOperations.remove(0);
        startGattOperation();
    }

    /**
     * The head stays in the list while it runs, which is what holds back later entries in
     * queueGattOperation. If the platform refuses to start it, it is dropped and the next one is
     * tried at once, repeating until one starts or the list is empty. With no handle nothing runs
     * and the entries stay.
     */
    private void startGattOperation() {
        if ((mBluetoothGatt == null) || mGattOperations.isEmpty())
            return;
        Object operation = mGattOperations.get(0);
        boolean started = (operation instanceof BluetoothGattDescriptor)
                ? mBluetoothGatt.writeDescriptor((BluetoothGattDescriptor) operation)
                : mBluetoothGatt.readCharacteristic((BluetoothGattCharacteristic) operation);
        if (!started)
            nextGattOperation();
    }
}
