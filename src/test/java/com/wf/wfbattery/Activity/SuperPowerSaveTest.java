/*
 * Exercises the super power save flow end to end: SuperPowerSaveModeActivity's app grid, built
 * from package and usage-stats data; the RealKillView overlay that opens each ticked app's details
 * page; WhaffAccessibilityService clicking force stop and OK there; the BatteryDb record of
 * stopped apps; and the AdActivity result screen. Setup installs three launchable apps with
 * different foreground times and pauses the choreographer so endless animations never keep the
 * looper busy. idle() advances the main looper in 10 ms steps. open() also sleeps real time,
 * because the grid's scans run as AsyncTasks off the main thread. System screens are faked as
 * AccessibilityNodeInfo trees built by node() and delivered by show().
 */
package com.wf.wfbattery.Activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.GridView;
import android.widget.TextView;

import com.wf.wfbattery.BatteryData.BatteryInfo;
import com.wf.wfbattery.R;
import com.wf.wfbattery.Service.WhaffAccessibilityService;
import com.wf.wfbattery.Util.CommonUtil;
import com.wf.wfbattery.View.PermissionAccess;
import com.wf.wfbattery.View.RealKillView;
import com.wf.wfbattery.config.Config;
import com.wf.wfbattery.database.BatteryDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Super power save: app grid, RealKillView force-stop loop, BatteryDb, WhaffAccessibilityService. */
@RunWith(RobolectricTestRunner.class)
public class SuperPowerSaveTest {

    /**
     * Usage times set in device() put these in grid order Beta, Alpha, Gamma.
     */
    static final String ALPHA = "com.example.alpha", BETA = "com.example.beta", GAMMA = "com.example.gamma";

    Context app = RuntimeEnvironment.getApplication();
    // The system screens the service drives: the details page with its force-stop button, the confirm dialog.
    AccessibilityNodeInfo forceStop = node("com.android.settings:id/force_stop_button", "Force stop");
    AccessibilityNodeInfo ok = node("android:id/button1", "OK");
    /**
     * The details page holds a plain "Storage" text node with no id, which node() leaves
     * unclickable, ahead of the force-stop button.
     */
    AccessibilityNodeInfo page = node(null, null, node(null, "Storage"), forceStop);
    /**
     * button2 (Cancel) comes before button1 (OK); the tests expect OK to be clicked.
     */
    AccessibilityNodeInfo dialog = node(null, null, node("android:id/button2", "Cancel"), ok);

    @Before
    public void device() {
        // RealKillView's earth and pulse animate forever.
        ShadowChoreographer.setPaused(true);
        // Lets the app add the RealKillView and PermissionAccess windows that overlays() looks
        // for.
        ShadowSettings.setCanDrawOverlays(true);
        // Beta is used most, Alpha less, Gamma was never opened.
        install(ALPHA, "Alpha", 100_000);
        install(BETA, "Beta", 500_000);
        install(GAMMA, "Gamma", 0);
        // Called before each test so the service starts in idle mode, not in the uninstallWait
        // mode that one test switches on.
        WhaffAccessibilityService.idle();
    }

    /**
     * Adds a package with a label, a launcher activity pkg.Main, and one usage-stats record
     * holding the given foreground time. Gamma's 0 ms leaves it unticked in the grid.
     */
    void install(String pkg, String label, long foregroundMs) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        // The record spans the hour that ends one minute before now.
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                        .setFirstTimeStamp(now - 3_600_000).setLastTimeStamp(now - 60_000)
                        .setTotalTimeInForeground(foregroundMs).build());
    }

    /** Enables this app's accessibility service as the system lists it, from its manifest entry. */
    void enableOwnService() {
        // Looks up this app's own accessibility service entry through its service intent,
        // including meta-data, and uses the first match.
        ResolveInfo declared = app.getPackageManager().queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA).get(0);
        // Calls AccessibilityServiceInfo's (ResolveInfo, Context) constructor by reflection, so
        // the info is filled from the declared configuration the way the system reads it.
        AccessibilityServiceInfo info = ReflectionHelpers.callConstructor(AccessibilityServiceInfo.class,
                ClassParameter.from(ResolveInfo.class, declared), ClassParameter.from(Context.class, app));
        assertTrue((info.feedbackType & AccessibilityServiceInfo.FEEDBACK_SPOKEN) != 0);
        // Registers the info as the only enabled service; without this, the accelerator button
        // sends the user to accessibility settings instead.
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
    }

    /** Moves the clock in frame-sized steps: one long jump would hold posted work until its end. */
    static void idle(long ms) {
        // Advances in steps of at most 10 ms, so idle(25) runs as 10, 10 and 5 ms.
        for (long t = 0; t < ms; t += 10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
    }

    /** Opens the screen with SettingModeDialog's brightness and waits for its two scans. */
    SuperPowerSaveModeActivity open() throws InterruptedException {
        SuperPowerSaveModeActivity a = Robolectric.buildActivity(SuperPowerSaveModeActivity.class,
                new Intent(app, SuperPowerSaveModeActivity.class).putExtra("brightness", 10)).setup().get();
        // Waits up to 50 rounds, each 100 ms of looper time plus 20 ms of real sleep, for the
        // progress container to hide. The sleep gives the scan threads time to finish, which
        // advancing the looper alone does not do.
        for (int i = 0; i < 50 && a.findViewById(R.id.progressContainer).getVisibility() == View.VISIBLE; i++) {
            idle(100);
            Thread.sleep(20);
        }
        // One more step so the posted scan results lay out the grid.
        idle(100);
        return a;
    }

    /** Taps a grid cell (-1: none), then gives the cells after select-all ("+" ticked) and the button. */
    static String tap(SuperPowerSaveModeActivity a, int position) {
        GridView grid = a.findViewById(R.id.gridView);
        // Child 0 is the select-all cell: tapping it ticks every app unless all are already
        // ticked, in which case it clears them all.
        if (position >= 0)
            grid.performItemClick(grid.getChildAt(position), position, position);
        idle(100);
        String s = "";
        // Starts at 1 to skip the select-all cell, so only app cells are listed.
        for (int i = 1; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            // A cell counts as ticked when its check view's background was created from
            // checkbox_on.
            boolean on = shadowOf(cell.findViewById(R.id.checkItem).getBackground()).getCreatedFromResId() == R.drawable.checkbox_on;
            s += ((TextView) cell.findViewById(R.id.txtTitle)).getText() + (on ? "+ " : "- ");
        }
        return s + ((TextView) a.findViewById(R.id.btnAccelerator)).getText();
    }

    List<View> overlays(Class<?> type) {
        List<View> found = new ArrayList<>();
        // Collects only the windows added through CommonUtil's window manager, filtered to the
        // asked class.
        for (View v : ((ShadowWindowManagerImpl) shadowOf(CommonUtil.getWindowManager(app))).getViews())
            if (type.isInstance(v))
                found.add(v);
        return found;
    }

    Intent nextStarted() {
        // Reads the application-level queue, since the overlay and the service start activities
        // from outside any activity, and pops the intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    void endStep() {
        // Sends the local broadcast that ends one app's step. After OK is clicked the next page
        // opens with no broadcast from the test, so the tests send it by hand only for the last
        // app, which has no faked screens.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("force.kill.end"));
    }

    void assertDetailsPageOf(String pkg) {
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + pkg, details.getDataString());
        // Opening an app's page also records it in BatteryDb's forced list.
        assertTrue(new BatteryDb(app).selectForcedList().contains(pkg));
    }

    /** Starts the run: the overlay lays out and opens the first page. */
    RealKillView startRun() throws InterruptedException {
        enableOwnService();
        open().findViewById(R.id.btnAccelerator).performClick();
        idle(100);
        assertEquals(1, overlays(RealKillView.class).size());
        // Beta, the most used, comes first.
        assertDetailsPageOf(BETA);
        return (RealKillView) overlays(RealKillView.class).get(0);
    }

    Intent assertResult(int killCount) {
        Intent result = nextStarted();
        // The run ends on AdActivity, with the number of apps processed and the brightness that
        // open() handed in.
        assertEquals(AdActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(killCount, result.getIntExtra("killCount", -1));
        assertEquals(10, result.getIntExtra("brightness", -100));
        idle(1000);
        // The overlay is removed within a second of the result starting.
        assertTrue(overlays(RealKillView.class).isEmpty());
        return result;
    }

    @Test
    public void aResumeWhileTheScansRunLeavesThemToBuildTheGrid() {
        List<Runnable> scans = new ArrayList<>();
        // Holding the AsyncTask runnables in a list keeps both scans pending across the pause and
        // resume; they run only afterward.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        SuperPowerSaveModeActivity a = Robolectric.buildActivity(SuperPowerSaveModeActivity.class,
                new Intent(app, SuperPowerSaveModeActivity.class)).setup().pause().resume().get();
        while (!scans.isEmpty()) scans.remove(0).run();
        idle(100);
        // Even after a resume in the middle of the scans, the grid is the same one a plain open
        // builds.
        assertEquals("Beta+ Alpha+ Gamma- Stop apps(2)", tap(a, -1));
    }

    @Test
    public void gridListsAppsMostUsedFirstAndCountsTheTicked() throws Exception {
        SuperPowerSaveModeActivity a = open();
        // Apps with foreground time start ticked; Gamma, never opened, does not.
        assertEquals("Beta+ Alpha+ Gamma- Stop apps(2)", tap(a, -1));
        assertEquals("Beta+ Alpha+ Gamma+ Stop apps(3)", tap(a, 0));
        assertEquals("Beta- Alpha- Gamma- Stop apps(0)", tap(a, 0));
        // Position 2 is the second app cell, Alpha, because cell 0 is select-all.
        assertEquals("Beta- Alpha+ Gamma- Stop apps(1)", tap(a, 2));
    }

    @Test
    public void withoutTheServiceTheButtonOpensAccessibilitySettingsWithTheBanner() throws Exception {
        SuperPowerSaveModeActivity a = open();
        a.findViewById(R.id.btnAccelerator).performClick();
        // With no enabled service, the button opens accessibility settings and shows the
        // PermissionAccess banner rather than starting the run.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        assertEquals(1, overlays(PermissionAccess.class).size());
        assertTrue(overlays(RealKillView.class).isEmpty());
    }

    @Test
    public void theLoopStopsEachTickedAppThenShowsTheResult() throws Exception {
        WhaffAccessibilityService service = Robolectric.setupService(WhaffAccessibilityService.class);
        startRun();
        // The service clicks force stop on the details page, then OK on the confirm dialog.
        show(service, page);
        show(service, dialog);
        assertTrue(clicked(forceStop) && clicked(ok));
        // After OK, nothing starts within 1800 ms; Alpha's page then opens within the next 300 ms.
        idle(1800);
        assertNull(nextStarted());
        idle(300);
        assertDetailsPageOf(ALPHA);
        endStep();
        // Gamma is unticked, so ending Alpha's step leads to the result within 2100 ms, with 2
        // apps counted.
        idle(2100);
        Intent result = assertResult(2);

        AdActivity ad = Robolectric.buildActivity(AdActivity.class, result).setup().get();
        // AdActivity writes the handed-in brightness 10 into system settings.
        assertEquals(10, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        // The title is the result_count format string filled with the count.
        assertEquals(String.format(app.getString(R.string.result_count), 2),
                ((TextView) ad.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void theStopButtonEndsEarlyWithTheCountSoFar() throws Exception {
        WhaffAccessibilityService service = Robolectric.setupService(WhaffAccessibilityService.class);
        // Stopping right after Beta's page opened counts that page, giving 1.
        startRun().findViewById(R.id.stopBtn).performClick();
        assertResult(1);
        show(service, page);
        // Once stopped, the service no longer clicks force stop, and a late end-of-step broadcast
        // starts nothing.
        assertFalse(clicked(forceStop));
        endStep();
        idle(2100);
        assertNull(nextStarted());
    }

    @Test
    public void recentlyStoppedAppsAreHiddenAndLengthenTheEstimate() throws Exception {
        // A 50/100 battery level feeds the remaining-time estimate.
        BatteryInfo battery = new BatteryInfo(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        List<String> before = CommonUtil.getRemainBatteryTime(battery, app);
        BatteryDb db = new BatteryDb(app);
        db.insert(ALPHA);
        db.insert(BETA);
        db.insert(GAMMA);
        // Gamma was stopped longer ago than the show period.
        db.getWritableDatabase().execSQL("UPDATE force_stop SET stop_time = stop_time - ? WHERE package_name = ?",
                new Object[]{Config.FORCE_STOP_APP_SHOW_PERIOD + 60_000, GAMMA});
        List<String> after = CommonUtil.getRemainBatteryTime(battery, app);
        // The estimate grows by 4 minutes for each app stopped within the period: Alpha and Beta
        // give 2 × 4 = 8, and expired Gamma adds nothing.
        assertEquals(2 * 4, minutes(after) - minutes(before));

        // Recently stopped Alpha and Beta are left out of the grid; Gamma shows but stays
        // unticked, so the count is 0.
        assertEquals("Gamma- Stop apps(0)", tap(open(), -1));
        // After the grid is built, Gamma's expired row is gone from force_stop, leaving two rows.
        assertEquals(2, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "force_stop"));
    }

    static int minutes(List<String> hoursMinutes) {
        // Converts an hours/minutes pair to minutes, for example ["1", "05"] gives 65.
        return Integer.parseInt(hoursMinutes.get(0)) * 60 + Integer.parseInt(hoursMinutes.get(1));
    }

    static AccessibilityNodeInfo node(String id, String text, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setViewIdResourceName(id);
        n.setText(text);
        n.setEnabled(true);
        // Only nodes with an id are clickable, so text-only nodes act as labels.
        n.setClickable(id != null);
        for (AccessibilityNodeInfo c : children)
            shadowOf(n).addChild(c);
        return n;
    }

    static void show(WhaffAccessibilityService service, AccessibilityNodeInfo root) {
        shadowOf(service).setRootInActiveWindow(root);
        // A window-state change from the settings package, sent after the root is set, which makes
        // the service inspect that tree.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.settings");
        service.onAccessibilityEvent(event);
        idle(100);
    }

    static boolean clicked(AccessibilityNodeInfo n) {
        // True when the shadow recorded ACTION_CLICK on this exact node.
        return shadowOf(n).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK);
    }

    @Test
    public void serviceConfirmsTheUninstallDialogWhenTold() {
        List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("auto.uninstall.end"));
        WhaffAccessibilityService service = Robolectric.setupService(WhaffAccessibilityService.class);
        // In this mode the service confirms the dialog with OK and then announces the end through
        // a local broadcast, sent exactly once.
        WhaffAccessibilityService.uninstallWait();
        show(service, dialog);
        assertTrue(clicked(ok));
        assertEquals(List.of("auto.uninstall.end"), broadcasts);
    }
}
