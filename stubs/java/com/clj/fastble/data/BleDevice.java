// Stand-in for the FastBle library's BleDevice: a BluetoothDevice with the RSSI, scan record and time a
// scan saw it; Parcelable so it travels in Intent extras. Its name is the one the phone last saw for
// the MAC (BluetoothDevice.getName() gives nothing under Robolectric).
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BleDevice implements Parcelable {
    private static final Map<String, String> NAMES = new HashMap<>();

    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecord;
    private final long timestampNanos;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timestampNanos = timestampNanos;
    }

    /** Called by the BleManager stand-in when a scan or connection shows the device's name. */
    public static void remember(String mac, String name) {
        NAMES.put(mac.toUpperCase(Locale.ROOT), name);
    }

    public String getName() {
        String mac = getMac();
        return mac == null ? null : NAMES.get(mac.toUpperCase(Locale.ROOT));
    }

    public String getMac() {
        return device == null ? null : device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeInt(rssi);
        dest.writeByteArray(scanRecord);
        dest.writeLong(timestampNanos);
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            BluetoothDevice device = in.readParcelable(BluetoothDevice.class.getClassLoader());
            return new BleDevice(device, in.readInt(), in.createByteArray(), in.readLong());
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
