/*
 * Tests how MainActivity asks for passwords on a connected lock. open_btn asks for the unlock
 * password and stores it once it works. setting_btn asks for the admin password, or for the
 * admin's fingerprint when user 0 has one, and starts SettingActivity when the check succeeds.
 * title reads the heading of the showing dialog, and enter types into it and presses ok.
 */
package com.weldator.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.weldator.lock.activity.MainActivity;
import com.weldator.lock.activity.SettingActivity;

import org.junit.Test;

import standin.StandInLock;

public class UnlockTest extends LockTestBase {

    private static String title() {
        return ((TextView) dialog().findViewById(R.id.item_title)).getText().toString();
    }

    private static void enter(String password) {
        click(type(R.id.item_text, password), R.id.ok_btn);
    }

    @Test
    public void unlockAsksPasswordOnceThenDoubleTapUnlocks() {
        StandInLock lock = lock(MAC, "Front door");
        MainActivity main = connected(lock);
        View open = main.findViewById(R.id.open_btn);
        open.performClick();
        idle();
        assertEquals(app.getString(R.string.enter_unlock_password), title());
        enter("111111");
        assertEquals(app.getString(R.string.wrong_pwd), toast());
        // A wrong password leaves no open record on the lock.
        assertEquals(0, lock.getRecordCount());
        enter("654321");
        assertEquals(app.getString(R.string.open_success), toast());
        assertEquals(1, lock.getRecordCount());
        assertEquals(app.getString(R.string.state_disconnected), text(main, R.id.connect_state));
        // The working password is stored in the shared preferences under the lock's MAC.
        assertEquals("654321", app.getSharedPreferences("weldator", Context.MODE_PRIVATE).getString(MAC, null));
        // Although the state is disconnected, two taps with the stored password add one more
        // record within 2.5 s without showing a dialog.
        open.performClick();
        open.performClick();
        idleFor(2500);
        assertNull(dialog());
        assertEquals(2, lock.getRecordCount());
        assertEquals(app.getString(R.string.state_disconnected), text(main, R.id.connect_state));
    }

    @Test
    public void adminPasswordOpensSettings() {
        // Features 0 hides the user and record buttons in settings.
        MainActivity main = connected(lock(MAC, "Front door").features(0));
        main.findViewById(R.id.setting_btn).performClick();
        assertEquals(app.getString(R.string.enter_admin_password), title());
        enter("111111");
        assertEquals(app.getString(R.string.wrong_admin_pwd), toast());
        main.findViewById(R.id.setting_btn).performClick();
        enter("123456");
        SettingActivity setting = next(main, SettingActivity.class);
        assertEquals(View.GONE, setting.findViewById(R.id.comm_user_btn).getVisibility());
        assertEquals(View.GONE, setting.findViewById(R.id.open_record_btn).getVisibility());
    }

    @Test
    public void adminFingerprintOpensSettings() {
        // User 0 with status 0x02 makes setting_btn ask for a fingerprint rather than the admin
        // password.
        StandInLock lock = lock(MAC, "Front door").user(0, "Admin", 0x02, 0);
        MainActivity main = connected(lock);
        main.findViewById(R.id.setting_btn).performClick();
        idle();
        assertEquals(app.getString(R.string.enter_fp), title());
        // A finger of user 1 is refused with check_failed and closes the dialog, so the next try
        // starts again from setting_btn.
        lock.placeFinger(1);
        idle();
        assertEquals(app.getString(R.string.check_failed), toast());
        assertNull(dialog());
        main.findViewById(R.id.setting_btn).performClick();
        idle();
        lock.placeFinger(0);
        idle();
        // next asserts that SettingActivity was started.
        next(main, SettingActivity.class);
    }
}
