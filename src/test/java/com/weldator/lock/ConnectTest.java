package com.weldator.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.view.View;

import com.weldator.lock.activity.MainActivity;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

public class ConnectTest extends LockTestBase {

    @Test
    public void connectReadsKeyAndBatteryThenDisconnects() {
        MainActivity main = connected(lock(MAC, "Front door").battery(80));
        ImageView battery = main.findViewById(R.id.battery_state);
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals(R.mipmap.icon_battery_90, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertEquals(1, MainApplication.getInstance().getConfigBit()[7]);
    }
}
