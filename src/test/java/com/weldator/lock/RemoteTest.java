/*
 * Tests the remote-password screens end to end. Each test connects to a lock, picks one of two
 * buttons on RemoteChooseActivity, generates a temporary password in the generate dialog after
 * typing the admin password, and then enters that password on RemoteActivity. The first button
 * yields ten-digit passwords. The second yields twelve-digit passwords that carry a limit code,
 * which limitCode reads back. A password that opens the lock leaves MainActivity showing the
 * disconnected state, so the field main is kept for that check.
 */
package com.weldator.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.widget.ListView;
import android.widget.TextView;

import com.weldator.lock.activity.MainActivity;
import com.weldator.lock.activity.RemoteActivity;
import com.weldator.lock.activity.RemoteChooseActivity;

import org.junit.Test;

import standin.StandInLock;

public class RemoteTest extends LockTestBase {

    private MainActivity main;

    /**
     * Connects, opens RemoteChooseActivity through remote_btn and starts RemoteActivity from the
     * chosen button. MainActivity is stored in main so tests can read its connection state later.
     */
    private RemoteActivity remote(StandInLock lock, int button) {
        main = connected(lock);
        main.findViewById(R.id.remote_btn).performClick();
        RemoteChooseActivity choose = next(main, RemoteChooseActivity.class);
        choose.findViewById(button).performClick();
        return next(choose, RemoteActivity.class);
    }

    /** The generate dialog with the admin password typed in. */
    private static Dialog generator(RemoteActivity remote, String admin) {
        remote.findViewById(R.id.generate_tem_btn).performClick();
        idle();
        // The returned dialog stays open after generating, so tests can generate again on it or
        // press its copy and return buttons.
        return type(R.id.old_pwd_text, admin);
    }

    private static String generate(Dialog generator, String limit) {
        ((TextView) generator.findViewById(R.id.limit_value)).setText(limit);
        click(generator, R.id.generate_btn);
        // The result is read from tem_pwd_text. When the input is refused, this field keeps the
        // previous password, and the second test relies on that.
        return ((TextView) generator.findViewById(R.id.tem_pwd_text)).getText().toString();
    }

    /** The limit code a second-generation password carries: digits 3-5, undone with its random digit's table entry. */
    private static int limitCode(String password) {
        int[] random3 = {202, 277, 301, 323, 256, 165, 172, 307, 284};
        // The first digit is 1 to 9, so the index runs 0 to 8 within the table. Example: a
        // password starting with '3' uses random3[2] = 301, and its characters at index 2 to 4 are
        // XORed with it.
        return Integer.parseInt(password.substring(2, 5)) ^ random3[password.charAt(0) - '1'];
    }

    private static void enter(RemoteActivity remote, String password) {
        remote.findViewById(R.id.enter_tem_btn).performClick();
        idle();
        click(type(R.id.item_text, password), R.id.ok_btn);
    }

    @Test
    public void firstGenerationGeneratedCopiedAndOpens() {
        RemoteActivity remote = remote(lock("C0:FF:EE:00:00:21", "Door"), R.id.remote_btn_01);
        Dialog generator = generator(remote, "123456");
        // An empty limit is accepted by the first generation.
        String password = generate(generator, "");
        assertTrue(password, password.matches("[1-9][0-9]{9}"));
        click(generator, R.id.copy_btn);
        assertEquals(app.getString(R.string.copy_success), toast());
        assertEquals(password, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

        // A seven-digit guess fails first, so the later success comes from the generated password
        // rather than from any entry.
        enter(remote, "1234567");
        assertEquals(app.getString(R.string.open_fail), toast());
        enter(remote, password);
        assertEquals(app.getString(R.string.open_success), toast());
        assertEquals(app.getString(R.string.state_disconnected), text(main, R.id.connect_state));
    }

    @Test
    public void secondGenerationOneTimeByDefaultAndHoursChosenInTheList() {
        RemoteActivity remote = remote(lock("C0:FF:EE:00:00:22", "Door"), R.id.remote_btn_02);
        Dialog generator = generator(remote, "123456");
        // With no limit type chosen, the password carries the default code 0x1B0.
        String once = generate(generator, "");
        assertTrue(once, once.matches("[1-9][0-9]{11}"));
        assertEquals(0x1B0, limitCode(once));

        TextView limitType = generator.findViewById(R.id.limit_type);
        limitType.performClick();
        idle();
        ((ListView) dialog().findViewById(R.id.items_list)).performItemClick(null, 1, 1);
        idle();
        assertEquals("小时", limitType.getText().toString());
        // An empty hour, or 30 (past 23), is refused with a toast and leaves the earlier password
        // in the field.
        assertEquals(once, generate(generator, ""));
        assertEquals("小时只能在1-23内！", toast());
        assertEquals(once, generate(generator, "30"));
        assertEquals("小时只能在1-23内！", toast());
        String hours = generate(generator, "5");
        assertTrue(hours, hours.matches("[1-9][0-9]{11}"));
        enter(remote, hours);
        assertEquals(app.getString(R.string.open_success), toast());
        assertEquals(app.getString(R.string.state_disconnected), text(main, R.id.connect_state));

        click(generator, R.id.return_btn);
        // After return and reopening, limit 5 still yields the default code, so the hour choice
        // does not carry over to a new dialog.
        String reopened = generate(generator(remote, "123456"), "5");
        assertEquals(0x1B0, limitCode(reopened));
    }
}
