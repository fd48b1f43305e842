package com.wf.wfbattery.View;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;

import com.wf.wfbattery.Service.WhaffAccessibilityService;

/**
 * The uninstall twin of RealKillView: the same overlay and loop, but each step opens the system
 * uninstall dialog for the package and waits for "auto.uninstall.end" before the next one.
 */
public class UninstallView extends RealKillView {

    public UninstallView(Context context) {
        super(context);
    }

    public UninstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UninstallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String getEndAction() {
        return "auto.uninstall.end";
    }

    /**
     * Called by nextRun, which already returns once stop was pressed.
     */
    @Override
    public void processPerfectKill(String pkgName) {
        WhaffAccessibilityService.uninstallWait();
        Uri uri = Uri.parse("package:" + pkgName);

        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
        // NO_HISTORY keeps the uninstall dialog out of the back stack once it is left.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mContext.startActivity(intent);
    }
}
