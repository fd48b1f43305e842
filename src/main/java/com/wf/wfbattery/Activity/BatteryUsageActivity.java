/*
 * Lists apps ranked by how much of the total measured usage time each one accounts for. getStats
 * starts two AsyncTasks in parallel. One gathers launchable, non-system installed apps with their
 * network traffic from /proc/uid_stat. The other gathers per-package usage time, from running
 * services before API 21 and from UsageStatsManager from API 21 on. Each task's onPostExecute
 * calls dataComplete, which counts down from 2, so merging, sorting and binding the adapter happen
 * only after both tasks finish. Rows show each app's share of total_time, open a detail screen on
 * tap (or a toast before API 21), and offer an uninstall button.
 */
package com.wf.wfbattery.Activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wf.wfbattery.BatteryData.AppSimpleData;
import com.wf.wfbattery.BatteryData.BatteryData;
import com.wf.wfbattery.R;
import com.wf.wfbattery.Util.CommonUtil;
import com.wf.wfbattery.Util.EventUtil;
import com.wf.wfbattery.Util.IgnorUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class BatteryUsageActivity extends BaseActivity {
    ListView listView;
    Button btnBack;
    ProgressBar progressBar;
    FrameLayout mBadView;

    /**
     * Filled by the usage task with one entry per package that passes its filters. dataComplete
     * merges it into installApps.
     */
    List<AppSimpleData> usageList;

    /**
     * Counts the loaders still running, starting at 2 for the two tasks launched in getStats.
     * Whichever completion brings it to 0 performs the merge.
     */
    AtomicInteger dataCompleteChecker = new AtomicInteger(2);
    /**
     * Filled on the background thread by InstallAppAsync, extended with usage-only packages in
     * dataComplete, and then used directly as the adapter's backing list.
     */
    List<BatteryData> installApps;
    List<BatteryData> notUseList;
    List<BatteryData> useList;
    PackageManager mPackageManager;
    /**
     * Sum of the usage times, in milliseconds, that the usage task adds to usageList. It is the
     * denominator for every row's percentage and is passed to the detail screen.
     */
    long total_time = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_usage);


        mPackageManager = getPackageManager();
        usageList = new ArrayList<>();
        installApps = new ArrayList<>();
        notUseList = new ArrayList<>();
        useList = new ArrayList<>();

        initUI();
        // This must follow initUI, since getStats shows progressBar and dataComplete later sets
        // the adapter on listView.
        getStats();

        setListener();

        EventUtil.selectContent(getApplicationContext(), getClass().getSimpleName());
    }

    private void initUI() {
        listView = (ListView) findViewById(R.id.listView);
        btnBack = (Button)findViewById(R.id.btnBack);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        // Tints the indeterminate spinner opaque white.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN);

        ViewGroup vg = (ViewGroup) findViewById(R.id.layoutBackground);
        mBadView = new FrameLayout(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mBadView.setLayoutParams(params);
        mBadView.setBackgroundResource(R.drawable.main_bad_gradient);
        ViewCompat.setAlpha(mBadView, 0);
        // Index 0 places the overlay beneath the layout's other children.
        vg.addView(mBadView, 0);

        // Set Header View
        View headerView = new View(BatteryUsageActivity.this);
        // A blank 10dp header acts as top spacing above the first row.
        AbsListView.LayoutParams headerParam = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, (int)CommonUtil.pixelFromDp(10));
        headerView.setLayoutParams(headerParam);
        listView.addHeaderView(headerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (CommonUtil.isOptimizeEnable(this)) {
            CommonUtil.badShow(true, mBadView);
        } else {
            CommonUtil.badShow(false, mBadView);
        }
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void mOnClick(View v) {
        finish();
    }

    private void getStats() {
        // The spinner stays visible until dataComplete hides it after both loaders finish.
        progressBar.setVisibility(View.VISIBLE);
        new UseStateAsync().execute();
        new InstallAppAsync().execute();
    }

    public void dataComplete() {
        // decrementAndGet lets exactly one of the two completions see 0, so the merge runs once
        // and only after both lists are filled.
        if (dataCompleteChecker.decrementAndGet() == 0) {
            // For each usage entry, the matching installed app gets its useTime; that app keeps
            // its own MiB network value. A usage entry with no match becomes a new row named and
            // iconed through CommonUtil, carrying the usage entry's useNetwork. Installed apps
            // that have no usage entry keep their default useTime.
            for (AppSimpleData appUsageData : usageList) {
                boolean isAdded = false;
                for (BatteryData batteryData : installApps) {
                    String packageName = appUsageData.packageName;
                    if (packageName.equals(batteryData.packageName)) {
                        batteryData.useTime = appUsageData.useTime;
                        isAdded = true;
                        break;
                    }
                }
                if (!isAdded) {
                    BatteryData newUseData = new BatteryData();
                    newUseData.appName = CommonUtil.getPackageAppName(BatteryUsageActivity.this, appUsageData.packageName);
                    newUseData.icon = CommonUtil.getPackageIcon(BatteryUsageActivity.this, appUsageData.packageName);
                    newUseData.pid = 0;
                    newUseData.packageName = appUsageData.packageName;
                    newUseData.useTime = appUsageData.useTime;
                    newUseData.useNetwork = appUsageData.useNetwork;
                    installApps.add(newUseData);
                }
            }


            // The least-used app comes first, so 5000 ms sorts before 90000 ms. Two apps both at 0
            // ms fall back to network order, so 1.5 comes before 3.0.
            Collections.sort(installApps, new Comparator<BatteryData>() {
                @Override
                public int compare(BatteryData lhs, BatteryData rhs) {
                    // ascending by use time, ties broken by network usage
                    int result;
                    if (lhs.useTime < rhs.useTime) {
                        result = -1;
                    } else if (lhs.useTime == rhs.useTime) {
                        result = 0;
                    } else {
                        result = 1;
                    }
                    if (result == 0) {
                        return Float.compare(lhs.useNetwork, rhs.useNetwork);
                    }
                    return result;
                }
            });

            // A resource id of 0 is fine here because getView inflates its own row layout.
            BatteryUsageAdapter adpater = new BatteryUsageAdapter(BatteryUsageActivity.this, 0, installApps);
            listView.setAdapter(adpater);
            progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Builds installApps from the installed packages. It keeps an app only if it has a launcher
     * activity, is not flagged FLAG_SYSTEM, has no "android" anywhere in its package name, and is
     * not in the blocked set. The blocked set holds fixed names, this app's own package and every
     * home-screen app.
     */
    class InstallAppAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> launchables = mPackageManager.queryIntentActivities(intent, 0);

            Set<String> launchablePkgNames = new HashSet<>();
            for (ResolveInfo launchInfo : launchables) {
                launchablePkgNames.add(launchInfo.activityInfo.packageName);
            }
            List<ApplicationInfo> infoList = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);



            Intent localIntent = new Intent(Intent.ACTION_MAIN, null);
            localIntent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> infos = mPackageManager.queryIntentActivities(localIntent, 0);

            Set<String> blockedPkgNames = new HashSet<>();
            blockedPkgNames.add("com.whaff.whaffapp");
            blockedPkgNames.add("com.whaff.avoidwall");
            blockedPkgNames.add("com.wf.savanaalarm");
            blockedPkgNames.add("com.whaflash.whaflash");
            blockedPkgNames.add(getPackageName());

            for (ResolveInfo resolveInfo : infos) {
                blockedPkgNames.add(resolveInfo.activityInfo.packageName);
            }

            for (ApplicationInfo info : infoList) {
                final String packagename = info.packageName;

                // The checks run in order, and the first one that matches skips the package.
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
                if (packagename.contains("android")) continue;
                if (blockedPkgNames.contains(packagename)) continue;
                if (!launchablePkgNames.contains(packagename)) continue;

                BatteryData batteryData = new BatteryData();
                long stats = getTotalBytesManual(info.uid);
                // Bytes are converted to MiB by dividing by 2^20, so 3145728 bytes becomes 3.0.
                batteryData.useNetwork = (float)stats / 1048576;

                batteryData.uid = info.uid;
                batteryData.appName = info.loadLabel(mPackageManager).toString();
                batteryData.icon = info.loadIcon(mPackageManager);
                batteryData.pid = 0;
                batteryData.packageName = packagename;

                installApps.add(batteryData);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread, which lets dataComplete set the adapter and
            // hide the spinner directly.
            dataComplete();
        }
    }

    class UseStateAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Before API 21 usage is estimated from running services; from API 21 on it comes from
            // UsageStatsManager.
            if (Build.VERSION.SDK_INT < 21) {
                getOldVersionStats();
            } else {
                getNewVersionStats();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dataComplete();
        }
    }



    /**
     * Returns the sum of the first lines of tcp_rcv and tcp_snd for the uid, so 1000 and 2000 give
     * 3000. It returns 0 when /proc/uid_stat cannot be listed or has no entry for the uid. Both
     * readers are opened before either line is read, so if either open throws an IOException, both
     * counts stay "0".
     */
    private Long getTotalBytesManual(int uid) {
        File uidStat = new File("/proc/uid_stat/");
        String[] uids = uidStat.list();
        if (uids == null) {
            return 0L;
        }
        List<String> uidList = Arrays.asList(uids);

        if (!uidList.contains(String.valueOf(uid))) {
            return 0L;
        }

        File uidFileDir = new File("/proc/uid_stat/" + String.valueOf(uid));
        File uidActualFileReceived = new File(uidFileDir, "tcp_rcv");
        File uidActualFileSent = new File(uidFileDir, "tcp_snd");


        String textReceived = "0";
        String textSent = "0";

        try (BufferedReader brReceived = new BufferedReader(new FileReader(uidActualFileReceived));
             BufferedReader brSent = new BufferedReader(new FileReader(uidActualFileSent))) {
            String receivedLine;
            String sentLine;

            if ((receivedLine = brReceived.readLine()) != null) {
                textReceived = receivedLine;
            }

            if ((sentLine = brSent.readLine()) != null) {
                textSent = sentLine;
            }
        } catch (IOException e) {
        }

        return Long.valueOf(textReceived) + Long.valueOf(textSent);
    }


    /**
     * Treats each running service as usage. The time is measured from the service's activeSince to
     * now on the elapsedRealtime clock. A package must have a true CommonUtil.checkSystemApp
     * result, must not pass isThisASystemPackage, and must not be in either IgnorUtil set. Network
     * use here is the raw Rx+Tx byte count from TrafficStats, not MiB.
     */
    public void getOldVersionStats() {
        List<ActivityManager.RunningServiceInfo> serviceList =
                ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);

        long current_time = Calendar.getInstance().getTimeInMillis();

        Calendar c = Calendar.getInstance();
        PackageManager pm = BatteryUsageActivity.this.getApplicationContext().getPackageManager();

        Set<String> tempInfo = new HashSet<>();
        tempInfo.add("com.whaff.whaffapp");
        tempInfo.add("com.wf.wfbattery");
        tempInfo.add("com.whaff.whafflock");

        Set<String> mSysPkgIgnor = IgnorUtil.getMustIgnoreSysPkg();
        Set<String> mHomePkgIgnor = IgnorUtil.getIgnore_NoShow_Pkg();

        for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
            final String packagename = serviceInfo.service.getPackageName();
            try {
                boolean hasLauncher = CommonUtil.checkSystemApp(pm, packagename);
                boolean isSystemApp = CommonUtil.isThisASystemPackage(pm, pm.getPackageInfo(packagename, PackageManager.GET_SIGNATURES));

                if (hasLauncher && !isSystemApp && !mSysPkgIgnor.contains(packagename) && !mHomePkgIgnor.contains(packagename)) {
                    // tempInfo starts with fixed exclusions and also receives each accepted
                    // package. A package with several running services is therefore counted only
                    // once, for the first service seen.
                    if (tempInfo.contains(packagename)) continue;

                    c.setTimeInMillis(current_time - serviceInfo.activeSince);
                    long useTime = SystemClock.elapsedRealtime() - serviceInfo.activeSince;
                    total_time += useTime;
                    tempInfo.add(packagename);
                    AppSimpleData appSimpleData = new AppSimpleData();
                    appSimpleData.useTime = useTime;
                    appSimpleData.packageName = packagename;

                    appSimpleData.useNetwork = TrafficStats.getUidRxBytes(serviceInfo.uid) + TrafficStats.getUidTxBytes(serviceInfo.uid);

                    usageList.add(appSimpleData);
                }
            } catch (Exception e) {
                // Any exception, such as getPackageInfo failing for the package, skips only that
                // service.
                continue;
            }
        }
    }

    private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
    private static final String APP_PKG_NAME_22 = "pkg";
    private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
    private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
    private static final String SCHEME = "package";


    /**
     * 调用系统InstalledAppDetails界面显示已安装应用程序的详细信息。
     * 对于Android 2.3（Api Level 9）以上，使用SDK提供的接口；
     * 2.3以下，使用非公开的接口（查看InstalledAppDetails源码）。
     *
     * @param context        上下文
     * @param packageName    应用程序的包名
     */
    public static void showInstalledAppDetails(Context context, String packageName) {
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= 9) { // 2.3（ApiLevel 9）以上，使用SDK提供的接口
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // NEW_TASK is needed because the caller may pass a Context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromParts(SCHEME, packageName, null);
            intent.setData(uri);
        } else { // 2.3以下，使用非公开的接口（查看InstalledAppDetails源码）
            // 2.2和2.1中，InstalledAppDetails使用的APP_PKG_NAME不同。
            final String appPkgName = (apiLevel == 8 ? APP_PKG_NAME_22 : APP_PKG_NAME_21);
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
            intent.putExtra(appPkgName, packageName);
        }
        context.startActivity(intent);
    }

    @SuppressLint("NewApi")
    private void getNewVersionStats() {

        Map<String, UsageStats> map = null;
        try {
            UsageStatsManager manager = (UsageStatsManager) getApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE);
            map = manager.queryAndAggregateUsageStats(0, System.currentTimeMillis());
        } catch (Exception expcetion) {

        }

        if (map == null) {
            return;
        }

        PackageManager pm = getApplicationContext().getPackageManager();

        Set<String> tempInfo = new HashSet<>();
        tempInfo.add("com.whaff.whaffapp");
        tempInfo.add("com.wf.wfbattery");
        tempInfo.add("com.whaff.whafflock");
        Set<String> mSysPkgIgnor = IgnorUtil.getMustIgnoreSysPkg();
        Set<String> mHomePkgIgnor = IgnorUtil.getIgnore_NoShow_Pkg();


        for (String key : map.keySet()) {
            UsageStats usageStats = map.get(key);
            long useTime = usageStats.getTotalTimeInForeground();
            try {
                boolean hasLauncher = CommonUtil.checkSystemApp(pm, key);
                boolean isSystemApp = CommonUtil.isThisASystemPackage(pm, pm.getPackageInfo(key, PackageManager.GET_SIGNATURES));

                if (hasLauncher && !isSystemApp && !mSysPkgIgnor.contains(key) && !mHomePkgIgnor.contains(key)) {
                    // Map keys are unique, so tempInfo here only excludes the fixed packages and
                    // does not need to catch duplicates.
                    if (tempInfo.contains(key)) continue;
                    if (useTime > 0) {
                        total_time += usageStats.getTotalTimeInForeground();
                        AppSimpleData appSimpleData = new AppSimpleData();
                        appSimpleData.useTime = usageStats.getTotalTimeInForeground();
                        appSimpleData.packageName = key;

                        usageList.add(appSimpleData);
                    }
                }
            } catch (Exception e) {
                continue;
            }
        }
    }

    /**
     * Binds BatteryData rows, reusing recycled row views through a ViewHolder stored in the view's
     * tag.
     */
    class BatteryUsageAdapter extends ArrayAdapter<BatteryData> {
        LayoutInflater mLayoutInflater;

        public BatteryUsageAdapter(Context context, int resource, List<BatteryData> objects) {
            super(context, resource, objects);

            mLayoutInflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            final BatteryData data = getItem(position);
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.battery_usage_item, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.root = (ViewGroup) convertView.findViewById(R.id.root);
                viewHolder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
                viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
                viewHolder.txtDescription = (TextView) convertView.findViewById(R.id.txtDescription);
                viewHolder.btnStop = (TextView) convertView.findViewById(R.id.deleteBtn);
                viewHolder.progressUsage = (ProgressBar) convertView.findViewById(R.id.progressUsage);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The title shows the name followed by the raw useNetwork float, for example "Maps,
            // 3.0".
            viewHolder.txtTitle.setText(data.appName + ", " +  data.useNetwork);
            viewHolder.imgIcon.setImageDrawable(data.icon);

            // Share of total_time as a percentage: 30000 ms of 120000 ms gives 25.0. The progress
            // bar rounds up to a whole number, and the label rounds up to two decimals, so 12.3412
            // shows as 12.35. A total_time of 0 gives a share of 0.
            double time = total_time == 0 ? 0 : (double) data.useTime / total_time * 100;
            viewHolder.progressUsage.setProgress((int) Math.ceil(time));
            viewHolder.txtDescription.setText(Math.ceil(time * 100) / 100 + getResources().getString(R.string.percent));

            // Listeners are set again on every bind so that a recycled row acts on the item it
            // currently shows.
            viewHolder.btnStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DELETE with a package: URI asks the system to uninstall that app.
                    Uri packageURI = Uri.parse("package:" + data.packageName);
                    Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
                    startActivity(intent);
                }
            });

            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Below API 21 the row shows the old_version_desc toast instead of opening the
                    // detail screen.
                    if ( Build.VERSION.SDK_INT < 21) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.old_version_desc), Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(BatteryUsageActivity.this, BatteryUsageDetailActivity.class);
                        intent.putExtra("packageName", data.packageName);
                        intent.putExtra("useTime", data.useTime);
                        // Rows created during the merge in dataComplete are never assigned a uid,
                        // so they send the field's default.
                        intent.putExtra("uid", data.uid);
                        intent.putExtra("totalTime", total_time);
                        startActivity(intent);
                    }
                }
            });

            return convertView;
        }

        /**
         * Caches the row's child views so findViewById runs only when a row is first inflated.
         */
        class ViewHolder {
            public ImageView imgIcon;
            public TextView txtTitle;
            public TextView txtDescription;
            public TextView btnStop; // 삭제버튼
            public ViewGroup root;
            public ProgressBar progressUsage;
        }
    }
}
