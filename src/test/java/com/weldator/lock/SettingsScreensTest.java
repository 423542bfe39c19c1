/*
 * Drives the screens behind SettingActivity against a connected lock. These cover admin and unlock
 * password changes, fingerprints and passwords of the admin and of users, the user list, and the
 * open record list. Each test goes through open, which enters the lock's current admin password,
 * and then follows each started activity with next, setting fields and pressing buttons as a user
 * would. Results are checked on the lock's own state (passwords, user status values, user ids) as
 * well as on labels, toasts and list rows. Confirmation dialogs are answered through confirm,
 * which presses the positive button of the latest showing AlertDialog.
 */
package com.weldator.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldator.lock.activity.AddFPActivity;
import com.weldator.lock.activity.AdminSettingActivity;
import com.weldator.lock.activity.CommUserActivity;
import com.weldator.lock.activity.CommUserSettingActivity;
import com.weldator.lock.activity.MainActivity;
import com.weldator.lock.activity.ModifyPasswordActivity;
import com.weldator.lock.activity.OpenRecordActivity;
import com.weldator.lock.activity.SettingActivity;
import com.weldator.lock.utils.CommandUtils;
import com.weldator.lock.utils.StringUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import standin.StandInLock;

public class SettingsScreensTest extends LockTestBase {

    /**
     * Set by open and kept so a test can return to MainActivity, as the last user test does to
     * unlock with a new password.
     */
    private MainActivity main;

    /** Connected, admin password entered after setting_btn, then the given SettingActivity button. */
    private <T extends Activity> T open(StandInLock lock, int button, Class<T> type) {
        main = connected(lock);
        main.findViewById(R.id.setting_btn).performClick();
        idle();
        // Reads the admin password from the lock rather than writing it out, so it matches
        // whatever the lock holds.
        click(type(R.id.item_text, String.valueOf(lock.getAdminPassword())), R.id.ok_btn);
        SettingActivity settings = next(main, SettingActivity.class);
        settings.findViewById(button).performClick();
        return next(settings, type);
    }

    private static void enter(Activity modify, String old, String pwd, String again) {
        // Clears earlier toasts so toast() reports only this attempt; a step that shows no toast
        // then reads as null rather than a leftover message.
        ShadowToast.reset();
        ((TextView) modify.findViewById(R.id.old_password_text)).setText(old);
        ((TextView) modify.findViewById(R.id.new_password_text)).setText(pwd);
        ((TextView) modify.findViewById(R.id.new_password_again)).setText(again);
        modify.findViewById(R.id.ensure_btn).performClick();
        idle();
    }

    private static void confirm() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The texts of one view id in every row of the list, comma separated. */
    private static String column(ListView list, int id) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row through the adapter's getView, so rows are read even when the
            // ListView has not laid them out.
            sb.append(i > 0 ? "," : "").append(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText());
        }
        return sb.toString();
    }

    private String str(int id) {
        return app.getString(id);
    }

    private static String label(Activity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void adminSettingsChangeAdminThenUnlockPassword() {
        StandInLock lock = lock("C0:FF:EE:00:00:11", "Door");
        AdminSettingActivity admin = open(lock, R.id.admin_btn, AdminSettingActivity.class);
        admin.findViewById(R.id.admin_pwd_btn).performClick();
        ModifyPasswordActivity modify = next(admin, ModifyPasswordActivity.class);
        // Changes the admin password from 123456 to 222333; the lock reports it back as an int.
        enter(modify, "123456", "222333", "222333");
        assertEquals(222333, lock.getAdminPassword());
        // Rebuilds the bytes the app sends for this change (command 1 with old and new password)
        // and checks that their hex form appears in no log message.
        String sent = StringUtils.byte2HexStr(CommandUtils.getCommand((byte) 1, "123456", "222333"));
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains(sent));
        }
        assertEquals(str(R.string.success), toast());
        assertTrue(modify.isFinishing());

        admin.findViewById(R.id.open_pwd_btn).performClick();
        modify = next(admin, ModifyPasswordActivity.class);
        // The old field takes 222333, the admin password set above, so the first change took
        // effect and this screen checks the old field against the admin password.
        enter(modify, "222333", "444555", "444555");
        assertEquals(444555, lock.getUnlockPassword());
        assertEquals(str(R.string.success), toast());
        assertTrue(modify.isFinishing());
    }

    @Test
    public void adminFingerprintDeletedThenEnrolledWithSixTouches() {
        // User 0 with status 0x02 has the admin's first fingerprint set.
        StandInLock lock = lock("C0:FF:EE:00:00:12", "Door").user(0, "Admin", 0x02, 0);
        AdminSettingActivity admin = open(lock, R.id.admin_btn, AdminSettingActivity.class);
        // The screen once more, tapped before the lock's reply: the tap does nothing.
        admin = Robolectric.buildActivity(AdminSettingActivity.class, admin.getIntent()).create().start().resume().get();
        admin.findViewById(R.id.fp_btn_01).performClick();
        assertNull(dialog());
        idle();
        // After the reply, status 0x02 shows the first fingerprint as set and the second as not
        // set.
        assertEquals(str(R.string.fp_01_do), label(admin, R.id.fp_btn_01));
        assertEquals(str(R.string.fp_02_undo), label(admin, R.id.fp_btn_02));
        admin.findViewById(R.id.fp_btn_01).performClick();
        confirm();
        // Confirming the delete clears user 0's status to 0 and turns the label back.
        assertEquals(0, lock.getUserStatus(0));
        assertEquals(str(R.string.fp_01_undo), label(admin, R.id.fp_btn_01));

        admin.findViewById(R.id.fp_btn_01).performClick();
        AddFPActivity add = next(admin, AddFPActivity.class);
        // AddFPActivity receives the user id and the fingerprint number, which is 1 for fp_btn_01.
        assertEquals(0, add.getIntent().getIntExtra("userID", -1));
        assertEquals(1, add.getIntent().getIntExtra("num", -1));
        assertEquals(str(R.string.add_fp_tip_01), text(add, R.id.fp_tips));
        int[] icons = {R.mipmap.icon_fp_2, R.mipmap.icon_fp_3, R.mipmap.icon_fp_4,
                R.mipmap.icon_fp_5, R.mipmap.icon_fp_6, R.mipmap.icon_fp_7};
        // Each of six touches shows add_fp_tip_02 and moves the icon one step, from icon_fp_2 to
        // icon_fp_7. After the sixth touch the activity finishes with RESULT_OK.
        for (int icon : icons) {
            lock.placeFinger(0);
            idle();
            assertEquals(str(R.string.add_fp_tip_02), text(add, R.id.fp_tips));
            assertEquals(icon, shadowOf(((ImageView) add.findViewById(R.id.fp_icon)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(str(R.string.success), toast());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertTrue(add.isFinishing());
        assertEquals(0x02, lock.getUserStatus(0));
        // The result is handed to AdminSettingActivity by hand, and it refreshes the label from
        // it.
        shadowOf(admin).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        idle();
        assertEquals(str(R.string.fp_01_do), label(admin, R.id.fp_btn_01));

        // Starting enrollment again with the same intent is refused with fp_exist because the lock
        // now holds that fingerprint.
        Robolectric.buildActivity(AddFPActivity.class, add.getIntent()).setup();
        idle();
        assertEquals(str(R.string.fp_exist), toast());
    }

    @Test
    public void modifyPasswordRefusesInTheCodesOrder() {
        StandInLock lock = lock("C0:FF:EE:00:00:13", "Door");
        AdminSettingActivity admin = open(lock, R.id.admin_btn, AdminSettingActivity.class);
        admin.findViewById(R.id.open_pwd_btn).performClick();
        ModifyPasswordActivity modify = next(admin, ModifyPasswordActivity.class);
        // Each row holds old password, new password, repeated new password and expected toast.
        // Each row passes the checks before it and fails one more, so the order pins which check
        // runs first. For example, 034567 passes the digit and admin-password checks but starts
        // with 0; 123456 as the new password equals the admin password.
        String[][] cases = {
                {"", "234567", "234567", str(R.string.password_rule)},
                {"123456", "23456a", "23456a", str(R.string.password_rule)},
                {"123456", "123456", "123456", str(R.string.unloc_password_tip)},
                {"123456", "034567", "034567", str(R.string.can_not_be_0)},
                {"123456", "234567", "234568", str(R.string.two_new_pwd_dif)},
                {"111111", "234567", "234567", str(R.string.wrong_pwd)}};
        for (String[] c : cases) {
            enter(modify, c[0], c[1], c[2]);
            // The new password serves as the assert message, to tell which row failed.
            assertEquals(c[1], c[3], toast());
        }
        // No row changed the unlock password, which stays 654321, and the screen stays open.
        assertEquals(654321, lock.getUnlockPassword());
        assertFalse(modify.isFinishing());
    }

    @Test
    public void usersListedAddedDeletedAndOpened() {
        StandInLock lock = lock("C0:FF:EE:00:00:14", "Door")
                .user(1, "Grandmother", 0, 0).user(2, "王小明", 0, 0).user(3, "Bob", 0, 0);
        CommUserActivity users = open(lock, R.id.comm_user_btn, CommUserActivity.class);
        ListView list = users.findViewById(R.id.comm_user_list);
        // The list shows users 1 to 3 only, without user 0.
        assertEquals("Grandmother,王小明,Bob", column(list, R.id.item_name));

        users.findViewById(R.id.add_user_btn).performClick();
        idle();
        click(type(R.id.item_text, "Eve"), R.id.ok_btn);
        // The added user gets id 4 on the lock and is appended to the list.
        assertEquals("Eve", lock.getUserName(4));
        assertEquals("Grandmother,王小明,Bob,Eve", column(list, R.id.item_name));

        // Long-clicking position 2 (Bob, id 3) and confirming deletes that user from both the lock
        // and the list.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        idle();
        confirm();
        assertEquals(Arrays.asList(0, 1, 2, 4), lock.getUserIds());
        assertEquals("Grandmother,王小明,Eve", column(list, R.id.item_name));

        list.performItemClick(null, 1, 1);
        // Position 1 passes user id 2, the user's id rather than the row position.
        assertEquals(2, next(users, CommUserSettingActivity.class).getIntent().getIntExtra("userID", -1));
    }

    @Test
    public void userPasswordAndFingerprintsSetAndDeleted() {
        // Bob is id 1 with status 0x01; Ann is id 2 with status 0x08 and password 777888.
        StandInLock lock = lock("C0:FF:EE:00:00:15", "Door").user(1, "Bob", 0x01, 0).user(2, "Ann", 0x08, 777888);
        CommUserActivity users = open(lock, R.id.comm_user_btn, CommUserActivity.class);
        ListView list = users.findViewById(R.id.comm_user_list);
        list.performItemClick(null, 1, 1);
        // Built by hand without idle, so the click below comes before the lock's reply about user
        // 2.
        CommUserSettingActivity user = Robolectric.buildActivity(CommUserSettingActivity.class,
                shadowOf(users).getNextStartedActivity()).create().start().resume().get();
        user.findViewById(R.id.open_pwd_btn).performClick(); // before the lock's reply: does nothing
        assertNull(dialog());
        idle();
        // Status 0x08 shows the unlock password as set.
        assertEquals(str(R.string.unlock_password_do), label(user, R.id.open_pwd_btn));
        user.findViewById(R.id.open_pwd_btn).performClick();
        confirm();
        assertEquals(0, lock.getUserStatus(2));
        assertEquals(str(R.string.unlock_password_undo), label(user, R.id.open_pwd_btn));

        list.performItemClick(null, 0, 0);
        user = next(users, CommUserSettingActivity.class);
        // Position 0 is Bob: status 0x01 shows no password and the second fingerprint as set.
        assertEquals(str(R.string.unlock_password_undo), label(user, R.id.open_pwd_btn));
        assertEquals(str(R.string.fp_02_do), label(user, R.id.fp_btn_02));
        user.findViewById(R.id.fp_btn_02).performClick();
        confirm();
        assertEquals(0, lock.getUserStatus(1));
        assertEquals(str(R.string.fp_02_undo), label(user, R.id.fp_btn_02));

        user.findViewById(R.id.fp_btn_01).performClick();
        AddFPActivity add = next(user, AddFPActivity.class);
        // All six touches are queued before a single idle, and enrollment still completes, setting
        // status 0x02.
        for (int i = 0; i < 6; i++) {
            lock.placeFinger(1);
        }
        idle();
        assertEquals(0x02, lock.getUserStatus(1));
        shadowOf(user).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        idle();
        assertEquals(str(R.string.fp_01_do), label(user, R.id.fp_btn_01));

        user.findViewById(R.id.open_pwd_btn).performClick();
        ModifyPasswordActivity modify = next(user, ModifyPasswordActivity.class);
        // The old field may stay empty for a user password. 654321 is refused with password_exist
        // because the lock already holds it as its unlock password.
        enter(modify, "", "654321", "654321");
        assertEquals(str(R.string.password_exist), toast());
        enter(modify, "", "234567", "234567");
        assertTrue(modify.isFinishing());
        // 0x0A is the fingerprint value 0x02 plus the password value 0x08.
        assertEquals(0x0A, lock.getUserStatus(1));
        shadowOf(user).receiveResult(modify.getIntent(), Activity.RESULT_OK, null);
        idle();
        assertEquals(str(R.string.unlock_password_do), label(user, R.id.open_pwd_btn));

        // Back on MainActivity, the user's new password 234567 opens the lock.
        main.findViewById(R.id.open_btn).performClick();
        idle();
        click(type(R.id.item_text, "234567"), R.id.ok_btn);
        assertEquals(str(R.string.open_success), toast());
    }

    @Test
    public void openRecordsAssembledAndSorted() {
        // Record times are seconds. Records 1 to 4 get t, t+300, t+100 and t+200.
        long t = 1700000000L;
        StandInLock lock = lock("C0:FF:EE:00:00:16", "Door").record(1, t, 1, 1, "Li Si")
                .record(2, t + 300, 2, 0, "张三").record(3, t + 100, 3, 2, "王五").record(4, t + 200, 4, 1, "Anna-Lisa123");
        OpenRecordActivity records = open(lock, R.id.open_record_btn, OpenRecordActivity.class);
        ListView list = records.findViewById(R.id.open_record_list);
        // Before any sorting, the rows follow the record ids 1 to 4.
        assertEquals("1,2,3,4", column(list, R.id.item_id));
        assertEquals("Li Si,张三,王五,Anna-Lisa123", column(list, R.id.item_name));
        assertEquals(String.join(",", str(R.string.unlock_by_pwd), str(R.string.unlock_by_fp),
                str(R.string.unlock_by_card), str(R.string.unlock_by_pwd)), column(list, R.id.item_type));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Seconds are multiplied by 1000 for the milliseconds Date takes, and shown in the default
        // time zone and locale.
        assertEquals(format.format(new Date(t * 1000)), column(list, R.id.item_time).split(",")[0]);

        records.findViewById(R.id.rb_01).performClick();
        // rb_01 sorts newest first: t+300 (2), t+200 (4), t+100 (3), t (1).
        assertEquals("2,4,3,1", column(list, R.id.item_id));
        records.findViewById(R.id.rb_02).performClick();
        // rb_02 sorts by name, with the Latin names here before the Chinese ones.
        assertEquals("Anna-Lisa123,Li Si,王五,张三", column(list, R.id.item_name));
    }
}
