package com.wf.wfbattery.Activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wf.wfbattery.R;
import com.wf.wfbattery.Util.CommonUtil;
import com.wf.wfbattery.Util.EventUtil;
import com.wf.wfbattery.Util.IgnorUtil;
import com.wf.wfbattery.custom.MultiPulse;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Screen behind the optimization card. It stops the running third-party apps off the main thread
 * (those MainActivity.searchAppData counts, less IgnorUtil's no-show packages, each package once),
 * records how many with CommonUtil.setOptimizeInfo and then shows the count.
 */
public class OptimizationActivity extends BaseActivity {

    /**
     * The pulse shows at least this long, so a scan that ends at once is still seen.
     */
    static final long MIN_PULSE_TIME = 2500;

    RelativeLayout mPulseContainer;
    TextView txtTitle;
    Button btnBack;
    MultiPulse multiPulse;

    long mStartTime;
    Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_optimization);

        initUI();

        EventUtil.selectContent(getApplicationContext(), getClass().getSimpleName());

        multiPulse = new MultiPulse(mPulseContainer, this);
        txtTitle.setText(R.string.optimization_running);

        mStartTime = System.currentTimeMillis();
        new OptimizeAsync().execute();
    }

    private void initUI() {
        mPulseContainer = (RelativeLayout) findViewById(R.id.pulseContainer);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        btnBack = (Button) findViewById(R.id.btnBack);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    private void showResult(int count) {
        multiPulse.removeView();

        if (count == 0)
            txtTitle.setText(R.string.optimization_none);
        else
            txtTitle.setText(String.format(getResources().getString(R.string.optimization_result), count));
    }

    class OptimizeAsync extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            return killAppData();
        }

        @Override
        protected void onPostExecute(final Integer count) {
            super.onPostExecute(count);

            // Recorded at once, so the main screen counts the stop even when this screen is left
            // before the result shows.
            CommonUtil.setOptimizeInfo(getApplicationContext(), count);

            long delay = MIN_PULSE_TIME - (System.currentTimeMillis() - mStartTime);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showResult(count);
                }
            }, Math.max(0, delay));
        }
    }

    /**
     * Stops every running third-party package: running processes and services, not this app or
     * its companions, not signed like the platform, not on the ignore lists. Returns how many
     * packages were stopped.
     */
    public int killAppData() {
        ActivityManager manager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = getApplicationContext().getPackageManager();

        Set<String> ignore = new HashSet<>();
        ignore.add("com.whaff.whaffapp");
        ignore.add(getPackageName()); // 본인 앱
        ignore.add("com.whaff.whafflock");
        ignore.addAll(IgnorUtil.getMustIgnoreSysPkg());
        // Packages that must not be stopped.
        ignore.addAll(IgnorUtil.getIgnore_NoShow_Pkg());

        Set<String> killList = new LinkedHashSet<>();

        List<ActivityManager.RunningAppProcessInfo> procList = manager.getRunningAppProcesses();
        if (procList != null) {
            for (ActivityManager.RunningAppProcessInfo procInfo : procList) {
                // A process name that is not a package name, such as "pkg:sub", is skipped.
                if (procInfo.pid != 0)
                    addThirdParty(pm, procInfo.processName, ignore, killList);
            }
        }

        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
            if (serviceInfo.pid != 0)
                addThirdParty(pm, serviceInfo.service.getPackageName(), ignore, killList);
        }

        for (String packageName : killList)
            manager.killBackgroundProcesses(packageName);

        return killList.size();
    }

    private void addThirdParty(PackageManager pm, String packageName, Set<String> ignore, Set<String> killList) {
        if (ignore.contains(packageName) || killList.contains(packageName))
            return;

        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (!CommonUtil.isThisASystemPackage(pm, info))
                killList.add(packageName);
        } catch (Exception e) {

        }
    }

    /**
     * A ViewPropertyAnimatorListener that does nothing: users override only what they need.
     */
    public static class SimpleAnimationListener implements ViewPropertyAnimatorListener {
        @Override
        public void onAnimationStart(View view) {

        }

        @Override
        public void onAnimationEnd(View view) {

        }

        @Override
        public void onAnimationCancel(View view) {

        }
    }
}
