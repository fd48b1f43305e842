/*
 * Tests the charging lock screen as MonitorService opens it. launch() creates the service, posts a
 * sticky battery reading at 50% on AC, sends screen-off, and builds ChargingActivity from the
 * intent the service started. Battery broadcasts sent through MonitorServiceTest.send then drive
 * the level, temperature and remaining-time texts, and a time tick makes the screen re-read the
 * clock and the saved reading. config() sets values that, in these tests, decide whether a native
 * ad is requested. hourNow changes the default time zone, and restoreZone puts it back after each
 * test.
 */
package com.wf.wfbattery.Activity;

import static com.wf.wfbattery.Service.MonitorServiceTest.battery;
import static com.wf.wfbattery.Service.MonitorServiceTest.config;
import static com.wf.wfbattery.Service.MonitorServiceTest.send;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.wf.wfbattery.BatteryData.BatteryInfo;
import com.wf.wfbattery.Dialog.LockerChangeModeDialog;
import com.wf.wfbattery.R;
import com.wf.wfbattery.Service.MonitorService;
import com.wf.wfbattery.Util.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The screen starts as MonitorService starts it on screen-off, with the sticky battery broadcast present. */
@RunWith(RobolectricTestRunner.class)
public class ChargingActivityTest {

    /**
     * This holds the zone from before the test, so hourNow's changes do not leak into later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ChargingActivity a;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        // With all zeros, no native ad is requested unless a test sets otherwise.
        config(0, 0, 0, 0);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** A zone in which it is now this hour. */
    private static void hourNow(int hour) {
        // The offset is the wanted hour minus the current UTC hour. With UTC at 09 and a wanted
        // hour of 15 it is +6 h; a wanted hour of 0 gives -9 h. The minutes are unchanged.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone((hour - utcHour) * 3600000, "test"));
    }

    private void launch() {
        // Both flags are static, so they are cleared before each launch and earlier launches do
        // not affect how the service reacts to screen-off.
        MonitorService.isStart = false;
        MainActivity.isActive = false;
        Robolectric.buildService(MonitorService.class).create();
        // The broadcast is sticky, so a receiver registered later at activity setup still gets
        // this 50% AC reading.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery(50, 300, BatteryManager.BATTERY_PLUGGED_AC));
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // The screen-off handling must have started an activity; its exact intent is reused to
        // build the screen.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        a = Robolectric.buildActivity(ChargingActivity.class, start).setup().get();
        // One 100 ms step lets the work posted during setup run.
        idle(1);
    }

    private static void idle(int times) {
        for (int i = 0; i < times; i++) {
            // Each call moves the main looper clock by 100 ms, so idle(10) covers one second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void assertDischarge(int level) {
        // The expected text comes from the same CommonUtil estimate on the same reading. At level
        // 1 the single-argument string is used with t.get(1) only.
        send(battery(level, 300, 0));
        List<String> t = CommonUtil.getRemainBatteryTime(new BatteryInfo(battery(level, 300, 0)), a);
        assertEquals(level == 1 ? a.getString(R.string.lock_uncharging2, t.get(1))
                : a.getString(R.string.lock_uncharging, t.get(0), t.get(1)), text(R.id.txtRemainTime));
    }

    @Test
    public void showsClockDateLevelAndRemainingTimeRefreshedByBroadcastsAndEachMinute() {
        hourNow(15);
        launch();
        // The hour 15 appears as "03:", so the clock is in 12-hour form.
        assertTrue(text(R.id.txtTime).startsWith("03:"));
        assertEquals(new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault()).format(new Date()), text(R.id.txtDate));

        send(battery(80, 312, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals("80" + a.getString(R.string.percent), text(R.id.txtBatteryLevel));
        assertEquals(CommonUtil.getTemperatureChange(31.2f, a), text(R.id.txtTopBatteryTemp));
        // At 80% on AC only one value, "30", fills the charging string. At 10% on USB two values,
        // "03" and "36", fill the other one.
        assertEquals(a.getString(R.string.lock_charging2, "30"), text(R.id.txtRemainTime));
        send(battery(10, 300, BatteryManager.BATTERY_PLUGGED_USB));
        assertEquals(a.getString(R.string.lock_charging, "03", "36"), text(R.id.txtRemainTime));
        assertDischarge(50);
        assertDischarge(1);

        // The level saved here, 33%, differs from the last broadcast, so the assertion below shows
        // the tick re-reads shared preferences. Hour 0 then appears as "12:".
        hourNow(0);
        new BatteryInfo(battery(33, 300, 0)).saveToSharedPreferences(PreferenceManager.getDefaultSharedPreferences(a));
        send(new Intent(Intent.ACTION_TIME_TICK));
        assertTrue(text(R.id.txtTime).startsWith("12:"));
        assertEquals("33" + a.getString(R.string.percent), text(R.id.txtBatteryLevel));
    }

    @Test
    public void modeButtonOpensTheDialogBackStaysAndALongRightSwipeCloses() {
        launch();
        // The mode button opens LockerChangeModeDialog as an activity.
        a.findViewById(R.id.btnChargeMode).performClick();
        assertEquals(LockerChangeModeDialog.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Back must leave the lock screen open.
        a.onBackPressed();
        assertFalse(a.isFinishing());

        View decor = a.getWindow().getDecorView();
        // A drag of one fifth of the width must not close the screen, but half the width must, so
        // the threshold lies between the two.
        swipe(decor, decor.getWidth() / 5);
        assertFalse(a.isFinishing());
        swipe(decor, decor.getWidth() / 2);
        assertTrue(a.isFinishing());
    }

    /** A slow drag to the right by dx pixels, so only the distance can close the screen. */
    private static void swipe(View view, int dx) {
        // The events are spread over 3000 ms, so the speed stays at dx/3 pixels per second and
        // only the distance can trigger the close.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10 + dx / 2f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, 10 + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 10 + dx, y, 0));
        // The ten steps give any close animation a full second to run before isFinishing is read.
        idle(10);
    }

    @Test
    public void nativeAdIsRequestedByRateAndStaysHiddenOnNoFill() {
        // At a rate of 100 the ad object must exist, yet with no fill the ad view stays INVISIBLE.
        // At 0 no ad object is created.
        config(0, 0, 0, 100);
        launch();
        assertNotNull(a.facebookNativeAd);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.adView).getVisibility());
        config(0, 0, 0, 0);
        launch();
        assertNull(a.facebookNativeAd);
    }
}
