/*
 * Renames a connected lock through SettingActivity and reads its firmware version. The admin
 * password 123456 opens settings. An empty name and a five-character name are refused, while a
 * four-character name reaches both the lock and the database. The about dialog then shows the
 * firmware string the lock was given.
 */
package com.weldator.lock;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.weldator.lock.activity.MainActivity;
import com.weldator.lock.activity.SettingActivity;
import com.weldator.lock.database.DatabaseManager;

import org.junit.Test;

import standin.StandInLock;

public class SettingTest extends LockTestBase {

    @Test
    public void renameAndFirmwareVersion() {
        // With features 0x01 the user and record buttons still show in settings.
        StandInLock lock = lock(MAC, "Front door").features(0x01).firmware("V2.3.0");
        MainActivity main = connected(lock);
        main.findViewById(R.id.setting_btn).performClick();
        click(type(R.id.item_text, "123456"), R.id.ok_btn);
        SettingActivity setting = next(main, SettingActivity.class);
        assertEquals(View.VISIBLE, setting.findViewById(R.id.comm_user_btn).getVisibility());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.open_record_btn).getVisibility());

        setting.findViewById(R.id.modify_name_btn).performClick();
        // The rename dialog starts with the current name filled in.
        assertEquals("Front door", ((TextView) dialog().findViewById(R.id.item_text)).getText().toString());
        click(type(R.id.item_text, ""), R.id.ok_btn);
        assertEquals(app.getString(R.string.name_empty), toast());
        click(type(R.id.item_text, "前门前门前"), R.id.ok_btn);
        assertEquals(app.getString(R.string.name_too_long), toast());
        click(type(R.id.item_text, "前门前门"), R.id.ok_btn);
        assertEquals(app.getString(R.string.success), toast());
        assertEquals("前门前门", lock.getName());
        // startMain stored only this lock, so index 0 of queryLock is it.
        assertEquals("前门前门", DatabaseManager.getInstance(app).queryLock().get(0).getName());

        setting.findViewById(R.id.about_btn).performClick();
        idle();
        assertEquals("V2.3.0", ((TextView) dialog().findViewById(R.id.item_value)).getText().toString());
    }
}
