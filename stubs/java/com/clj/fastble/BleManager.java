// Stand-in for the FastBle library's BleManager: scan, connect, notify, write and read, answered by the
// stand-in locks that are switched on (standin.StandInLock) instead of a radio. Every callback is
// delivered on the main looper, as the library does.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import standin.StandInLock;

public class BleManager {
    private static final BleManager INSTANCE = new BleManager();

    /** One connection to a lock, keyed by MAC in links. */
    private static class Link {
        final BluetoothGatt gatt;
        final BleGattCallback callback;
        final StandInLock lock;
        BleNotifyCallback notify;

        Link(BluetoothGatt gatt, BleGattCallback callback, StandInLock lock) {
            this.gatt = gatt;
            this.callback = callback;
            this.lock = lock;
        }
    }

    private Application context;
    private Handler main = new Handler(Looper.getMainLooper());
    private BleScanRuleConfig rule = new BleScanRuleConfig.Builder().build();
    private long connectOverTime = 10000;
    private BleScanCallback scanCallback;
    private List<BleDevice> scanFound;
    private final Runnable scanTimeout = this::cancelScan;
    private final Map<String, Link> links = new HashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        main.removeCallbacksAndMessages(null);
        for (Link link : links.values()) link.lock.disconnect();
        links.clear();
        context = app;
        main = new Handler(Looper.getMainLooper());
        rule = new BleScanRuleConfig.Builder().build();
        connectOverTime = 10000;
        scanCallback = null;
        scanFound = null;
    }

    public boolean isSupportBle() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isConnected(BleDevice device) {
        return link(device) != null;
    }

    public BleScanState getScanSate() {
        return scanCallback == null ? BleScanState.STATE_IDLE : BleScanState.STATE_SCANNING;
    }

    public void initScanRule(BleScanRuleConfig config) {
        rule = config == null ? new BleScanRuleConfig.Builder().build() : config;
    }

    /** Refused while Bluetooth is off or a scan runs. Reports the matching locks in range now, then ends after the rule's timeout or cancelScan. */
    public void scan(final BleScanCallback callback) {
        if (scanCallback != null || !isBlueEnable()) {
            main.post(() -> callback.onScanStarted(false));
            return;
        }
        scanCallback = callback;
        scanFound = new ArrayList<>();
        main.post(() -> callback.onScanStarted(true));
        UUID[] uuids = rule.getServiceUuids();
        // Each lock in range that passes the rule is reported once, straight away, while the
        // library reports devices as their advertisements arrive during the scan.
        for (StandInLock lock : StandInLock.inRange()) {
            // No advertisement is matched here: a non-empty UUID list keeps every lock when it
            // holds the lock service and drops every lock when it does not.
            if (uuids != null && uuids.length > 0 && !Arrays.asList(uuids).contains(UUID.fromString(StandInLock.SERVICE))) continue;
            if (rule.getDeviceMac() != null && !rule.getDeviceMac().equalsIgnoreCase(lock.getMac())) continue;
            final BleDevice device = new BleDevice(getBluetoothAdapter().getRemoteDevice(lock.getMac()), lock.getRssi(),
                    null, SystemClock.elapsedRealtimeNanos());
            final String name = lock.getName();
            scanFound.add(device);
            main.post(() -> {
                BleDevice.remember(device.getMac(), name);
                callback.onScanning(device);
            });
        }
        main.postDelayed(scanTimeout, rule.getScanTimeOut());
    }

    public void cancelScan() {
        if (scanCallback == null) return;
        main.removeCallbacks(scanTimeout);
        final BleScanCallback callback = scanCallback;
        final List<BleDevice> found = scanFound;
        scanCallback = null;
        scanFound = null;
        main.post(() -> callback.onScanFinished(found));
    }

    public void setConnectOverTime(long millis) {
        connectOverTime = millis;
    }

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        return connect(new BleDevice(getBluetoothAdapter().getRemoteDevice(mac), 0, null, 0), callback);
    }

    /** Connects at once to a lock in range, else fails after the connect timeout. */
    public BluetoothGatt connect(final BleDevice device, final BleGattCallback callback) {
        // This gatt is opened with an empty callback and carries no traffic; every notify, write
        // and read in this stub goes to the StandInLock instead.
        final BluetoothGatt gatt = getBluetoothAdapter().getRemoteDevice(device.getMac())
                .connectGatt(context, false, new BluetoothGattCallback() {});
        main.post(callback::onStartConnect);
        main.post(() -> {
            final StandInLock lock = StandInLock.inRange(device.getMac());
            if (lock == null) {
                main.postDelayed(() -> callback.onConnectFail(device, new BleException("Timeout: device not found")),
                        connectOverTime);
                return;
            }
            final String key = key(device);
            final Link link = new Link(gatt, callback, lock);
            Link old = links.remove(key);
            if (old != null) old.lock.disconnect();
            links.put(key, link);
            lock.connect(frame -> main.post(() -> {
                if (links.get(key) == link && link.notify != null) link.notify.onCharacteristicChanged(frame);
            }), () -> {
                if (links.remove(key, link)) main.post(() -> callback.onDisConnected(false, device, gatt, 0));
            });
            BleDevice.remember(device.getMac(), lock.getName());
            // Success is reported at once with no service discovery, whereas the library discovers
            // services before it calls onConnectSuccess.
            callback.onConnectSuccess(device, gatt, 0);
        });
        return gatt;
    }

    public void disconnect(final BleDevice device) {
        final Link link = link(device);
        if (link == null) return;
        links.remove(key(device));
        link.lock.disconnect();
        main.post(() -> link.callback.onDisConnected(true, device, link.gatt, 0));
    }

    public void notify(final BleDevice device, final String service, final String characteristic,
                       final BleNotifyCallback callback) {
        main.post(() -> {
            Link link = link(device);
            if (link == null) {
                callback.onNotifyFailure(new BleException("Device not connected"));
            } else if (!link.lock.subscribe(service, characteristic)) {
                callback.onNotifyFailure(new BleException("No such notify characteristic"));
            } else {
                link.notify = callback;
                callback.onNotifySuccess();
            }
        });
    }

    public void write(final BleDevice device, final String service, final String characteristic, final byte[] data,
                      final BleWriteCallback callback) {
        main.post(() -> {
            Link link = link(device);
            if (data == null || data.length == 0) {
                callback.onWriteFailure(new BleException("The data to write is empty"));
            } else if (link == null) {
                callback.onWriteFailure(new BleException("Device not connected"));
            } else if (!link.lock.write(service, characteristic, data)) {
                callback.onWriteFailure(new BleException("No such write characteristic"));
            } else {
                BleDevice.remember(device.getMac(), link.lock.getName());
                // The whole array goes to the lock in one write and is reported as packet 1 of 1,
                // unlike the library, which by default splits data longer than 20 bytes and
                // reports each packet.
                callback.onWriteSuccess(1, 1, data);
            }
        });
    }

    public void read(final BleDevice device, final String service, final String characteristic,
                     final BleReadCallback callback) {
        main.post(() -> {
            Link link = link(device);
            byte[] value = link == null ? null : link.lock.read(service, characteristic);
            if (value == null) {
                callback.onReadFailure(new BleException(link == null ? "Device not connected" : "No such characteristic"));
            } else {
                callback.onReadSuccess(value);
            }
        });
    }

    private Link link(BleDevice device) {
        return device == null || device.getMac() == null ? null : links.get(key(device));
    }

    private static String key(BleDevice device) {
        return device.getMac().toUpperCase(Locale.ROOT);
    }
}
