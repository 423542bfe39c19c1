/*
 * Covers adding and switching locks from MainActivity: the scan screen lists nearby locks
 * strongest first with a signal icon per strength band and stores the tapped one; the
 * HorizontalListView row of other stored locks switches the connection on a tap and deletes on a
 * long press; the main lock deletes only while disconnected; and adding a lock keeps the current
 * connection usable.
 */
package com.weldator.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.weldator.lock.activity.AddDeviceActivity;
import com.weldator.lock.activity.MainActivity;
import com.weldator.lock.bean.LockBean;
import com.weldator.lock.database.DatabaseManager;
import com.weldator.lock.ui.HorizontalListView;

import org.junit.Test;

import standin.StandInLock;

public class LockListTest extends LockTestBase {

    /**
     * Switches a lock on at the given signal strength so a scan can find it.
     */
    private void near(String mac, String name, int rssi) {
        lock(mac, name, rssi).switchOn();
    }

    private AddDeviceActivity scan(MainActivity main) {
        main.findViewById(R.id.add_btn).performClick();
        return next(main, AddDeviceActivity.class);
    }

    /**
     * Builds the row view straight from the adapter, whatever the list itself has laid out.
     */
    private static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Stored lock names, each followed by ";", in the order queryLock returns them.
     */
    private String names() {
        StringBuilder sb = new StringBuilder();
        for (LockBean lock : DatabaseManager.getInstance(app).queryLock()) sb.append(lock.getName()).append(';');
        return sb.toString();
    }

    @Test
    public void addLockListsStrongestFirstAndStoresTheTappedOne() {
        near("C0:FF:EE:00:00:11", "Garage", -72);
        near("C0:FF:EE:00:00:12", "Front", -48);
        MainActivity main = startMain();
        AddDeviceActivity add = scan(main);
        ListView list = add.findViewById(R.id.device_list);
        assertEquals(" 2 ", text(add, R.id.found_device_num));
        // Front at -48 comes before Garage at -72 although it was switched on second.
        assertEquals("Front\nMac: C0:FF:EE:00:00:12\n  :-48dbm\n", texts(row(list, 0)));
        assertEquals("Garage\nMac: C0:FF:EE:00:00:11\n  :-72dbm\n", texts(row(list, 1)));
        // Tapping Garage finishes the scan screen with RESULT_OK; the result is then handed to
        // main by hand, which stores Garage and shows it.
        list.performItemClick(row(list, 1), 1, 1);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(main).receiveResult(add.getIntent(), Activity.RESULT_OK, shadowOf(add).getResultIntent());
        idle();
        assertEquals("Garage;", names());
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_gate_lock).getVisibility());
        assertEquals("Garage", text(main, R.id.home_gate_lock));
    }

    @Test
    public void signalIconBands() {
        int[] rssi = {-91, -50, -80, -60, -90, -70, -51};
        int[] icons = {R.mipmap.icon_signal_5, R.mipmap.icon_signal_4, R.mipmap.icon_signal_4,
                R.mipmap.icon_signal_3, R.mipmap.icon_signal_2, R.mipmap.icon_signal_1, R.mipmap.icon_signal_0};
        // Rows come strongest first, so icons[i] pairs with -50, -51, -60, -70, -80, -90, -91 in
        // that order: -50 shows icon 5, -51 and -60 icon 4, -70 icon 3, -80 icon 2, -90 icon 1 and
        // -91 icon 0.
        for (int i = 0; i < rssi.length; i++) near("C0:FF:EE:00:00:2" + i, "L" + i, rssi[i]);
        ListView list = scan(startMain()).findViewById(R.id.device_list);
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = row(list, i).findViewById(R.id.device_signal_icon);
            assertEquals("row " + i, icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    /** A touch event at the centre of the view, or of its child at the given position. */
    private static void press(View view, int child, int action) {
        // child -1 aims at the view itself; otherwise the child's bounds, which already include
        // the list's scroll shift, give the centre.
        View at = child < 0 ? null : ((AdapterView<?>) view).getChildAt(child);
        float x = at == null ? view.getWidth() / 2f : (at.getLeft() + at.getRight()) / 2f;
        float y = at == null ? view.getHeight() / 2f : (at.getTop() + at.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        // The event goes through dispatchTouchEvent, so HorizontalListView's interception and
        // gesture detection apply.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void lockListTapConnectsAndLongPressDeletes() {
        StandInLock a = lock("C0:FF:EE:00:00:31", "Aa").switchOn();
        StandInLock b = lock("C0:FF:EE:00:00:32", "Bb").switchOn();
        // Cc is stored but never switched on, so it shows in the row while only Aa and Bb can
        // connect.
        MainActivity main = startMain(a, b, lock("C0:FF:EE:00:00:33", "Cc"));
        main.findViewById(R.id.home_gate_lock).performClick();
        idleFor(2500);
        HorizontalListView list = main.findViewById(R.id.locks_list);
        assertEquals("Aa", text(main, R.id.home_gate_lock));
        assertEquals("Bb\nCc\n", texts(list));
        // Down then up with no wait between is a tap on Bb, the first child, which moves the
        // connection to it and puts Aa back in the row.
        press(list, 0, MotionEvent.ACTION_DOWN);
        press(list, 0, MotionEvent.ACTION_UP);
        idleFor(2500);
        assertEquals("Bb", text(main, R.id.home_gate_lock));
        assertEquals("Aa\nCc\n", texts(list));
        assertEquals(app.getString(R.string.state_connected), text(main, R.id.connect_state));
        // A saved password for Cc, kept under its MAC, must be removed along with the lock.
        app.getSharedPreferences("weldator", Context.MODE_PRIVATE).edit().putString("C0:FF:EE:00:00:33", "654321").commit();
        press(list, 1, MotionEvent.ACTION_DOWN);
        // Holding 600 ms before the release lets the gesture detector report a long press on Cc,
        // which asks for confirmation.
        idleFor(600);
        press(list, 1, MotionEvent.ACTION_UP);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertEquals("Aa;Bb;", names());
        assertNull(app.getSharedPreferences("weldator", Context.MODE_PRIVATE).getString("C0:FF:EE:00:00:33", null));
        assertEquals("Aa\n", texts(list));
    }

    @Test
    public void mainLockLongPressDeletesOnlyWhenDisconnected() {
        StandInLock a = lock("C0:FF:EE:00:00:41", "Aa").switchOn();
        MainActivity main = startMain(a, lock("C0:FF:EE:00:00:42", "Bb").switchOn());
        View mainLock = main.findViewById(R.id.home_gate_lock);
        press(mainLock, -1, MotionEvent.ACTION_DOWN);
        idleFor(600);
        // The delete dialog is already up during the hold, before the release.
        AlertDialog delete = (AlertDialog) dialog();
        press(mainLock, -1, MotionEvent.ACTION_UP);
        idleFor(2500);
        // Releasing the long press must not also check the lock and connect.
        assertEquals(app.getString(R.string.state_disconnected), text(main, R.id.connect_state));
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Bb;", names());
        assertEquals("Bb", text(main, R.id.home_gate_lock));
        // Once Bb is connected, a long press only gives the device_connected toast and deletes
        // nothing.
        mainLock.performClick();
        idleFor(2500);
        mainLock.performLongClick();
        assertEquals(app.getString(R.string.device_connected), toast());
        assertEquals("Bb;", names());
    }

    @Test
    public void addingALockKeepsTheConnectedOne() {
        StandInLock a = lock("C0:FF:EE:00:00:51", "Aa");
        MainActivity main = connected(a);
        near("C0:FF:EE:00:00:52", "Bb", -90);
        AddDeviceActivity add = scan(main);
        ((ListView) add.findViewById(R.id.device_list)).performItemClick(null, 1, 1);
        shadowOf(main).receiveResult(add.getIntent(), Activity.RESULT_OK, shadowOf(add).getResultIntent());
        idle();
        assertEquals("Aa;Bb;", names());
        main.findViewById(R.id.open_btn).performClick();
        // Opening right after adding must still go through Aa's connection: password 654321 is
        // typed and confirmed, and the lock records one opening.
        click(type(R.id.item_text, "654321"), R.id.ok_btn);
        assertEquals(app.getString(R.string.open_success), toast());
        assertEquals(1, a.getRecordCount());
    }
}
