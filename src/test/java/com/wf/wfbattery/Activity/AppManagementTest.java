/*
 * Robolectric tests of the app-management screen. Each test seeds shadow system services first
 * (installed packages, usage stats, running services, accessibility state) and then starts the
 * activity. It then checks the unused-app grid, the usage list, the delete counter, the
 * usage-access dialog and the uninstall run through the overlay. settle polls the main looper with
 * short real sleeps, because loading finishes on background threads.
 */
package com.wf.wfbattery.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wf.wfbattery.BatteryData.BatteryData;
import com.wf.wfbattery.R;
import com.wf.wfbattery.Receiver.AlarmReceiver;
import com.wf.wfbattery.View.PermissionAccess;
import com.wf.wfbattery.View.UninstallView;
import com.wf.wfbattery.database.BatteryDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppManagementTest {
    /**
     * One minute in milliseconds.
     */
    static final long MIN = 60000L;
    Application app;

    @Before
    public void setUp() {
        // The uninstall overlay's earth and pulses animate forever: frames run only as time moves.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        // Usage access is granted by default so start() gets past the permission prompt; the
        // no-access test overrides this in each round.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** An installed app with a launcher entry (and a home entry when home). */
    static void install(String pkg, String label, int uid, int flags, boolean home) {
        // Builds a package with the given uid, flags and label, plus one activity whose MAIN
        // filter carries either LAUNCHER or HOME, so launcher and home queries resolve to it.
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.uid = uid;
        ai.flags = flags;
        ai.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        spm.installPackage(pi);
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        spm.addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(home ? Intent.CATEGORY_HOME : Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(cn, filter);
    }

    static void use(String pkg, long foregroundMs) {
        Application a = RuntimeEnvironment.getApplication();
        // Timestamps are fixed; only the foreground time differs between apps, and the shares in
        // the list come from it.
        shadowOf((UsageStatsManager) a.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(pkg).setFirstTimeStamp(1000).setLastTimeStamp(2000)
                        .setTotalTimeInForeground(foregroundMs).build());
    }

    /** Runs the main looper (and the AsyncTasks' real threads) until done holds. */
    static void settle(BooleanSupplier done) {
        // At most 100 rounds, each advancing the looper 100 ms and sleeping 20 ms of real time so
        // background threads can post their results. That is about 10 s simulated before the
        // assertion fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("never settled", done.getAsBoolean());
    }

    AppManagementActivity start() {
        final AppManagementActivity a = Robolectric.buildActivity(AppManagementActivity.class).setup().get();
        // The progress container going GONE marks the end of loading; the extra idle lets work
        // posted after that run.
        settle(() -> a.findViewById(R.id.progressContainer).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return a;
    }

    String deleteText(AppManagementActivity a) {
        return ((TextView) a.findViewById(R.id.btnDelete)).getText().toString();
    }

    /**
     * Expected delete-button text, e.g. n = 2 gives the un_use_app_delete string followed by "
     * (2)".
     */
    String count(int n) {
        return app.getString(R.string.un_use_app_delete) + " (" + n + ")";
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void unusedAppsFillTheGridUncheckedAndUsedAppsTheListByShare() {
        // Ten unused apps, plus a system app, a home app and the whaff package, none with usage.
        // The grid assertions below require the last three to stay out and the grid to hold eight
        // of the ten unused apps.
        for (int i = 0; i < 10; i++) install("com.example.unused" + i, "Unused " + i, 10100 + i, 0, false);
        install("com.example.sys", "Sys", 10200, ApplicationInfo.FLAG_SYSTEM, false);
        install("com.example.home", "Home", 10201, 0, true);
        install("com.whaff.whaffapp", "Listed", 10202, 0, false);
        install("com.example.chat", "Chat", 10300, 0, false);
        install("com.example.maps", "Maps", 10301, 0, false);
        use("com.example.chat", 90 * MIN);
        use("com.example.maps", 30 * MIN);
        AppManagementActivity a = start();

        GridView grid = a.mGridView;
        assertEquals(8, grid.getAdapter().getCount());
        for (int i = 0; i < 8; i++) {
            assertTrue(((BatteryData) grid.getAdapter().getItem(i)).packageName.startsWith("com.example.unused"));
        }
        // Both rows of four are laid out inside the ScrollView, not just the first.
        assertEquals(8, grid.getChildCount());
        assertEquals(count(0), deleteText(a));

        // Most used first, each with its share of the 120 minutes; then the unused rest.
        ViewGroup list = a.findViewById(R.id.usageContainer);
        assertEquals(5, list.getChildCount());
        View chat = list.getChildAt(0);
        assertEquals("Chat", text(chat, R.id.txtTitle));
        // 90 of 120 minutes gives 75.0% and progress 75; Maps' 30 of 120 gives 25.0%.
        assertEquals("75.0%", text(chat, R.id.txtDescription));
        assertEquals(75, ((ProgressBar) chat.findViewById(R.id.progressUsage)).getProgress());
        assertEquals("25.0%", text(list.getChildAt(1), R.id.txtDescription));

        // Grid and list picks add to one shared count. A second click on the same list row
        // unchecks it, 2 back to 1. The sticky btnDelete2 shows the same text.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(count(1), deleteText(a));
        list.getChildAt(1).performClick();
        assertEquals(count(2), deleteText(a));
        assertEquals(count(2), text(a.findViewById(R.id.stickyContainer), R.id.btnDelete2));
        list.getChildAt(1).performClick();
        assertEquals(count(1), deleteText(a));

        chat.findViewById(R.id.detailBtn).performClick();
        Intent detail = nextStarted();
        assertEquals(BatteryUsageDetailActivity.class.getName(), detail.getComponent().getClassName());
        // totalTime is the 90 + 30 minutes of both used apps; the data extras are 0 because no
        // network usage is seeded.
        assertEquals(120 * MIN, detail.getLongExtra("totalTime", 0));
        assertEquals(90 * MIN, detail.getLongExtra("useTime", 0));
        assertEquals("com.example.chat", detail.getStringExtra("packageName"));
        assertEquals(0f, detail.getFloatExtra("totalData", -1f), 0f);
        assertEquals(0f, detail.getFloatExtra("useData", -1f), 0f);
        assertEquals(10300, detail.getIntExtra("uid", 0));
    }

    @Test
    public void withNoCandidateTheNoDataViewShows() {
        // The only installed app has usage, so nothing qualifies for deletion.
        install("com.example.chat", "Chat", 10300, 0, false);
        use("com.example.chat", 5 * MIN);
        AppManagementActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.noDataContainer).getVisibility());
        assertEquals(count(0), deleteText(a));
    }

    @Test
    public void withoutUsageAccessCancelOrBackClosesTheScreen() {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Two rounds: the negative button first, then cancel as the back key. Each round resets
        // the mode to IGNORED, because the previous round ended by granting access.
        for (boolean back : new boolean[]{false, true}) {
            shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
            AppManagementActivity a = Robolectric.buildActivity(AppManagementActivity.class).setup().get();
            // The latest shown dialog is the usage-access prompt raised during setup().
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            if (back) dialog.cancel();
            else dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(a.isFinishing());
            // The watcher is stopped: a later grant relaunches nothing.
            shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            assertNull(nextStarted());
        }
    }

    /**
     * Views added to the window manager, newest last.
     */
    List<View> overlays() {
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void deleteUninstallsTheChosenAppsOneByOneThroughTheOverlay() {
        // Makes an enabled accessibility service appear whose ResolveInfo names this app's
        // package; the field is filled by reflection.
        AccessibilityServiceInfo service = new AccessibilityServiceInfo();
        service.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = app.getPackageName();
        ReflectionHelpers.setField(service, "mResolveInfo", resolve);
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(service));
        install("com.example.unused0", "Unused 0", 10100, 0, false);
        install("com.example.chat", "Chat", 10300, 0, false);
        use("com.example.chat", 5 * MIN);
        // Selects the single unused app in the grid and Chat in the list, two packages in all.
        AppManagementActivity a = start();
        a.mGridView.performItemClick(a.mGridView.getChildAt(0), 0, 0);
        ((ViewGroup) a.findViewById(R.id.usageContainer)).getChildAt(0).performClick();

        a.findViewById(R.id.btnDelete).performClick();
        // Delete first brings MainActivity forward with the uninstall extra. It also stores
        // install_noti_check and schedules the install-check alarm one day (86,400,000 ms) after
        // it, within 1 s.
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("uninstall", false));
        int forward = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Masking checks just these two flags and tolerates any others.
        assertEquals(forward, main.getFlags() & forward);
        long checked = PreferenceManager.getDefaultSharedPreferences(app).getLong("install_noti_check", 0);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(checked + 86400000L, alarm.getTriggerAtMs(), 1000);
        assertEquals(AlarmReceiver.ACTION_INSTALL_CHECK, shadowOf(alarm.operation).getSavedIntent().getAction());

        assertTrue(overlays().get(overlays().size() - 1) instanceof UninstallView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The grid pick is asked first, then the list pick once the end broadcast arrives; after
        // the second end, AdActivity opens with killCount 2.
        assertDeleteAsked("com.example.unused0");
        endStep();
        assertDeleteAsked("com.example.chat");
        endStep();
        Intent result = nextStarted();
        assertEquals(AdActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(2, result.getIntExtra("killCount", 0));
        // Removed apps are not force-stopped ones: the force-stop list stays empty.
        assertEquals(new ArrayList<String>(), new BatteryDb(app).selectForcedList());
    }

    /** What the accessibility service sends once a removal is confirmed; the next one comes 2 s later. */
    void endStep() {
        // Matches UninstallView's end action. The first idle delivers the local broadcast; the
        // 2000 ms idle then passes the gap before the next step.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("auto.uninstall.end"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    /** Running services of these apps, each started that long ago: the usage source below Lollipop. */
    static void runServices(String[] pkgs, long... agoMs) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (int i = 0; i < pkgs.length; i++) {
            ActivityManager.RunningServiceInfo s = new ActivityManager.RunningServiceInfo();
            s.service = new ComponentName(pkgs[i], pkgs[i] + ".Sync");
            // now minus activeSince equals agoMs, e.g. 90 minutes for the first package.
            s.activeSince = SystemClock.elapsedRealtime() - agoMs[i];
            list.add(s);
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    @Test
    public void belowLollipopEachServiceCountsTheTimeSinceItStarted() {
        install("com.example.chat", "Chat", 10300, 0, false);
        install("com.example.maps", "Maps", 10301, 0, false);
        AppManagementActivity a = start();
        // Services are set after start(), so only the direct getOldVersionStats call reads them:
        // 90 + 30 minutes give mTotalTime 120 minutes.
        runServices(new String[]{"com.example.chat", "com.example.maps"}, 90 * MIN, 30 * MIN);
        a.getOldVersionStats();
        assertEquals(90 * MIN, a.usageList.get(0).useTime);
        assertEquals(30 * MIN, a.usageList.get(1).useTime);
        assertEquals(120 * MIN, a.mTotalTime);
    }

    static Intent nextStarted() {
        // Pops the queue: each call takes one started intent and returns null once none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void assertDeleteAsked(String pkg) {
        Intent delete = nextStarted();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        // The same "package:" URI that UninstallView builds for ACTION_DELETE.
        assertEquals("package:" + pkg, delete.getDataString());
    }

    @Test
    public void deleteWithoutTheServiceOpensAccessibilitySettingsWithTheBanner() {
        // No accessibility service is enabled here, so delete opens accessibility settings and
        // adds the PermissionAccess banner instead of uninstalling.
        install("com.example.unused0", "Unused 0", 10100, 0, false);
        AppManagementActivity a = start();
        a.mGridView.performItemClick(a.mGridView.getChildAt(0), 0, 0);
        a.findViewById(R.id.btnDelete).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        assertTrue(overlays().get(overlays().size() - 1) instanceof PermissionAccess);
        // Nothing beyond the settings screen is started, so no uninstall dialog opens.
        assertNull(nextStarted());
    }
}
