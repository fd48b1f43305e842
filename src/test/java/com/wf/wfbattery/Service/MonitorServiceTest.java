/*
 * Robolectric tests that drive MonitorService with system broadcasts and check what it saves,
 * forwards, schedules, starts and posts. setUp pauses frames, resets the static flags
 * MonitorService.isStart and MainActivity.isActive, and creates the service before any test sends
 * a broadcast. Static helpers build battery-changed intents, deliver broadcasts and run the main
 * looper, set remote-config defaults that switch each kind of alert on or off, install fake
 * packages with running services, and wait for notifications posted from background threads.
 * Assertions read the shadow notification and alarm managers, the default preferences and the
 * queues of started services and activities.
 */
package com.wf.wfbattery.Service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.wf.wfbattery.Activity.BatteryInfoActivity;
import com.wf.wfbattery.Activity.ChargingActivity;
import com.wf.wfbattery.Activity.MainActivity;
import com.wf.wfbattery.BatteryData.BatteryInfo;
import com.wf.wfbattery.R;
import com.wf.wfbattery.Receiver.AlarmReceiver;
import com.wf.wfbattery.Util.CommonUtil;
import com.wf.wfbattery.Util.NotificationHelper;
import com.wf.wfbattery.config.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the same manager that the static nm() returns, kept as a field so the tests can
     * read it briefly.
     */
    private final ShadowNotificationManager nm = nm();
    /**
     * The default preferences, where BatteryInfo(prefs) reads the saved battery values and where
     * the key "notiViewTime" is stamped when an alert is posted.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Static so that static helpers such as settle can check for notifications without a test
     * instance.
     */
    public static ShadowNotificationManager nm() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The scale is fixed at 100, so the level reads as a percentage, and the temperature is in
     * tenths of a degree as BatteryManager reports it: 312 becomes 31.2, as the status title check
     * below expects. The status follows plugged: 0 gives discharging and any other value gives
     * charging.
     */
    public static Intent battery(int level, int temperature, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4000)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged == 0
                        ? BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryManager.BATTERY_STATUS_CHARGING);
    }

    /**
     * After the broadcast, the main looper advances 100 ms so receivers run, and anything they
     * post within that time also runs before the caller asserts.
     */
    public static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The values become FirebaseRemoteConfig defaults. In these tests, temperature 1 leads to the
     * red alert and 2 to the app list, remain 1 to blue and 2 to green, and always 1 keeps the
     * status notification while 0 removes it.
     */
    public static void config(long temperature, long remain, long always, long adRate) {
        Map<String, Object> map = new HashMap<>();
        map.put(Config.NOTIFY_TEMPERATURE, temperature);
        map.put(Config.NOTIFY_BATTERY_REMAIN, remain);
        map.put(Config.NOTIFY_ALWAYS, always);
        map.put(Config.LOCK_FB_AD_RATE, adRate);
        FirebaseRemoteConfig.getInstance().setDefaults(map);
    }

    /** Lets an AsyncTask (real thread) finish: idles until a notification shows, 2 s at most. */
    public static void settle() throws InterruptedException {
        // Each round advances the looper 100 ms and then sleeps 100 ms of real time, so the worker
        // thread can post. It returns at the first notification, or silently after 20 rounds,
        // leaving the caller's assertions to decide.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (!nm().getAllNotifications().isEmpty()) {
                return;
            }
            Thread.sleep(100);
        }
    }

    /** The next started service of this class (BatteryApplication starts CheckBatteryDataService first). */
    public static Intent nextStarted(Class<?> cls) {
        // Started services of other classes are dropped from the queue, so each call consumes the
        // queue up to and including the match, and later calls see only later starts.
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    /**
     * Flags of 0 leave out ApplicationInfo.FLAG_SYSTEM.
     */
    public static void install(String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** n installed third-party apps: the last with a running process, the others with a running service. */
    private void runningApps(int n) {
        // The apps are n distinct packages: n - 1 with a running service (pids from 100) and
        // com.example.proc as a process with pid 99. For example, runningApps(10) gives nine
        // services plus one process, which is ten apps.
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        for (int i = 0; i < n - 1; i++) {
            install("com.example.app" + i, 0);
            ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
            service.service = new ComponentName("com.example.app" + i, "Svc");
            service.pid = 100 + i;
            services.add(service);
        }
        install("com.example.proc", 0);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(services);
        shadowOf(am).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("com.example.proc", 99, new String[]{"com.example.proc"})));
    }

    /**
     * The intent saved in the content PendingIntent shows which activity a tap opens and which
     * "notification" string extra it carries. The notification is returned for further checks on
     * its extras.
     */
    private Notification assertTap(int id, Class<?> screen, String extra) {
        Notification notification = nm.getNotification(id);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), tap.getComponent().getClassName());
        assertEquals(extra, tap.getStringExtra("notification"));
        return notification;
    }

    @Before
    public void setUp() {
        // With the choreographer paused, frames run only when the looper clock is moved on.
        ShadowChoreographer.setPaused(true);
        // These flags are static, so each test resets them, and one test's value does not carry
        // into the next.
        MonitorService.isStart = false;
        MainActivity.isActive = false;
        // Only onCreate runs here; the broadcasts each test sends are handled without a start
        // command.
        Robolectric.buildService(MonitorService.class).create();
    }

    /** Screen on for three minutes, the three-hour window open again. */
    private void screenOnLongEnough() {
        send(new Intent(Intent.ACTION_SCREEN_ON));
        // Moving ON_TIME back by NOTI_MAINTAIN_SCREEN_TIME makes the screen count as on for that
        // long without waiting. Removing notiViewTime clears the stamp that an earlier alert left.
        MonitorService.ON_TIME -= Config.NOTI_MAINTAIN_SCREEN_TIME;
        prefs.edit().remove("notiViewTime").commit();
    }

    @Test
    public void batteryBroadcastIsSavedAndUpdateServiceKeepsTheStatusNotification() {
        // always = 1, so the status notification is expected.
        config(1, 1, 1, 0);
        send(battery(57, 312, BatteryManager.BATTERY_PLUGGED_AC));
        // Reading the values back from the preferences shows that the broadcast's extras were
        // saved.
        BatteryInfo saved = new BatteryInfo(prefs);
        assertEquals(57, saved.getLevel());
        assertEquals(312, saved.getTemperature());
        assertEquals(4000, saved.getVoltage());
        assertEquals("Li-ion", saved.getTechnology());
        assertEquals(BatteryManager.BATTERY_PLUGGED_AC, saved.getPlugged());

        // The battery broadcast is forwarded to UpdateService with its extras, and the test then
        // runs that service by hand.
        Intent update = nextStarted(UpdateService.class);
        assertEquals(Intent.ACTION_BATTERY_CHANGED, update.getAction());
        assertEquals(57, new BatteryInfo(update).getLevel());
        Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
        Notification status = assertTap(NotificationHelper.NOTI_STATUS, BatteryInfoActivity.class, "always");
        // The title is the level, the percent string, two spaces and the temperature converted
        // from 312 tenths, which is 31.2.
        assertEquals("57" + app.getString(R.string.percent) + "  " + CommonUtil.getTemperatureChange(31.2f, app),
                status.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(status.extras.getString(Notification.EXTRA_TEXT).startsWith(app.getString(R.string.charging_time)));

        // A red alert is posted; opening BatteryInfoActivity from the status tap intent must
        // remove it.
        NotificationHelper.NotificationRed(app);
        Robolectric.buildActivity(BatteryInfoActivity.class, shadowOf(status.contentIntent).getSavedIntent()).setup();
        assertNull(nm.getNotification(NotificationHelper.NOTI_RED));

        // With always at 0, the same update removes the status notification.
        config(1, 1, 0, 0);
        Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 2);
        assertNull(nm.getNotification(NotificationHelper.NOTI_STATUS));

        // A location provider change is also forwarded to UpdateService, carrying its own action.
        send(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals(LocationManager.PROVIDERS_CHANGED_ACTION, nextStarted(UpdateService.class).getAction());
    }

    @Test
    public void hotBatteryPostsRedOrTheAppListUpToTheDailyLimitAndClearsThemWhenCool() throws Exception {
        // temperature = 1 selects the red alert.
        config(1, 1, 0, 0);
        screenOnLongEnough();
        long before = System.currentTimeMillis();
        send(battery(50, 340, 0));
        assertTap(NotificationHelper.NOTI_RED, MainActivity.class, "red");
        // Posting the alert stamps notiViewTime with the current time.
        assertTrue(prefs.getLong("notiViewTime", 0) >= before);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Intent clear = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.ACTION_NOTIFY_CLEAR, clear.getAction());
        assertEquals(NotificationHelper.NOTI_RED, clear.getIntExtra("notiId", 0));
        // The clear alarm is due about NOTI_AUTO_CLEARE_INTERVAL after the post; the 10 s
        // tolerance covers the time the send took.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - before - Config.NOTI_AUTO_CLEARE_INTERVAL) < 10000);
        NotificationHelper.ClearNotificationAll(app);
        send(battery(50, 345, 0)); // within the three-hour window
        // notiViewTime is still stamped, so a second hot broadcast posts nothing, even after the
        // first alert was cleared.
        assertNull(nm.getNotification(NotificationHelper.NOTI_RED));

        // temperature = 2 switches to the app list, and runningApps(2) makes its title count 2.
        config(2, 1, 0, 0);
        runningApps(2);
        // Up to Config.NOTI_LIMIT_COUNT, each round expects the list and then clears it with a
        // cooler broadcast; past the limit, nothing is posted. Either way, the assertNull that
        // ends each round holds.
        for (int i = 2; i <= 4; i++) { // the daily count reaches the limit at the third
            screenOnLongEnough();
            send(battery(50, 360, 0));
            settle(); // the scan runs in BatteryCountAsync
            if (i <= Config.NOTI_LIMIT_COUNT) {
                assertEquals(app.getString(R.string.noti_list_title, 2), assertTap(NotificationHelper.NOTI_APP_LIST_ID,
                        MainActivity.class, "list").extras.getString(Notification.EXTRA_TITLE));
                // 340 (34.0°) posted an alert above, while 339 (33.9°) clears it, so the threshold
                // lies between the two.
                send(battery(50, 339, 0));
            }
            assertNull(nm.getNotification(NotificationHelper.NOTI_APP_LIST_ID));
        }
    }

    @Test
    public void lowBatteryPostsBlueOrGreenAndClearsThemAbove20() {
        // remain = 1 selects the blue alert.
        config(0, 1, 0, 0);
        screenOnLongEnough();
        // Level 20 posts the alert and 21 clears it, so 20 itself still counts as low.
        send(battery(20, 300, 0));
        assertTap(NotificationHelper.NOTI_BLUE, MainActivity.class, "blue");
        send(battery(21, 300, 0));
        assertNull(nm.getNotification(NotificationHelper.NOTI_BLUE));

        // remain = 2 selects green, whose text carries the remaining time computed from the saved
        // battery values.
        config(0, 2, 0, 0);
        screenOnLongEnough();
        send(battery(15, 300, 0));
        List<String> t = CommonUtil.getRemainBatteryTime(new BatteryInfo(prefs), app);
        assertEquals(app.getString(R.string.noti_green_desc, app.getString(R.string.main_time, t.get(0), t.get(1))),
                assertTap(NotificationHelper.NOTI_GREEN, MainActivity.class, "green").extras.getString(Notification.EXTRA_TEXT));
        send(battery(80, 300, 0));
        assertNull(nm.getNotification(NotificationHelper.NOTI_GREEN));
    }

    @Test
    public void noAlertWhileTheScreenIsOnTooShortlyOrOffOrAScreenOfTheAppShows() {
        config(1, 1, 0, 0);
        // The sticky broadcast leaves a battery state that can be read at any time.
        app.sendStickyBroadcast(battery(10, 360, 0));
        // Screen on only just now: too short for an alert.
        send(new Intent(Intent.ACTION_SCREEN_ON));
        send(battery(10, 360, 0));
        // Screen off: no alert.
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        send(battery(10, 360, 0));
        // The screen has been on long enough, but BatteryInfoActivity is now resumed, which also
        // blocks the alert.
        screenOnLongEnough();
        Robolectric.buildActivity(BatteryInfoActivity.class).setup();
        send(battery(10, 360, 0));
        // None of the three cases posted anything.
        assertEquals(0, nm.getAllNotifications().size());
    }

    @Test
    public void screenOffWhilePluggedStartsTheChargingScreenOnceAndUnplugFinishesIt() {
        ChargingActivity screen = null;
        // The values are BatteryManager's plugged codes.
        for (int plugged : new int[]{1, 2, 4, 0}) { // AC, USB, wireless, none: twice each
            // The flag is reset each round, so each plug kind starts from the same state.
            MonitorService.isStart = false;
            app.sendStickyBroadcast(battery(50, 300, plugged));
            // Two screen-off broadcasts in a row must start at most one activity, which the second
            // queue read below checks.
            send(new Intent(Intent.ACTION_SCREEN_OFF));
            send(new Intent(Intent.ACTION_SCREEN_OFF));
            Intent start = shadowOf(app).getNextStartedActivity();
            if (plugged != 0) {
                assertEquals(ChargingActivity.class.getName(), start.getComponent().getClassName());
                assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
                // Only the first started screen is built, so that the unplug at the end has a live
                // activity to finish.
                if (screen == null) // started with the sticky battery broadcast present
                    screen = Robolectric.buildActivity(ChargingActivity.class, start).setup().get();
                start = shadowOf(app).getNextStartedActivity();
            }
            assertNull(start);
        }
        app.sendStickyBroadcast(battery(50, 300, 1));
        // While MainActivity is active, screen off starts nothing.
        MainActivity.isActive = true;
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(shadowOf(app).getNextStartedActivity());

        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // The power-disconnected broadcast finishes the charging screen that was built.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void checkBatteryDataServiceStartedByTheAppPostsTheListAboveTenAppsAndRearms() throws Exception {
        // The application start queued this intent; reusing it makes the rearm check below compare
        // like with like.
        Intent start = nextStarted(CheckBatteryDataService.class);
        // Ten apps stay below the list threshold.
        runningApps(10);
        long now = SystemClock.elapsedRealtime();
        Robolectric.buildService(CheckBatteryDataService.class, start).create().startCommand(0, 1);
        settle();
        assertNull(nm.getNotification(NotificationHelper.NOTI_APP_LIST_ID));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // The alarm is set during startCommand, before settle moves the clock on, so the time read
        // just before the start matches it exactly.
        assertEquals(now + CheckBatteryDataService.CHECK_DATA_INTERVAL, alarm.getTriggerAtMs());
        // filterEquals compares action, data, type, component and categories but not extras, so
        // the alarm restarts the same service.
        assertTrue(start.filterEquals(shadowOf(alarm.operation).getSavedIntent()));

        // Eleven apps cross the threshold, and the title shows the count.
        runningApps(11);
        Robolectric.buildService(CheckBatteryDataService.class, start).create().startCommand(0, 1);
        settle();
        assertEquals(app.getString(R.string.noti_list_title, 11), nm.getNotification(
                NotificationHelper.NOTI_APP_LIST_ID).extras.getString(Notification.EXTRA_TITLE));
    }
}
