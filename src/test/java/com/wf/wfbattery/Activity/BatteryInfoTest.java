/*
 * Checks that the battery info screen shows a battery reading saved in the default shared
 * preferences. open() builds a synthetic ACTION_BATTERY_CHANGED reading, saves it through
 * BatteryInfo and only then builds the activity. The test checks the level, temperature and
 * capacity texts. It then compares the six per-use time estimates at 64% with those at 20%, and
 * finally presses back.
 */
package com.wf.wfbattery.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.wf.wfbattery.BatteryData.BatteryInfo;
import com.wf.wfbattery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class BatteryInfoTest {
    // game, music, video, web, call, standby
    static final int[] TIMES = {R.id.txtGameTime, R.id.txtMusicTime, R.id.txtVideoTime,
            R.id.txtWebTime, R.id.txtCallTime, R.id.txtStandByTime};

    static BatteryInfoActivity open(int level) {
        Intent reading = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 298)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
        // The reading is stored before the activity is built, so the texts asserted below can only
        // reflect this reading; a later call overwrites it.
        new BatteryInfo(reading).saveToSharedPreferences(
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        return Robolectric.buildActivity(BatteryInfoActivity.class).setup().get();
    }

    static String text(BatteryInfoActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Minutes shown by a main_time ("HHh MMm") or main_time2 ("MMm") text. */
    static int minutes(String shown) {
        // Each number found multiplies the running total by 60 before it is added, so "02h 15m"
        // gives 2*60+15 = 135 and "45m" gives 45.
        Matcher m = Pattern.compile("(\\d+)").matcher(shown);
        int total = 0;
        while (m.find()) {
            total = total * 60 + Integer.parseInt(m.group(1));
        }
        return total;
    }

    @Test
    public void showsTheSavedReadingAndTheTimeLeftPerUse() {
        BatteryInfoActivity a = open(64);

        assertEquals("64" + a.getString(R.string.percent), text(a, R.id.txtBatteryLevel));
        // 29.8 °C in the US locale
        assertEquals("85.64" + a.getString(R.string.fahrenheit), text(a, R.id.txtBatteryTemp));
        // The capacity comes from the power profile (1000 mAh on the host), the voltage from the reading.
        assertEquals(String.format(a.getString(R.string.voltage_format),
                "Li-ion", "1000" + a.getString(R.string.mah), "4.1V"), text(a, R.id.txtBatteryVolume));

        // Six different values show that each field has its own estimate rather than one figure
        // copied into all of them.
        int[] full = new int[TIMES.length];
        Set<Integer> distinct = new HashSet<>();
        for (int i = 0; i < TIMES.length; i++) {
            full[i] = minutes(text(a, TIMES[i]));
            distinct.add(full[i]);
            assertTrue(full[i] > 0);
        }
        assertEquals(TIMES.length, distinct.size());
        for (int i = 0; i < TIMES.length - 1; i++) {
            assertTrue("standby lasts longest", full[5] > full[i]);
        }

        // Saving a 20% reading and opening a fresh screen must give each use strictly less time
        // than the same use showed at 64%.
        BatteryInfoActivity low = open(20);
        for (int i = 0; i < TIMES.length; i++) {
            assertTrue(minutes(text(low, TIMES[i])) < full[i]);
        }

        // The back button has to finish the first screen, not the one opened at 20%.
        a.findViewById(R.id.btnBack).performClick();
        assertTrue(a.isFinishing());
    }
}
