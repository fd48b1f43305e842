/*
 * Uninstalls a fixed list of packages one at a time. Each step advances mCurrentIndex, calls
 * WhaffAccessibilityService.uninstallWait and opens the system uninstall screen for the next
 * package. A local "auto.uninstall.end" broadcast, or mOnClick, triggers the following step. After
 * the last package, the screen brings itself back to the front.
 */
package com.wf.wfbattery.Activity;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.wf.wfbattery.R;
import com.wf.wfbattery.Service.WhaffAccessibilityService;

import java.util.ArrayList;
import java.util.List;

public class UninstallTestActivity extends BaseActivity {
    /**
     * Starts at -1 so the first uninstallRun moves to index 0.
     */
    int mCurrentIndex=-1;
    List<String>mList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test);

        mList = new ArrayList<>();
        mList.add("com.wf.savanaalarm");
        mList.add("com.tigeralarm");

        if (!checkAccessibilityPermissions()) {
            setAccessibilityPermissions();
        }

        IntentFilter filter=new IntentFilter();
        filter.addAction("auto.uninstall.end");
        // The receiver is registered here and unregistered in onDestroy, which ties it to this
        // activity's lifetime.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mUninstallReceiver,filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mUninstallReceiver);
    }

    public boolean checkAccessibilityPermissions() {
        AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> list = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);

        for (int i = 0; i < list.size(); i++) {
            AccessibilityServiceInfo info = list.get(i);
            if (info.getResolveInfo().serviceInfo.packageName.equals(getApplication().getPackageName()))
                return true;
        }

        return false;
    }

    public void setAccessibilityPermissions() {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        startActivity(intent);
    }

    BroadcastReceiver mUninstallReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            uninstallRun();
        }
    };

    public void mOnClick(View v)
    {
        uninstallRun();
    }

    public void uninstallRun()
    {
        mCurrentIndex++;
        // Once past the last index, CLEAR_TOP with SINGLE_TOP brings the existing instance
        // forward. The index keeps rising, so every later call ends here too.
        if(mCurrentIndex>mList.size()-1)
        {
            Intent intent = new Intent(this, UninstallTestActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return;
        }
        WhaffAccessibilityService.uninstallWait();
        Uri uri = Uri.parse("package:"+mList.get(mCurrentIndex));

        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
        // NO_HISTORY keeps the uninstall screen out of the back stack once it is left.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);
    }
}
