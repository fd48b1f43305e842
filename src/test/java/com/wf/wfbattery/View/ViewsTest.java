/*
 * Robolectric tests, with native graphics, of custom views and one device helper. The views tested
 * are BatteryProgress filling from the bottom, MultiPulse inserting itself into a container and
 * animating, AbsoluteScaleView scaling a 1080 × 1845 design to its laid-out size, and the
 * PermissionAccess overlay banner. Frames are paused in setUp, and the tests move time on with
 * idle, so animation states are sampled at known clock steps. The CPU model test checks
 * DeviceModelIdentifier against the host's /proc/cpuinfo.
 */
package com.wf.wfbattery.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wf.wfbattery.Cpu.DeviceModelIdentifier;
import com.wf.wfbattery.Cpu.DeviceModelIdentifier.CPUModel;
import com.wf.wfbattery.R;
import com.wf.wfbattery.Util.CommonUtil;
import com.wf.wfbattery.custom.BatteryProgress;
import com.wf.wfbattery.custom.MultiPulse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.BufferedReader;
import java.io.FileReader;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    Activity activity;

    @Before
    public void setUp() {
        // MultiPulse and the banners animate: frames run only as the clock is moved on.
        ShadowChoreographer.setPaused(true);
        // A plain Activity serves as context and window host for the views under test.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Moves the clock on in 100 ms steps: a paused choreographer runs one frame per step. */
    static void idle(long ms) {
        // Time moves in whole steps, rounded up: idle(150) runs two steps, which is 200 ms, and an
        // ms of 0 or less runs none.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void batteryProgressFillsFromTheBottom() {
        BatteryProgress progress = new BatteryProgress(activity);
        progress.init();
        activity.setContentView(progress, new ViewGroup.LayoutParams(100, 200));
        // A quarter of the 200 px height is 50 px from the bottom, so the fill edge sits at y 150.
        progress.setProgress(0.25f);
        idle(100);

        Bitmap shown = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        progress.draw(new Canvas(shown));
        int on = BitmapFactory.decodeResource(activity.getResources(), R.drawable.logo_a).getPixel(100, 100);
        // The expected colours come from a pixel of each logo drawable, so the test does not
        // depend on the exact colours.
        int off = BitmapFactory.decodeResource(activity.getResources(), R.drawable.logo_b).getPixel(100, 100);
        // A quarter full: logo_a below y 150, logo_b above.
        assertEquals(off, shown.getPixel(50, 145));
        assertEquals(on, shown.getPixel(50, 155));
    }

    @Test
    public void multiPulseJoinsItsContainerAndAnimates() {
        RelativeLayout container = new RelativeLayout(activity);
        container.addView(new View(activity));
        activity.setContentView(container);

        MultiPulse loading = new MultiPulse(container, activity);
        // The container ends up with its original child, the MultiPulse itself and seven more
        // views that it adds.
        assertEquals(1 + 1 + 7, container.getChildCount());
        // Without an index, the pulse goes in after the existing child; passing 0 puts it first.
        assertSame(loading, container.getChildAt(1));
        MultiPulse behind = new MultiPulse(container, activity, 0);
        assertSame(behind, container.getChildAt(0));

        float shownIcon = 0f;
        // Over 3 s (30 steps of 100 ms), the loop records the highest alpha reached by any view
        // from index 3 on.
        for (int i = 0; i < 30; i++) {
            idle(100);
            for (int c = 3; c < container.getChildCount(); c++) {
                shownIcon = Math.max(shownIcon, container.getChildAt(c).getAlpha());
            }
        }
        assertTrue("a loading icon fades in", shownIcon > 0.9f);
        assertTrue(loading.getIndeterminateDrawable().isRunning() && behind.getIndeterminateDrawable().isRunning());
    }

    /** Queues a view and a text on the 1080 x 1845 grid, lays the view out at w x h. */
    AbsoluteScaleView scaled(int w, int h) {
        AbsoluteScaleView view = new AbsoluteScaleView(activity);
        view.init();
        view.addSubView(new View(activity), 540, 400, new Point(100, 200));
        view.addTextView(0, Color.WHITE, R.string.app_name, 540, 100, 60, new Point(-1, 300));
        // The queued views are added only when the view is laid out.
        assertEquals(0, view.getChildCount());
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        // The scale is the smaller of w / 1080 and h / 1845.
        view.layout(0, 0, w, h);
        return view;
    }

    static void assertScaled(AbsoluteScaleView view, float scale) {
        assertEquals(2, view.getChildCount());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getChildAt(0).getLayoutParams();
        // At scale 0.5: width 270, top margin 100, text size 30 and text top margin 150. Values
        // are truncated to int.
        assertEquals((int) (540 * scale), lp.width);
        assertEquals((int) (200 * scale), lp.topMargin);
        TextView text = (TextView) view.getChildAt(1);
        assertEquals((int) (60 * scale), (int) text.getTextSize());
        assertEquals((int) (300 * scale), ((FrameLayout.LayoutParams) text.getLayoutParams()).topMargin);
    }

    @Test
    public void absoluteScaleViewScalesByTheSmallerRatio() {
        assertScaled(scaled(540, 1500), 0.5f);          // 540/1080 < 1500/1845
        assertScaled(scaled(1080, 738), 738 / 1845f);   // 738/1845 < 1080/1080
    }

    @Test
    public void absoluteScaleViewScalesTheDesignAgainAtEachNewSize() {
        AbsoluteScaleView view = scaled(540, 1500);
        view.layout(0, 0, 1080, 738);                   // e.g. rotated
        assertScaled(view, 738 / 1845f);
        // The scale follows the view's width and height (540 × 1500), not its right and bottom
        // coordinates.
        view.layout(200, 300, 200 + 540, 300 + 1500);   // at an offset: its own size counts
        assertScaled(view, 0.5f);
    }

    List<View> overlays() {
        // The banner is added through the window manager, so it appears here rather than as a
        // child of the activity.
        return ((ShadowWindowManagerImpl) shadowOf(activity.getWindowManager())).getViews();
    }

    @Test
    public void bannerSlidesInAndLeavesAfterSixSecondsOrATap() {
        PermissionAccess banner = new PermissionAccess(RuntimeEnvironment.getApplication());
        banner.init(R.string.usage_state_description);
        assertTrue(overlays().contains(banner));

        View text = banner.getChildAt(0);
        float top = 0f;
        // The lowest y seen in the first second is negative, so the text entered from above.
        for (int i = 0; i < 10; i++) {
            idle(100);
            top = Math.min(top, text.getY());
        }
        assertTrue("it comes from above", top < 0);
        assertEquals(View.VISIBLE, text.getVisibility());
        // It settles 30 dp below the top.
        assertEquals((int) CommonUtil.pixelFromDp(30), (int) text.getY());

        // Still present 5 s after init; gone by 6.5 s.
        idle(4000);
        assertTrue(overlays().contains(banner));
        idle(1500);
        assertFalse(overlays().contains(banner));

        PermissionAccess tapped = new PermissionAccess(RuntimeEnvironment.getApplication());
        tapped.init(R.string.usage_state_description);
        idle(1000);
        long now = SystemClock.uptimeMillis();
        // Tapping with a single ACTION_UP at (10, 10) after 1 s removes the banner within 700 ms.
        tapped.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(700);
        assertFalse(overlays().contains(tapped));
    }

    @Test
    public void cpuModelComesFromTheHardwareLine() throws Exception {
        // The path is fixed: compare with what this machine's /proc/cpuinfo holds.
        String hardware = null;
        try (BufferedReader in = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            // Only the first "Hardware" line counts, and its value is the text after the first
            // colon, trimmed.
            for (String line; hardware == null && (line = in.readLine()) != null; ) {
                String[] parts = line.split(":");
                if (line.startsWith("Hardware") && parts.length >= 2) {
                    hardware = parts[1].trim();
                }
            }
        }
        // With no Hardware line the expected model is CPU_MODEL_UNKNOWN; otherwise the prefix
        // chooses the model, and an unmatched prefix also gives CPU_MODEL_UNKNOWN.
        CPUModel expected = hardware == null ? CPUModel.CPU_MODEL_UNKNOWN
                : hardware.startsWith("Qualcomm") ? CPUModel.CPU_MODEL_QUALCOMM
                : hardware.startsWith("MT") ? CPUModel.CPU_MODEL_MTK
                : hardware.startsWith("Hisilicon") ? CPUModel.CPU_MODEL_HISILICON : CPUModel.CPU_MODEL_UNKNOWN;
        assertEquals(expected, DeviceModelIdentifier.getCpuModel());
    }
}
