/*
 * Wraps the FastBle BleManager singleton in a bound Android service that scans for, connects to,
 * reads from, writes to and subscribes to lock devices. Clients bind, call getService on the
 * returned LocalBinder, then register one or more named BleCallback listeners. Each operation
 * passes FastBle an anonymous callback that loops over every registered listener and forwards the
 * event to it. A usual order is scanDevices, then connectDevice, then setNotify once connected,
 * then sendMessage and readMessage. BleManager is initialised in onCreate, so the methods that use
 * it rely on onCreate having run.
 */
package com.weldator.lock.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.weldator.lock.WeldatorLock;
import com.weldator.lock.utils.WeldatorLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BleService extends Service {

    private BleManager mBleManager;
    /**
     * Listeners keyed by caller-chosen name. Putting a second listener under an existing name
     * replaces the first. HashMap gives no order, so listeners are notified in no fixed sequence.
     */
    private Map<String , BleCallback> mListeners = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but getService on any of them returns this same service
        // instance.
        return new LocalBinder();
    }

    public void setCallBack(BleCallback listener , String name) {
         mListeners.put(name , listener);
    }
    public void removeCallBack(String name){
            mListeners.remove(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // BleManager is a process-wide singleton. It is initialised with the Application rather
        // than the service, so it does not hold the service context.
        mBleManager = BleManager.getInstance();
        mBleManager.init(getApplication());
    }

    public class LocalBinder extends Binder{
        public BleService getService(){
            return BleService.this;
        }
    }

    public void init(){
        if(mBleManager!=null){
            mBleManager = BleManager.getInstance();
            mBleManager.init(getApplication());
        }
    }

    public boolean isSupportBle(){
        return mBleManager.isSupportBle();
    }

    public boolean checkBle(){
        return  mBleManager.isBlueEnable();
    }

    public boolean isConnected(BleDevice bleDevice){
        return mBleManager.isConnected(bleDevice);
    }

    /**
     * The scan rule is installed before scan starts because the scan uses whatever rule is
     * current. Each device seen while scanning reaches listeners as onDeviceFound, and the
     * complete list arrives once in onScanFinished. Scan state is logged before and after to show
     * the transition.
     */
    public void scanDevices(BleScanRuleConfig scanRuleConfig){
        WeldatorLog.e("ScanSate: "+mBleManager.getScanSate());
        mBleManager.initScanRule(scanRuleConfig);
        mBleManager.scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                WeldatorLog.e("onScanStarted: "+String.valueOf(success));
                Iterator<BleCallback> it = mListeners.values().iterator();
                while(it.hasNext())  {
                    BleCallback callback = it.next();
                    callback.onScanStarted(success);
                }
            }

            @Override
            public void onScanning(BleDevice result) {
                Iterator<BleCallback> it = mListeners.values().iterator();
                while(it.hasNext())  {
                    BleCallback callback = it.next();
                    callback.onDeviceFound(result);
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Iterator<BleCallback> it = mListeners.values().iterator();
                while(it.hasNext())  {
                    BleCallback callback = it.next();
                    callback.onScanFinished(scanResultList);
                }
            }
        });
        WeldatorLog.e("ScanSate: "+mBleManager.getScanSate());
    }

    public void cancelScan(){
        mBleManager.cancelScan();
        WeldatorLog.e("ScanSate: "+mBleManager.getScanSate());
    }

    public BleScanState getScanState(){
        return mBleManager.getScanSate();
    }

    /**
     * Sets the connect timeout in BleManager. It affects the connects started after this call.
     */
    public void setConnectTimeout(long overTime){
        mBleManager.setConnectOverTime(overTime);
    }


    /**
     * Returns the BluetoothGatt that FastBle's connect gives back. Only connection failure,
     * success and disconnect are forwarded to listeners. Start of connection is not.
     */
    public BluetoothGatt connectDevice(BleDevice device){
        BluetoothGatt gatt = mBleManager.connect(device, new BleGattCallback() {
            @Override
            public void onStartConnect() {

            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Iterator<BleCallback> it = mListeners.values().iterator();
                while(it.hasNext())  {
                    BleCallback callback = it.next();
                    callback.onConnectionError(bleDevice,exception);
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Iterator<BleCallback> it = mListeners.values().iterator();
                while(it.hasNext()){
                    BleCallback callback = it.next();
                    callback.onConnected(bleDevice,gatt,status);
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {

                Iterator<BleCallback> it = mListeners.values().iterator();
                while(it.hasNext())  {
                    BleCallback callback = it.next();
                    callback.onDisconnected(isActiveDisConnected,device,gatt,status);
                }
            }
        });
        return gatt;
    }

    public BluetoothAdapter getBluetoothAdapter(){
        return mBleManager.getBluetoothAdapter();
    }

    /**
     * Connects by MAC address string instead of a scanned BleDevice and forwards the same three
     * events as the other overload. The gatt is not returned, so callers get it from onConnected.
     */
    public void connectDevice(String mac){
        mBleManager.connect(mac, new BleGattCallback() {
            @Override
            public void onStartConnect() {

            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Iterator<BleCallback> it = mListeners.values().iterator();
                while(it.hasNext())  {
                    BleCallback callback = it.next();
                    callback.onConnectionError(bleDevice,exception);
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Iterator<BleCallback> it = mListeners.values().iterator();
                while(it.hasNext()){
                    BleCallback callback = it.next();
                    callback.onConnected(bleDevice,gatt,status);
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {

                Iterator<BleCallback> it = mListeners.values().iterator();
                while(it.hasNext())  {
                    BleCallback callback = it.next();
                    callback.onDisconnected(isActiveDisConnected,device,gatt,status);
                }
            }
        });

    }

    public void disConnect(BleDevice bleDevice){
        mBleManager.disconnect(bleDevice);
    }

    /**
     * Subscribes to notifications on READ_MESSAGE_UUID under DATA_SERVICE_UUID. It needs an
     * established connection, so it is called after onConnected. Each notification payload goes to
     * every listener's onCharacteristicChanged. Subscribe success or failure is only logged, so
     * listeners are not told if the subscription fails.
     */
    public void setNotify(BleDevice bleDevice){
        mBleManager.notify(bleDevice, WeldatorLock.DATA_SERVICE_UUID, WeldatorLock.READ_MESSAGE_UUID, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                WeldatorLog.e("onNotifySuccess");
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                WeldatorLog.e("onNotifyFailure: "+exception.toString());
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                Iterator<BleCallback> it = mListeners.values().iterator();
                while(it.hasNext())  {
                    BleCallback callback = it.next();
                    callback.onCharacteristicChanged(data);
                }

            }
        });

    }

    /**
     * Writes to SEND_MESSAGE_UUID under the same data service as setNotify. The device's reply
     * therefore arrives through the notify subscription, not through this callback. Write progress
     * (current of total, plus the bytes just written) and failures are passed to listeners
     * unchanged.
     */
    public void sendMessage(BleDevice bleDevice, byte[] message){
        mBleManager.write(bleDevice, WeldatorLock.DATA_SERVICE_UUID, WeldatorLock.SEND_MESSAGE_UUID, message, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                Iterator<BleCallback> it = mListeners.values().iterator();
                while(it.hasNext())  {
                    BleCallback callback = it.next();
                    callback.onWriteSuccess(current,total,justWrite);
                }

            }

            @Override
            public void onWriteFailure(BleException exception) {

                Iterator<BleCallback> it = mListeners.values().iterator();
                while(it.hasNext())  {
                    BleCallback callback = it.next();
                    callback.onWriteFailed(exception);
                }

            }
        });
    }

    /**
     * Unlike setNotify and sendMessage, the service and characteristic UUIDs come from the caller
     * here. Results reach listeners through onReadSuccess or onReadFailed.
     */
    public void readMessage(BleDevice bleDevice, String serviceUUID, String characteristicUUID){
        mBleManager.read(bleDevice, serviceUUID, characteristicUUID, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                Iterator<BleCallback> it = mListeners.values().iterator();
                while(it.hasNext())  {
                    BleCallback callback = it.next();
                    callback.onReadSuccess(data);
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                Iterator<BleCallback> it = mListeners.values().iterator();
                while(it.hasNext())  {
                    BleCallback callback = it.next();
                    callback.onReadFailed(exception);
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service after the system kills it, without
        // redelivering the start intent.
        return START_STICKY;
    }
}
