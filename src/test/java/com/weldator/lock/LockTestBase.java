package com.weldator.lock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldator.lock.activity.MainActivity;
import com.weldator.lock.ble.BleService;
import com.weldator.lock.database.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInLock;

/**
 * The phone as AppStart sets it up (Bluetooth on, Bluetooth LE, the app's service), stand-in locks
 * switched off after each test, and a few steps a user takes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LockTestBase {

    protected static final String MAC = "C0:FF:EE:00:00:01";

    protected Application app;
    private final List<StandInLock> locks = new ArrayList<>();

    @Before
    public void setUpPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BleService service = Robolectric.setupService(BleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleService.class), service.onBind(null));
        // The database singleton outlives Robolectric's app between tests: start from a new one.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void switchLocksOff() {
        for (StandInLock lock : locks) {
            lock.switchOff();
        }
    }

    /** Switches a lock on (features: fingerprints and users) and has it switched off after the test. */
    protected StandInLock lock(String mac, String name) {
        return lock(mac, name, -55);
    }

    protected StandInLock lock(String mac, String name, int rssi) {
        return lock(mac, name, rssi, 7L);
    }

    /** The seed gives the lock's session keys. */
    protected StandInLock lock(String mac, String name, int rssi, long seed) {
        StandInLock lock = new StandInLock(mac, name, rssi, seed).features(0x05);
        locks.add(lock);
        return lock;
    }

    /** MainActivity after the privacy agreement was accepted, with the given locks stored. */
    protected MainActivity startMain(StandInLock... stored) {
        app.getSharedPreferences("weldator", Context.MODE_PRIVATE).edit()
                .putBoolean("hasShowPrivacy", true).commit();
        for (StandInLock lock : stored) {
            DatabaseManager.getInstance(app).insertLock(lock.getMac(), lock.getName());
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Switches the lock on, stores it and connects to it by checking the main lock. */
    protected MainActivity connected(StandInLock lock) {
        lock.switchOn();
        MainActivity main = startMain(lock);
        main.findViewById(R.id.home_gate_lock).performClick();
        idleFor(2500);
        assertEquals(app.getString(R.string.state_connected), text(main, R.id.connect_state));
        return main;
    }

    /** Starts the activity that the given one started last, as the system would. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The dialog shown last, if still showing. */
    protected static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Types into a view of the latest dialog and returns the dialog. */
    protected static Dialog type(int id, String value) {
        Dialog dialog = dialog();
        ((TextView) dialog.findViewById(id)).setText(value);
        return dialog;
    }

    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** All visible texts in a view tree, for checks on lists and dialogs. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
