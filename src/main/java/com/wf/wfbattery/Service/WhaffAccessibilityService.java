package com.wf.wfbattery.Service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Presses the buttons of the system screens the overlays open. In "waitting" mode it presses force
 * stop on the app details page, confirms the dialog and sends "force.kill.end". In "uninstallWait"
 * mode it confirms the uninstall dialog and sends "auto.uninstall.end". Each mode falls back to
 * idle once its broadcast is sent, so the next step has to set it again.
 */
public class WhaffAccessibilityService extends AccessibilityService {

    static final int MODE_IDLE = 0;
    static final int MODE_WAITTING = 1;
    static final int MODE_UNINSTALL_WAIT = 2;

    static int sMode = MODE_IDLE;
    /**
     * Set once force stop is pressed, so only the confirm dialog is looked for afterwards.
     */
    static boolean sForceStopClicked = false;

    static final String[] FORCE_STOP_IDS = {
            "com.android.settings:id/force_stop_button",
            "com.android.settings:id/right_button"};
    static final String[] FORCE_STOP_TEXTS = {"Force stop"};
    static final String[] OK_IDS = {"android:id/button1"};
    static final String[] OK_TEXTS = {"OK"};

    /**
     * A disabled force stop button is given this long to turn enabled (the page checks the
     * package's state after it opens). Still disabled then, the app is taken as already stopped.
     */
    static final int DISABLED_WAIT = 1500;

    Handler mHandler = new Handler();
    boolean mDisabledCheckPosted = false;

    Runnable mDisabledCheck = new Runnable() {
        @Override
        public void run() {
            mDisabledCheckPosted = false;
            if (sMode != MODE_WAITTING || sForceStopClicked)
                return;

            AccessibilityNodeInfo root = getRootInActiveWindow();
            AccessibilityNodeInfo button = root == null ? null : findForceStop(root);
            if (button != null && button.isEnabled()) {
                sForceStopClicked = click(button);
            } else {
                end("force.kill.end");
            }
        }
    };

    public static void waitting() {
        sMode = MODE_WAITTING;
        sForceStopClicked = false;
    }

    public static void uninstallWait() {
        sMode = MODE_UNINSTALL_WAIT;
        sForceStopClicked = false;
    }

    public static void idle() {
        sMode = MODE_IDLE;
        sForceStopClicked = false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (sMode == MODE_IDLE || event == null)
            return;

        // Events from this app's own windows (the overlays) are not the screens being driven.
        if (event.getPackageName() != null && getPackageName().equals(event.getPackageName().toString()))
            return;

        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null)
            root = event.getSource();
        if (root == null)
            return;

        if (sMode == MODE_WAITTING)
            processForceStop(root);
        else if (sMode == MODE_UNINSTALL_WAIT)
            processUninstall(root);
    }

    void processForceStop(AccessibilityNodeInfo root) {
        if (sForceStopClicked) {
            // Force stop was pressed: the confirm dialog is next.
            AccessibilityNodeInfo ok = findOk(root);
            if (ok != null && click(ok))
                end("force.kill.end");
            return;
        }

        AccessibilityNodeInfo button = findForceStop(root);
        if (button == null)
            return;

        if (button.isEnabled()) {
            sForceStopClicked = click(button);
        } else if (!mDisabledCheckPosted) {
            mDisabledCheckPosted = true;
            mHandler.postDelayed(mDisabledCheck, DISABLED_WAIT);
        }
    }

    void processUninstall(AccessibilityNodeInfo root) {
        AccessibilityNodeInfo ok = findOk(root);
        if (ok != null && click(ok))
            end("auto.uninstall.end");
    }

    /**
     * Goes back to idle, then tells the waiting overlay the step is over.
     */
    void end(String action) {
        idle();
        mHandler.removeCallbacks(mDisabledCheck);
        mDisabledCheckPosted = false;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    AccessibilityNodeInfo findForceStop(AccessibilityNodeInfo root) {
        return find(root, FORCE_STOP_IDS, FORCE_STOP_TEXTS);
    }

    AccessibilityNodeInfo findOk(AccessibilityNodeInfo root) {
        return find(root, OK_IDS, OK_TEXTS);
    }

    /**
     * The first node, depth first, whose view id is one of ids or whose whole text is one of texts
     * (any case). The tree is walked here because the framework's search by text also matches
     * parts of longer texts.
     */
    static AccessibilityNodeInfo find(AccessibilityNodeInfo node, String[] ids, String[] texts) {
        if (node == null)
            return null;

        String id = node.getViewIdResourceName();
        for (String viewId : ids)
            if (viewId.equals(id))
                return node;

        CharSequence text = node.getText();
        if (text != null)
            for (String t : texts)
                if (t.equalsIgnoreCase(text.toString()))
                    return node;

        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = find(node.getChild(i), ids, texts);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Clicks the node, or its nearest clickable parent when the node itself is a label.
     */
    static boolean click(AccessibilityNodeInfo node) {
        while (node != null && !node.isClickable())
            node = node.getParent();
        return node != null && node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    @Override
    public void onInterrupt() {
    }
}
