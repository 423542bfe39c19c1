/*
 * Drives MainActivity against StandInLock instances to check connecting: reading the key, feature
 * bits and battery, reacting to Bluetooth state broadcasts and to a disconnect event, and giving
 * up when the lock is out of range or drops before the key arrives.
 */
package com.weldator.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.weldator.lock.activity.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

import standin.StandInLock;

import static org.robolectric.Shadows.shadowOf;

public class ConnectTest extends LockTestBase {

    @Test
    public void connectReadsKeyAndBatteryThenDisconnects() {
        // Seed 26: the lock's first encrypted reply has 0x80 at byte 2, as its key frame has.
        StandInLock lock = lock(MAC, "Front door", -55, 26L).battery(25);
        MainActivity main = connected(lock);
        ImageView battery = main.findViewById(R.id.battery_state);
        assertEquals(View.VISIBLE, battery.getVisibility());
        // A battery level of 25 shows the 30 icon and also the low-battery dialog.
        assertEquals(R.mipmap.icon_battery_30, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(R.string.low_battery), ((TextView) dialog().findViewById(R.id.item_value)).getText().toString());
        // Index 7 is the least significant bit of the lock's config byte, as getBooleanArray
        // orders bits.
        assertEquals(1, MainApplication.getInstance().getConfigBit()[7]);
        lock.switchOff();
        idle();
        assertEquals(app.getString(R.string.state_disconnected), text(main, R.id.connect_state));
        assertEquals(View.INVISIBLE, battery.getVisibility());
    }

    @Test
    public void bluetoothOnRescansAndEventDisconnects() {
        MainActivity main = connected(lock(MAC, "Front door"));
        // After 5 seconds connected the scan has stopped; a Bluetooth off broadcast leaves it
        // stopped, while on starts a new scan.
        idleFor(5000);
        BleManager ble = BleManager.getInstance();
        assertEquals(BleScanState.STATE_IDLE, ble.getScanSate());
        Intent state = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        app.sendBroadcast(state.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(BleScanState.STATE_IDLE, ble.getScanSate());
        app.sendBroadcast(state.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals(BleScanState.STATE_SCANNING, ble.getScanSate());
        // Posting the plain string "DISCONNECT_DEVICE" on the default EventBus must end the
        // connection.
        EventBus.getDefault().post("DISCONNECT_DEVICE");
        idle();
        assertEquals(app.getString(R.string.state_disconnected), text(main, R.id.connect_state));
    }

    @Test
    public void lockOutOfRangeFailsAfterTimeout() {
        // The lock is left off, so the connect attempt finds nothing.
        StandInLock lock = lock(MAC, "Front door");
        MainActivity main = startMain(lock);
        CheckBox mainLock = main.findViewById(R.id.home_gate_lock);
        mainLock.performClick();
        // Ten seconds of idle time is long enough for the connect attempt to time out.
        idleFor(10000);
        assertEquals(app.getString(R.string.connect_fail), toast());
        assertNull(dialog());
        assertFalse(mainLock.isChecked());
        assertEquals(app.getString(R.string.state_disconnected), text(main, R.id.connect_state));

        // Connected, then out of range before the key arrives: the wait ends too.
        lock.switchOn();
        mainLock.performClick();
        BleDevice device = new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC), 0, null, 0);
        // Runs main-looper tasks one at a time only until BleManager reports the connection, so
        // the lock can be switched off before its key reply is processed; 100 tasks bound the loop
        // should it never connect.
        for (int i = 0; i < 100 && !BleManager.getInstance().isConnected(device); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        lock.switchOff();
        idle();
        assertNull(dialog());
        assertEquals(app.getString(R.string.state_disconnected), text(main, R.id.connect_state));
    }
}
