/*
 * Receives the Bluetooth Low Energy events that BleService relays from FastBle: scan progress,
 * connection changes, notifications, and read and write results. Every method has an empty body,
 * so a subclass overrides only the events it needs and ignores the rest. Instances are registered
 * with BleService under a name.
 */
package com.weldator.lock.ble;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.List;

public abstract class BleCallback {

    public void onDeviceFound(BleDevice device){}

    /**
     * The flag, device, gatt and status come unchanged from FastBle's disconnect callback, so the
     * flag tells an app-initiated disconnect from a dropped link.
     */
    public void onDisconnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {

    }

    public void onConnectionError(BleDevice device,BleException exception){

    }
    public void onConnected(BleDevice bleDevice, BluetoothGatt gatt, int status){

    }

    public void onWriteSuccess(int current, int total, byte[] justWrite){

    }

    public void onCharacteristicChanged(byte[] data){

    }

    public void onWriteFailed(BleException exception){

    }

    public void onScanStarted(boolean success) {

    }
    public void onScanFinished(List<BleDevice> scanResultList) {
    }

    public void onReadSuccess(byte[] data){

    }

    public void onReadFailed(BleException exception){

    }
}
