/*
 * Covers LinkWebViewActivity's web view and link handling, UninstallTestActivity's walk through
 * packages, and the UserAccessService overlay together with UserAccessActivity. The link tests
 * call the screen's WebViewClient directly through the WhaffWebView shadow, standing in for the
 * page navigating. They read outcomes from started intents and from log lines under tag "khd".
 * Frames are paused before each test, so the overlay's repeating animation moves only when idle()
 * advances the looper.
 */
package com.wf.wfbattery.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.wf.wfbattery.Dialog.UserAccessActivity;
import com.wf.wfbattery.R;
import com.wf.wfbattery.Service.UserAccessService;
import com.wf.wfbattery.View.WhaffWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebAndToolsTest {
    static final String URL = "https://offers.example.com/c/1";

    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static LinkWebViewActivity openLink(String pkg) {
        // "url" is the page to load. The optional "package" is what market and intent links are
        // compared with; a null pkg leaves it out.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinkWebViewActivity.class)
                .putExtra("url", URL);
        if (pkg != null) {
            intent.putExtra("package", pkg);
        }
        return Robolectric.buildActivity(LinkWebViewActivity.class, intent).setup().get();
    }

    static WebViewClient client(Activity a) {
        // The client that the activity installed on its web view, taken from the shadow.
        return shadowOf((WhaffWebView) a.findViewById(R.id.webView)).getWebViewClient();
    }

    /** Lets the web view follow a link as the system would; the screen opens it and closes. */
    static void follow(Activity a, String link) {
        WhaffWebView web = a.findViewById(R.id.webView);
        // Calls the hook the web view would call on navigation, then checks that the screen
        // started VIEW for that exact link and closed.
        client(a).shouldOverrideUrlLoading(web, link);
        idle(100);
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(link), opened.getData());
        assertTrue(a.isFinishing());
    }

    static boolean logged(String msg) {
        // Matches whole messages only, under tag "khd".
        return ShadowLog.getLogsForTag("khd").stream().anyMatch(item -> item.msg.equals(msg));
    }

    @Test
    public void linkScreenLoadsTheUrlWithAProgressBar() {
        LinkWebViewActivity a = openLink(null);
        WhaffWebView web = a.findViewById(R.id.webView);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());

        View progress = a.findViewById(R.id.progressBar);
        client(a).onPageStarted(web, URL, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client(a).onPageFinished(web, URL);
        // Finishing hides the bar as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void marketLinkIsComparedWithThePackageAndOpened() {
        // The id in the market link matches the package, so success is logged; the extra ref
        // parameter does not prevent the match.
        follow(openLink("com.example.target"), "market://details?id=com.example.target&ref=x");
        assertTrue(logged("link success!") && !logged("link fail!"));

        // A different id logs failure, but follow() shows the link is still opened and the screen
        // still closes.
        follow(openLink("com.example.target"), "market://details?id=com.example.other");
        assertTrue(logged("link fail!"));
    }

    @Test
    public void intentLinkOpensItsTargetAndOnlyThenReportsSuccess() {
        String link = "intent://scan/#Intent;scheme=zxing;package=com.example.target;end";
        // Nothing can open it: no success, and the screen stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        LinkWebViewActivity a = openLink("com.example.target");
        client(a).shouldOverrideUrlLoading(a.findViewById(R.id.webView), link);
        idle(100);
        // Success is logged only after the start succeeds, and the screen stays open when it
        // fails.
        assertFalse(logged("link success!") || a.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        a = openLink("com.example.target");
        // Returning true marks the link as handled by the screen.
        assertTrue(client(a).shouldOverrideUrlLoading(a.findViewById(R.id.webView), link));
        idle(100);
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals("zxing://scan/", opened.getDataString());
        assertEquals("com.example.target", opened.getPackage());
        assertTrue(logged("link success!") && a.isFinishing());
    }

    @Test
    public void uninstallTestWalksThePackagesAndComesBack() {
        UninstallTestActivity a = Robolectric.buildActivity(UninstallTestActivity.class).setup().get();
        // No accessibility grant yet: its settings open first.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // The first child of the layout root is the control that starts the walk.
        ViewGroup screen = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(0).performClick();
        assertDelete(a, "com.wf.savanaalarm");

        // Each "auto.uninstall.end" broadcast moves on to the next package's delete request.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("auto.uninstall.end"));
        idle(100);
        assertDelete(a, "com.tigeralarm");

        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("auto.uninstall.end"));
        idle(100);
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(UninstallTestActivity.class.getName(), back.getComponent().getClassName());
        // After the last package, the screen restarts itself with CLEAR_TOP.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    static void assertDelete(Activity a, String pkg) {
        Intent delete = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + pkg, delete.getDataString());
    }

    @Test
    public void userAccessOverlayPulsesAndHidesOnTap() {
        Robolectric.buildService(UserAccessService.class).create().startCommand(0, 1);
        List<View> views = ((ShadowWindowManagerImpl) shadowOf((WindowManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
        // Starting the service adds exactly one window.
        assertEquals(1, views.size());
        View overlay = views.get(0);
        assertEquals("해제하시오", ((TextView) overlay.findViewById(R.id.txtTitle)).getText().toString());

        // It fades out and in again (and goes on doing so).
        float least = 1f;
        float again = 0f;
        // 35 steps of 100 ms cover 3.5 s. "again" tracks alpha only once it has dipped below 0.05,
        // so it captures the rise after the fade.
        for (int i = 0; i < 35; i++) {
            idle(100);
            least = Math.min(least, overlay.getAlpha());
            again = least < 0.05f ? Math.max(again, overlay.getAlpha()) : 0f;
        }
        assertTrue(least < 0.05f && again > 0.95f);

        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        // UserAccessActivity stays open after setup instead of finishing at once.
        assertFalse(Robolectric.buildActivity(UserAccessActivity.class).setup().get().isFinishing());
    }

    @Test
    public void anotherStartReplacesTheUserAccessOverlayAndStoppingRemovesIt() {
        ServiceController<UserAccessService> service = Robolectric.buildService(UserAccessService.class)
                .create().startCommand(0, 1);
        ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) shadowOf((WindowManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.WINDOW_SERVICE));
        View first = wm.getViews().get(0);
        // A second start removes the first overlay and adds a new one, leaving one window in
        // place.
        service.startCommand(0, 2);
        assertEquals(1, wm.getViews().size());
        assertNotSame(first, wm.getViews().get(0));
        service.destroy();
        // Destroying the service removes its overlay.
        assertTrue(wm.getViews().isEmpty());
    }
}
