/*
 * Tests the app usage list and the per-app detail screen through helpers shared with
 * AppManagementTest. install registers a fake package, use records minutes of use, settle advances
 * the looper until a condition holds, and nextStarted returns the next activity started. detail()
 * opens the detail screen with the same extras the list puts on its intent, so the list test and
 * the detail tests check both ends of that hand-off. Frames are paused, so views change only as
 * the tests move the clock.
 */
package com.wf.wfbattery.Activity;

import static com.wf.wfbattery.Activity.AppManagementTest.MIN;
import static com.wf.wfbattery.Activity.AppManagementTest.assertDeleteAsked;
import static com.wf.wfbattery.Activity.AppManagementTest.install;
import static com.wf.wfbattery.Activity.AppManagementTest.nextStarted;
import static com.wf.wfbattery.Activity.AppManagementTest.runServices;
import static com.wf.wfbattery.Activity.AppManagementTest.settle;
import static com.wf.wfbattery.Activity.AppManagementTest.text;
import static com.wf.wfbattery.Activity.AppManagementTest.use;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.github.mikephil.charting.components.XAxis;
import com.wf.wfbattery.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class BatteryUsageTest {
    Application app;

    @Before
    public void setUp() {
        // With frames paused, drawing and animation wait for the clock, which settle advances.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
    }

    /** The detail screen as AppManagementActivity opens it: 30 of 120 minutes, 3.456 of 10 MB. */
    BatteryUsageDetailActivity detail(String pkg) {
        // 30 of 120 minutes is a 25% share. The 3.456 of 10 MB is expected back as "3.46 MB", that
        // is, with two decimals.
        Intent intent = new Intent(app, BatteryUsageDetailActivity.class)
                .putExtra("totalTime", 120 * MIN).putExtra("useTime", 30 * MIN).putExtra("packageName", pkg)
                .putExtra("totalData", 10f).putExtra("useData", 3.456f).putExtra("uid", 10300);
        return Robolectric.buildActivity(BatteryUsageDetailActivity.class, intent).setup().get();
    }

    @Test
    public void detailShowsShareDataTimeHeatAndChartAndActsOnTheApp() {
        install("com.example.chat", "Chat", 10300, 0, false);
        final BatteryUsageDetailActivity a = detail("com.example.chat");
        // The chart becomes visible only once the screen has loaded its figures, so asserting
        // before this wait would read empty views.
        settle(() -> a.mRadarChart.getVisibility() == View.VISIBLE);

        assertEquals("Chat", text(a.getWindow().getDecorView(), R.id.name));
        // 30 * MIN / 120 * MIN = 0.25, shown with one decimal as 25.0%.
        assertEquals("Battery use 25.0%", a.mUsagePercent.getText().toString());
        assertEquals("3.46 MB", a.mTvDataUsage.getText().toString());
        assertEquals("0h 30m", a.mTvPowerUsageTime.getText().toString());
        // (75 + 34.56) / 4 + 34.56 / 2 = 44.7 lies in the 33-66 band.
        assertEquals(a.getString(R.string.mid), a.mTvHeatingFrequency.getText().toString());
        // There are five spokes, one for each label in radar_chart_item, and index 4 is the time
        // spoke.
        assertEquals(5, a.mRadarChart.getData().getDataSets().get(0).getEntryCount());
        // The time spoke: a 75% share plus 40 is capped to 86-100.
        assertTrue(a.mRadarChart.getData().getDataSets().get(0).getEntryForIndex(4).getY() >= 86);
        XAxis x = a.mRadarChart.getXAxis();
        String[] labels = a.getResources().getStringArray(R.array.radar_chart_item);
        // The x-axis formatter must map spoke indices 0 to 4 onto the label array in order.
        for (int i = 0; i < 5; i++) assertEquals(labels[i], x.getValueFormatter().getFormattedValue(i, x));

        // Delete asks to uninstall the shown package, and force stop starts an activity of that
        // same package.
        a.mDelete.performClick();
        assertDeleteAsked("com.example.chat");
        a.mForceStop.performClick();
        assertEquals("com.example.chat", nextStarted().getComponent().getPackageName());
    }

    @Test
    public void detailOpensNothingForAnAppWithoutALaunchIntent() {
        // The package was never installed, so it has no launch intent and force stop must start
        // nothing.
        detail("com.example.gone").mForceStop.performClick();
        assertNull(nextStarted());
    }

    BatteryUsageActivity list() {
        final BatteryUsageActivity a = Robolectric.buildActivity(BatteryUsageActivity.class).setup().get();
        // More than one child means the header and at least one row are laid out; the hidden
        // progress bar marks the end of loading.
        settle(() -> a.progressBar.getVisibility() == View.GONE && a.listView.getChildCount() > 1);
        return a;
    }

    @Test
    public void belowLollipopEachServiceCountsTheTimeSinceItStarted() {
        install("com.example.chat", "Chat", 10300, 0, false);
        install("com.example.maps", "Maps", 10301, 0, false);
        BatteryUsageActivity a = list();
        // The services run 90 and 30 minutes. getOldVersionStats lists them in that order, and
        // their sum, 90 + 30 = 120 minutes, becomes total_time.
        runServices(new String[]{"com.example.chat", "com.example.maps"}, 90 * MIN, 30 * MIN);
        a.getOldVersionStats();
        assertEquals(90 * MIN, a.usageList.get(0).useTime);
        assertEquals(30 * MIN, a.usageList.get(1).useTime);
        assertEquals(120 * MIN, a.total_time);
    }

    static View row(ListView list, int i) {
        // Header views come first among the children, so row i sits after them.
        return list.getChildAt(list.getHeaderViewsCount() + i);
    }

    @Test
    public void usageListShowsLaunchableAppsLeastUsedFirst() {
        install("com.example.chat", "Chat", 10300, 0, false);
        install("com.example.maps", "Maps", 10301, 0, false);
        install("com.example.notes", "Notes", 10302, 0, false);
        // The FLAG_SYSTEM app and the one installed with the last argument true are left out, so 3
        // of the 5 packages make rows.
        install("com.example.sys", "Sys", 10200, ApplicationInfo.FLAG_SYSTEM, false);
        install("com.example.home", "Home", 10201, 0, true);
        use("com.example.chat", 90 * MIN);
        use("com.example.maps", 30 * MIN);
        BatteryUsageActivity a = list();

        ListView list = a.listView;
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount());
        // The rows run least used first: Notes with no use, then Maps at 30/120 = 25%, then Chat
        // at 90/120 = 75%. Each name ends in ", 0.0".
        assertEquals("Notes, 0.0", text(row(list, 0), R.id.txtTitle));
        assertEquals("0.0%", text(row(list, 0), R.id.txtDescription));
        View maps = row(list, 1);
        assertEquals("Maps, 0.0", text(maps, R.id.txtTitle));
        assertEquals("25.0%", text(maps, R.id.txtDescription));
        // The progress bar carries the same whole-number share as the row text.
        assertEquals(25, ((ProgressBar) maps.findViewById(R.id.progressUsage)).getProgress());
        assertEquals("75.0%", text(row(list, 2), R.id.txtDescription));

        // The row's delete button asks to uninstall only that row's package.
        maps.findViewById(R.id.deleteBtn).performClick();
        assertDeleteAsked("com.example.maps");
        maps.performClick();
        // Tapping a row opens the detail screen with the package, its minutes, the 120-minute
        // total and its uid, which are the extras detail() mimics.
        Intent detail = nextStarted();
        assertEquals(BatteryUsageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("com.example.maps", detail.getStringExtra("packageName"));
        assertEquals(30 * MIN, detail.getLongExtra("useTime", 0));
        assertEquals(120 * MIN, detail.getLongExtra("totalTime", 0));
        assertEquals(10301, detail.getIntExtra("uid", 0));
    }

    @Test
    public void withoutUsageStatsEveryRowStillShowsItsShare() {
        // No use is recorded here, so the total is zero. Every row still formats a 0.0% share, and
        // the screen stays open instead of finishing.
        install("com.example.maps", "Maps", 10301, 0, false);
        install("com.example.notes", "Notes", 10302, 0, false);
        Activity a = list();
        ListView list = ((BatteryUsageActivity) a).listView;
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount());
        for (int i = 0; i < 2; i++) assertEquals("0.0%", text(row(list, i), R.id.txtDescription));
        assertFalse(a.isFinishing());
    }
}
