/*
 * Drives MainActivity and OptimizationActivity end to end. Fake packages, running processes and
 * services are set up through the package manager and activity manager shadows, and battery
 * readings arrive as broadcasts. Frames are paused and idle() moves the clock in 100 ms steps, so
 * the splash delay, animations and background results land at known times. The tests cover the
 * battery texts, the running-app count after the splash, the overlay-permission gate on each card,
 * the install badge, notification taps that carry a direct-run extra, the remote-config flag
 * behind the earth rotation, and an optimization that stops third-party apps.
 */
package com.wf.wfbattery.Activity;

import static com.wf.wfbattery.Service.MonitorServiceTest.battery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.wf.wfbattery.BatteryData.BatteryInfo;
import com.wf.wfbattery.R;
import com.wf.wfbattery.Service.MonitorService;
import com.wf.wfbattery.Util.CommonUtil;
import com.wf.wfbattery.Util.NotificationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The main screen and the optimization screen, end to end. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Records every package stopped, not only the last one. */
    @Implements(ActivityManager.class)
    public static class KillRecorder extends ShadowActivityManager {
        /**
         * The list is static, so every shadow instance appends to it. setUp clears it before each
         * test.
         */
        static final List<String> killed = new ArrayList<>();

        @Implementation
        @Override
        protected void killBackgroundProcesses(String packageName) {
            // The call is recorded first, then the base shadow runs, so its own bookkeeping is
            // kept too.
            killed.add(packageName);
            super.killBackgroundProcesses(packageName);
        }
    }

    /**
     * The order matters: the optimization test expects the kills in exactly this order.
     */
    static final List<String> THIRD_PARTY = Arrays.asList("com.example.one", "com.example.two", "com.example.three");
    /**
     * "android" and the vendor package share this signature. Third-party packages get a different
     * one, which is what separates system apps from the counted ones.
     */
    static final Signature PLATFORM = new Signature("0a0b0c");

    Context context;
    ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        context = RuntimeEnvironment.getApplication();
        // The recorder list is static, so it would otherwise keep the previous test's kills.
        KillRecorder.killed.clear();
        // Background work runs at once, its results reach the screen as the clock moves on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Moves the clock on in steps: with paused frames, each step draws one frame. */
    static void idle(long ms) {
        // Math.min makes the last step partial: idle(250) steps 100, 100, then 50 ms.
        for (long t = 0; t < ms; t += 100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - t)));
    }

    /** Lets the splash end (1.4 s) and the scans after it. */
    static void afterSplash() {
        // 1500 ms covers the 1.4 s splash plus one more step for the scans that follow it.
        idle(1500);
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The app-op is left undecided, as on a device, so canDrawOverlays decides. */
    MainActivity launch(boolean overlay, Intent intent) {
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Whether overlays may be drawn is chosen per test; the undecided app-op leaves this flag
        // to decide.
        ShadowSettings.setCanDrawOverlays(overlay);
        if (intent == null)
            intent = new Intent(context, MainActivity.class);
        // The controller is kept in main so tests can later pause, resume or send a new intent to
        // the same activity.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return main.get();
    }

    void install(String pkg, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // A null signature leaves signatures null; the badge test installs its launcher apps this
        // way.
        info.signatures = signature == null ? null : new Signature[]{signature};
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Running: three third-party apps (the first with a service too), a system app, an ignored package and this app. */
    void runApps(List<String> thirdParty) {
        install("android", PLATFORM);
        install("com.vendor.system", PLATFORM);
        install("com.google.android.gms", new Signature("0d0e"));
        // The vendor app, the gms package and this app run alongside the third-party ones, and
        // none of these three may be counted.
        List<String> names = new ArrayList<>(Arrays.asList("com.vendor.system", "com.google.android.gms", context.getPackageName()));
        for (String pkg : thirdParty) {
            install(pkg, new Signature("0d0e"));
            names.add(pkg);
        }
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (String name : names)
            processes.add(new ActivityManager.RunningAppProcessInfo(name, 100 + processes.size(), new String[]{name}));
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ((ShadowActivityManager) shadowOf(am)).setProcesses(processes);
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        // Only the first third-party app gets a service. The expected count stays three, so an app
        // with both a process and a service is counted once.
        if (!thirdParty.isEmpty()) {
            services.add(new ActivityManager.RunningServiceInfo());
            services.get(0).service = new ComponentName(thirdParty.get(0), "Svc");
            services.get(0).pid = 200;
        }
        ((ShadowActivityManager) shadowOf(am)).setServices(services);
    }

    @Test
    public void showsTheBatteryFromMonitorServiceThenFromEachBroadcast() {
        // The service is created and a 34% reading is sent before the screen exists. The level
        // shown at launch therefore comes from what was recorded before the activity started.
        Robolectric.buildService(MonitorService.class).create();
        context.sendBroadcast(battery(34, 290, 0));
        idle(100);

        MainActivity a = launch(true, null);
        assertEquals("34" + context.getString(R.string.percent), text(a, R.id.txtBatteryLevel));

        Intent unplugged = battery(57, 312, 0);
        // An unplugged 57% reading switches the title to usage time, fills the time from
        // getRemainBatteryTime and picks main_icon_battery_3 for the level.
        a.sendBroadcast(unplugged);
        idle(100);
        List<String> time = CommonUtil.getRemainBatteryTime(new BatteryInfo(unplugged), context);
        assertEquals("57" + context.getString(R.string.percent), text(a, R.id.txtBatteryLevel));
        assertEquals(CommonUtil.getTemperatureChange(31.2f, context), text(a, R.id.txtBatteryTemp));
        assertEquals(context.getString(R.string.battery_usage_time), text(a, R.id.txtChargeTitle));
        assertEquals(context.getString(R.string.main_time, time.get(0), time.get(1)), text(a, R.id.txtTime));
        ImageView image = a.findViewById(R.id.imgBatteryAmount);
        assertEquals(R.drawable.main_icon_battery_3, shadowOf(image.getDrawable()).getCreatedFromResId());

        // The same level on AC switches the title to charging time and takes the time from
        // getRemainChargeTime instead.
        Intent ac = battery(57, 312, BatteryManager.BATTERY_PLUGGED_AC);
        a.sendBroadcast(ac);
        idle(100);
        time = CommonUtil.getRemainChargeTime(new BatteryInfo(ac));
        assertEquals(context.getString(R.string.charging_time), text(a, R.id.txtChargeTitle));
        assertEquals(context.getString(R.string.main_time, time.get(0), time.get(1)), text(a, R.id.txtTime));
    }

    @Test
    public void afterTheSplashShowsTheRunningThirdPartyAppsOrTheGoodNews() {
        runApps(THIRD_PARTY);
        MainActivity a = launch(true, null);
        // At 1300 ms the splash has not ended, so the count is still empty. By 1500 ms it shows 3,
        // the third-party apps alone.
        idle(1300);
        assertEquals("", text(a, R.id.txtBatteryCount));
        idle(200);
        assertEquals(context.getString(R.string.txt_optimization_desc, 3), text(a, R.id.txtBatteryCount));

        // Once an optimization of 3 apps is recorded, a new launch shows the main_blue_desc text
        // in place of a count.
        CommonUtil.setOptimizeInfo(context, 3);
        a = launch(true, null);
        idle(1500);
        assertEquals(context.getString(R.string.main_blue_desc), text(a, R.id.txtBatteryCount));
    }

    static final int[] CARDS = {R.id.layoutOptimization, R.id.layoutPowerSaveMode, R.id.layoutBatteryUsage,
            R.id.layoutCpu, R.id.layoutBatteryInfo};

    @Test
    public void withoutTheOverlayGrantACardAsksForItAndOpensNothing() {
        // Without the overlay grant, a dialog is already showing right after launch.
        MainActivity a = launch(false, null);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        for (int card : CARDS) {
            // Resetting makes getLatestAlertDialog return only the dialog this click opened.
            ShadowAlertDialog.reset();
            a.findViewById(card).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(context.getString(R.string.usage_state_permission), shadowOf(dialog).getMessage().toString());
            // Before OK is pressed, the card must open nothing.
            assertNull(shadowOf(a).getNextStartedActivity());
            // OK sends the user to the overlay permission settings.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(100);
            assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        }
        // However often OK was pressed, the grant brings the main screen back once.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void withTheOverlayGrantTheCardsOpenTheirScreens() {
        MainActivity a = launch(true, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The screens are listed in CARDS order: the usage card opens AppManagementActivity and
        // the cpu card opens SuperPowerSaveModeActivity.
        Class<?>[] screens = {OptimizationActivity.class, PowerSaveModeActivity.class, AppManagementActivity.class,
                SuperPowerSaveModeActivity.class, BatteryInfoActivity.class};
        for (int i = 0; i < CARDS.length; i++) {
            a.findViewById(CARDS[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * The rectangle is built from the on-screen position and size, so views in different parents
     * can be tested for overlap.
     */
    static Rect onScreen(View v) {
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        return new Rect(xy[0], xy[1], xy[0] + v.getWidth(), xy[1] + v.getHeight());
    }

    /** Installs that many user apps with a launcher screen; gives the main screen's badge. */
    View badgeAfterSplash(int apps, long lastCheck) {
        // Each package gets a launcher activity, so it resolves for ACTION_MAIN with
        // CATEGORY_LAUNCHER.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (int i = 0; i < apps; i++) {
            String pkg = "com.example.app" + i;
            install(pkg, null);
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = new ActivityInfo();
            resolve.activityInfo.packageName = pkg;
            resolve.activityInfo.name = pkg + ".Main";
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, resolve);
        }
        // lastCheck is stored under install_noti_check before launch; 0 means no earlier check.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("install_noti_check", lastCheck).commit();
        MainActivity a = launch(true, null);
        afterSplash();
        return a.badgeView;
    }

    @Test
    public void manyAppsShowTheBadgeOverTheUsageCardUntilAnUninstall() {
        // 70 launcher apps with no earlier check make the badge visible, and it must overlap the
        // usage card's icon.
        View badge = badgeAfterSplash(70, 0);
        assertEquals(View.VISIBLE, badge.getVisibility());
        Rect icon = onScreen(main.get().findViewById(R.id.imgBatteryUsage));
        Rect shown = onScreen(badge);
        assertTrue(icon + " " + shown, Rect.intersects(icon, shown));

        // A new intent with uninstall set hides the badge on the same screen.
        main.newIntent(new Intent(context, MainActivity.class).putExtra("uninstall", true));
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void fewAppsOrARecentCheckLeaveTheBadgeHidden() {
        // 69 apps keep the badge hidden, and so do 70 apps checked one hour ago, so both the count
        // and the time since the last check gate it.
        assertEquals(View.INVISIBLE, badgeAfterSplash(69, 0).getVisibility());
        assertEquals(View.INVISIBLE, badgeAfterSplash(70, System.currentTimeMillis() - 3600000L).getVisibility());
    }

    @Test
    public void directRunOpensTheScreenAndANotificationTapClearsTheNotifications() {
        // Two notifications are posted first, so the tap is seen to clear both of them.
        NotificationHelper.NotificationRed(context);
        NotificationHelper.NotificationPurple(context);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(nm).size());

        Intent tap = new Intent(context, MainActivity.class)
                .putExtra("notification", "purple")
                .putExtra(MainActivity.EXTRA_DIRECT_RUN, AppManagementActivity.class.getName());
        MainActivity a = launch(true, tap);
        // The direct-run extra names the screen to start, and the tap clears every notification.
        assertEquals(AppManagementActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void adAndRemoteConfigRunThroughTheirStandInsAndTheEarthTurnsByTheDefaults() {
        // The log is cleared so only this launch's RemoteConfig lines count.
        ShadowLog.clear();
        MainActivity a = launch(true, null);
        idle(1000);
        assertFalse(a.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("RemoteConfig").size() > 0);
        View earth = a.findViewById(R.id.earthView);
        // By default the earth_animation flag is on, and after one second the earth has turned.
        assertTrue(FirebaseRemoteConfig.getInstance().getBoolean("earth_animation"));
        assertTrue(earth.getRotation() > 0);

        // Each turn reads the flag again: turned off, the earth stops after this turn.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("earth_animation", false));
        // After 80 s the rotation rests at exactly 360 and stays there a further second, so no new
        // turn starts once the flag is off.
        idle(80000);
        assertEquals(360f, earth.getRotation(), 0f);
        idle(1000);
        assertEquals(360f, earth.getRotation(), 0f);
    }

    @Test
    @Config(shadows = KillRecorder.class)
    public void optimizationStopsTheThirdPartyAppsAndTheMainScreenTurnsBlue() {
        runApps(THIRD_PARTY);
        MainActivity a = launch(true, null);
        afterSplash();
        assertEquals(context.getString(R.string.txt_optimization_desc, 3), text(a, R.id.txtBatteryCount));
        a.findViewById(R.id.layoutOptimization).performClick();
        OptimizationActivity o = Robolectric.buildActivity(OptimizationActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // 2500 ms lets the optimization finish: the three third-party apps are stopped in list
        // order and the title reports 3.
        idle(2500);
        assertEquals(THIRD_PARTY, KillRecorder.killed);
        assertEquals(context.getString(R.string.optimization_result, 3),
                ((TextView) o.findViewById(R.id.txtTitle)).getText().toString());
        // The test expects an added time of 42 recorded for three stopped apps.
        assertEquals(42, CommonUtil.getKillAddTime(context));

        // Pausing and resuming makes the main screen re-read the optimization state and show the
        // blue text.
        main.pause().resume();
        idle(100);
        assertEquals(context.getString(R.string.main_blue_desc), text(a, R.id.txtBatteryCount));
    }

    @Test
    @Config(shadows = KillRecorder.class)
    public void optimizationWithNothingRunningSaysSoAndRecordsZero() {
        // With nothing running, no kill happens and the title says so.
        runApps(Collections.<String>emptyList());
        OptimizationActivity o = Robolectric.buildActivity(OptimizationActivity.class).setup().get();
        idle(2500);
        assertTrue(KillRecorder.killed.isEmpty());
        assertEquals(context.getString(R.string.optimization_none),
                ((TextView) o.findViewById(R.id.txtTitle)).getText().toString());
        assertFalse(CommonUtil.isOptimizeEnable(context));
        // The -1 default tells "never written" apart from the 0 that must have been stored.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getInt("optimizeCount", -1));
    }
}
