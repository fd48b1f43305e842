/*
 * Shows a grid of launchable user apps ordered by usage time and lets the user choose which ones
 * to stop, then hands the chosen list to a kill animation view. Each resume with no load pending
 * checks usage-access permission and starts two background tasks: one gathers per-package usage
 * times, the other lists launcher apps minus exclusions and the database's forced list. The shared
 * counter lets dataComplete run once, after both tasks finish, to merge the two lists, sort,
 * pre-uncheck unused apps and build the grid. Selection is kept as unchecked indexes into
 * mAppInfos, so that list's order must stay fixed once the grid exists.
 */
package com.wf.wfbattery.Activity;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wf.wfbattery.Adapter.SuperPowerSaveAdapter;
import com.wf.wfbattery.BatteryData.AppSimpleData;
import com.wf.wfbattery.BatteryData.BatteryData;
import com.wf.wfbattery.R;
import com.wf.wfbattery.Util.CommonUtil;
import com.wf.wfbattery.Util.EventUtil;
import com.wf.wfbattery.Util.IgnorUtil;
import com.wf.wfbattery.View.PermissionAccess;
import com.wf.wfbattery.View.RealKillView;
import com.wf.wfbattery.database.BatteryDb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

//슈퍼파워 세이브 모드
public class SuperPowerSaveModeActivity extends BaseActivity {
    /**
     * Set in onCreate and cleared in onDestroy, so the static RunKill can act on the live screen
     * without an instance and returns quietly when there is none.
     */
    public static SuperPowerSaveModeActivity superPowerSaveModeActivity;
    /**
     * Count of background jobs still running. DataAsync and InstallAppAsync each decrement it once
     * in dataComplete, and the list is built only when it reaches 0. onResume sets it to 2 as it
     * starts both, and starts nothing while it is above 0.
     */
    AtomicInteger dataCount = new AtomicInteger(0);
    /**
     * Must equal the number of tasks that call dataComplete: with a higher value the grid never
     * appears, and with a lower value it is built before all data arrives.
     */
    static final int JOB_SIZE = 2;

    SuperPowerSaveAdapter adapter;
    /**
     * Indexes are positions in mAppInfos, not grid positions: grid cell 0 is the select-all cell,
     * so grid position p maps to index p-1.
     */
    List<Integer> mNoChecked;                   //체크 안된 객체 목록

    RelativeLayout mProgressContainer;
    GridView gridView;
    Button btnBack;
    TextView btnAccelerator;


    //목록
    List<AppSimpleData> mRunProcessList;        //현재 동작하는 프로세스 목록
    List<BatteryData> mAppInfos;                //현재 사용자가 설치한 앱 목록
    List<BatteryData> mRunAppList;              //사용자가 정한 동작하는 애플리케이션 목록

    /**
     * -100 marks that no brightness came with the intent. The value goes unchanged to
     * RealKillView.init and is re-sent when the screen restarts after permission is granted.
     */
    int intBrightness = -100;                   //파워세이트모드 돌입시 밝기

    RealKillView mRealKillView;                 //킬 애니메이션 뷰

    BatteryDb mBatteryDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNoChecked = new ArrayList<>();
        mRunProcessList = new ArrayList<AppSimpleData>();
        mAppInfos = new ArrayList<BatteryData>();
        mRunAppList = new ArrayList<BatteryData>();

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // A true "clear" extra, sent by RunKill(true), makes this new instance close before it
            // sets the static reference or loads anything.
            if (b.containsKey("clear") && b.getBoolean("clear") == true) {
                finish();
                return;
            }
            if (b.containsKey("brightness"))
                intBrightness = getIntent().getIntExtra("brightness", -100);
        }
        superPowerSaveModeActivity = this;
        setContentView(R.layout.activity_super_power_save_mode);

        // The same database supplies the forced list that InstallAppAsync skips.
        mBatteryDb = new BatteryDb(this);
        mBatteryDb.delete();

        initUI();
        setListener();


        EventUtil.selectContent(getApplicationContext(), getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        superPowerSaveModeActivity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pass still loading keeps its lists and builds the grid when it ends.
        if (dataCount.get() > 0) return;
        // All four lists are emptied and the adapter is detached before a new load, so a later
        // resume rebuilds from scratch instead of appending duplicates.
        mProgressContainer.setVisibility(View.VISIBLE);
        mNoChecked.clear();
        mRunProcessList.clear();
        mAppInfos.clear();
        mRunAppList.clear();
        gridView.setAdapter(null);

        // On grant the screen restarts itself with CLEAR_TOP and carries intBrightness over,
        // because the new instance reads brightness only from its intent. Cancelling the settings
        // prompt closes the screen.
        CommonUtil.runtimePermissionDetect(this, AppOpsManager.OPSTR_GET_USAGE_STATS, Settings.ACTION_USAGE_ACCESS_SETTINGS, new CommonUtil.OnPersissionListener() {
            @Override
            public void onPermissionGrant() {
                Intent i = new Intent(SuperPowerSaveModeActivity.this, SuperPowerSaveModeActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("brightness", intBrightness);
                startActivity(i);
            }

            @Override
            public void onSuccess() {
                // The counter is set before either task starts, so each of the two onPostExecute
                // calls sees a count above 0.
                dataCount.set(JOB_SIZE);
                new DataAsync().execute();
                new InstallAppAsync().execute();

            }

            @Override
            public void onGoSetting() {
            }

            @Override
            public void onGoSettingCancel() {
                finish();
            }
        });
    }

    private void initUI() {
        mProgressContainer = (RelativeLayout) findViewById(R.id.progressContainer);
        gridView = (GridView) findViewById(R.id.gridView);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnAccelerator = (TextView) findViewById(R.id.btnAccelerator);
    }

    private void setGridView() {
        // Cell size is the inner width split by column count, less a 2.85dp margin. For example,
        // 1000px inner width, 4 columns and an 8px margin give (1000/4)-8 = 242px. The grid must
        // already be measured for getWidth to be meaningful.
        int width = gridView.getWidth() - gridView.getPaddingLeft() - gridView.getPaddingRight();
        int colmn = gridView.getNumColumns();
        int margin = (int) CommonUtil.pixelFromDp(2.85f);
        int imageViewSize = (width / colmn) - margin;

        adapter = new SuperPowerSaveAdapter(getApplicationContext(), mAppInfos, imageViewSize, mNoChecked);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                // Cell 0 toggles every app through the adapter. Any other cell shifts down by one
                // to its mAppInfos index, and its toggle also clears the adapter's all-checked
                // flag.
                if (i == 0) {
                    adapter.setAllCheck(!adapter.isAllChecked());
                } else {
                    i--;
                    if (mNoChecked.contains(i))
                        mNoChecked.remove(new Integer(i));
                    else
                        mNoChecked.add(i);

                    adapter.setAllCheckValue(false);
                    adapter.notifyDataSetChanged();
                }
                btnTextChange();
            }
        });
    }

    private void btnTextChange() {
        // Checked count is total minus unchecked. For example, 12 apps with 5 unchecked show
        // "(7)".
        int resultCount = mAppInfos.size() - mNoChecked.size();
        btnAccelerator.setText(getString(R.string.inactive_setting) + "(" + resultCount + ")");
    }

    private void setListener() {
        btnAccelerator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RunKill(false);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });
    }

    //킬 동작
    public static void RunKill(boolean isAgain) {
        if (superPowerSaveModeActivity == null)
            return;

        // Returns with nothing done when every app is unchecked.
        int resultCount = superPowerSaveModeActivity.mAppInfos.size() - superPowerSaveModeActivity.mNoChecked.size();
        if (resultCount == 0)
            return;
        // Without the accessibility service enabled, this opens the settings and returns, so the
        // user must press the button again afterwards.
        if (!superPowerSaveModeActivity.checkAccessibilityPermissions()) {
            superPowerSaveModeActivity.setAccessibilityPermissions();
            return;
        }
        // The checked apps are copied in mAppInfos order, which is by usage time, highest first.
        superPowerSaveModeActivity.mRunAppList.clear();
        for (int i = 0; i < superPowerSaveModeActivity.mAppInfos.size(); i++)
            if (!superPowerSaveModeActivity.mNoChecked.contains(i))
                superPowerSaveModeActivity.mRunAppList.add(superPowerSaveModeActivity.mAppInfos.get(i));

        RealKillView mRealKillView = new RealKillView(superPowerSaveModeActivity);
        mRealKillView.init(superPowerSaveModeActivity.mRunAppList, superPowerSaveModeActivity.intBrightness);
        // With isAgain, the screen relaunches with CLEAR_TOP and the "clear" extra, and the new
        // instance finishes itself in onCreate. Otherwise this instance just finishes.
        if (isAgain) {
            Intent i = new Intent(superPowerSaveModeActivity, SuperPowerSaveModeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("clear", true);
            superPowerSaveModeActivity.startActivity(i);
        } else superPowerSaveModeActivity.finish();
    }





    //프로세스 목록 가져오기
    class DataAsync extends AsyncTask<Void, Void, Void> {
        /**
         * Both branches fill mRunProcessList on the worker thread. dataComplete reads that list
         * only on the main thread, after both tasks finish.
         */
        @Override
        protected Void doInBackground(Void... params) {
            //프로세스 정보를 갖고온다
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getOldVersionStats();
            else getNewVersionStats();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dataComplete();
        }
    }


    /**
     * Used below Lollipop. It reads running services, and useTime holds the time since the
     * service's activeSince, not foreground time.
     */
    public void getOldVersionStats() {
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = mActivityManager.getRunningServices(Integer.MAX_VALUE);
        PackageManager packageManager = getApplicationContext().getPackageManager();
        AppSimpleData data;


        Set<String> except = new HashSet<>();
        except.add("com.whaff.whaffapp");
        except.add("com.wf.wfbattery");
        except.add("com.whaff.whafflock");

        Set<String> mustIgnoreSysApp=IgnorUtil.getMustIgnoreSysPkg();
        Set<String> ignoreNoShowList=IgnorUtil.getIgnore_NoShow_Pkg();


        // A package with several running services adds one entry for each. In dataComplete the
        // last of those entries sets the app's useTime.
        for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
            String strPkgName = serviceInfo.service.getPackageName();
            try {
                // The flag starts true, so a package counts as a user app only when checkSystemApp
                // returns true and isThisASystemPackage returns false. Any exception, such as a
                // package that has gone, skips it through the empty catch.
                boolean isSystemPackage = true;
                if(CommonUtil.checkSystemApp(packageManager, strPkgName)) {
                    PackageInfo packageInfo = packageManager.getPackageInfo(strPkgName, PackageManager.GET_SIGNATURES);
                    isSystemPackage = CommonUtil.isThisASystemPackage(packageManager, packageInfo);
                }

                if (isSystemPackage) continue;
                if (mustIgnoreSysApp.contains(strPkgName)) continue;
                if (ignoreNoShowList.contains(strPkgName)) continue;
                if (except.contains(strPkgName)) continue;

                data = new AppSimpleData();
                data.packageName = strPkgName;
                // Milliseconds since the service started. For example, elapsedRealtime 500000 and
                // activeSince 200000 give 300000.
                data.useTime = SystemClock.elapsedRealtime() - serviceInfo.activeSince;
                mRunProcessList.add(data);
            } catch (Exception e) {
            }
        }
    }

    @SuppressLint("NewApi")
    private void getNewVersionStats() {
        Map<String, UsageStats> runningApps = null;
        try {
            UsageStatsManager mUsageStatsManager = ((UsageStatsManager) getApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE));
            long current = System.currentTimeMillis();
            // Aggregates stats from time 0 to now, so every retained interval is summed into one
            // UsageStats per package.
            runningApps = mUsageStatsManager.queryAndAggregateUsageStats(0, current);
        } catch (Exception e) {
        }
        PackageManager packageManager = getApplicationContext().getPackageManager();
        AppSimpleData data;


        Set<String> except = new HashSet<>();
        except.add("com.whaff.whaffapp");
        except.add("com.wf.wfbattery");
        except.add("com.whaff.whafflock");

        Set<String> mustIgnoreSysApp=IgnorUtil.getMustIgnoreSysPkg();
        Set<String> ignoreNoShowList=IgnorUtil.getIgnore_NoShow_Pkg();

        for (String strPkgName : runningApps.keySet()) {
            UsageStats usageStats = runningApps.get(strPkgName);
            long useTime = usageStats.getTotalTimeInForeground();


            try {
                boolean isSystemPackage = true;
                if(CommonUtil.checkSystemApp(packageManager, strPkgName)) {
                    PackageInfo packageInfo = packageManager.getPackageInfo(strPkgName, PackageManager.GET_SIGNATURES);
                    isSystemPackage = CommonUtil.isThisASystemPackage(packageManager, packageInfo);
                }

                if (isSystemPackage) continue;
                if (mustIgnoreSysApp.contains(strPkgName)) continue;
                if (ignoreNoShowList.contains(strPkgName)) continue;
                if (except.contains(strPkgName)) continue;

                //액티비티를 실행 해 본적이 없다면 선정하지 않는다
                if (useTime <= 0) continue;

                //사용시간이 있다면 추가한다
                data = new AppSimpleData();
                data.packageName = strPkgName;
                // Stores total foreground milliseconds, the same value as useTime above.
                data.useTime = usageStats.getTotalTimeInForeground();
                mRunProcessList.add(data);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fills a new MemoryInfo with the system's current memory figures through
     * ActivityManager.getMemoryInfo.
     */
    private ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    //데이터가 완료됨에 따라서 화면 셋이시작한다
    public void dataComplete() {
        // The first task to finish takes the count from 2 to 1 and does nothing. The second takes
        // it to 0 and builds the screen. Both calls run on the main thread.
        if (dataCount.decrementAndGet() == 0) {
            //메신저는 사용시간을 반영하지 않아 기본 킬 목록에서 제외된다
            Set<String> exceptionApps = new HashSet<String>();
            exceptionApps.add("com.whatsapp");
            exceptionApps.add("com.facebook.orca");
            exceptionApps.add("com.viber.voip");
            exceptionApps.add("jp.naver.line.android");
            exceptionApps.add("com.tencent.mm");
            exceptionApps.add("org.telegram.messenger");
            exceptionApps.add("com.kakao.talk");
            exceptionApps.add("com.imo.android.imoim");
            exceptionApps.add("com.zing.zalo");
            exceptionApps.add("com.bbm");

            for (AppSimpleData data : mRunProcessList) {
                // Skipped messenger packages keep the useTime that BatteryData starts with.
                if (exceptionApps.contains(data.packageName))
                    continue;
                // Matching is a linear search by package name. Usage entries with no launcher app
                // are dropped.
                for (BatteryData mAppInfo : mAppInfos) {

                    if (data.packageName.equals(mAppInfo.packageName)) {
                        mAppInfo.useTime = data.useTime;
                        break;
                    }
                }
            }

            // Sorts descending by useTime using comparisons rather than subtraction, so large long
            // differences cannot overflow an int. For example, t1 = 5000 and t2 = 1000 returns -1,
            // which puts t1 first.
            Collections.sort(mAppInfos, new Comparator<BatteryData>() {
                @Override
                public int compare(BatteryData t1, BatteryData t2) {
                    return t2.useTime < t1.useTime ? -1 : t2.useTime == t1.useTime ? 0 : 1;
                }
            });

            // Indexes are recorded after the sort, so they match the grid order. For example, 10
            // apps whose last 3 have 0 ms give mNoChecked [7, 8, 9].
            for (int i = 0; i < mAppInfos.size(); i++)
                if (mAppInfos.get(i).useTime == 0)
                    mNoChecked.add(i);

            // The adapter is created only now, so it receives the final order and the final
            // unchecked set.
            mProgressContainer.setVisibility(View.GONE);
            setGridView();
            btnTextChange();
        }
    }

    /**
     * Builds mAppInfos on the worker thread from activities that appear in the launcher.
     */
    class InstallAppAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> pkgAppsList = packageManager.queryIntentActivities(mainIntent, 0);

            // Packages that handle the home intent are added to the exclusions, so the device's
            // home screen app is never listed.
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
            launcherIntent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> launcherApps = packageManager.queryIntentActivities(launcherIntent, 0);

            Set<String> exceptApp = new HashSet<String>();
            exceptApp.add("com.whaff.whaffapp");
            exceptApp.add("com.whaff.avoidwall");
            exceptApp.add("com.wf.savanaalarm");
            exceptApp.add("com.whaflash.whaflash");
            exceptApp.add(getPackageName());
            for (ResolveInfo resolveInfo : launcherApps) {
                exceptApp.add(resolveInfo.activityInfo.packageName);
            }

            List<String> mForcedList = mBatteryDb.selectForcedList();
            // Adds one entry per launcher activity, so a package with two launcher activities
            // appears twice. Forced-list packages, any package name containing "android" and the
            // excluded set are skipped.
            for (ResolveInfo appInfo : pkgAppsList) {
                if (mForcedList.contains(appInfo.activityInfo.packageName))
                    continue;
                if (appInfo.activityInfo.packageName.contains("android"))
                    continue;
                if (exceptApp.contains(appInfo.activityInfo.packageName))
                    continue;

                BatteryData info = new BatteryData();
                info.appName = appInfo.loadLabel(packageManager).toString();
                info.icon = appInfo.loadIcon(packageManager);
                info.pid = 0;
                info.packageName = appInfo.activityInfo.packageName;
                mAppInfos.add(info);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dataComplete();
        }
    }

    public boolean checkAccessibilityPermissions() {
        AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Only enabled services with spoken feedback are checked, and a match with this app's
        // package name returns true.
        List<AccessibilityServiceInfo> list = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);

        for (int i = 0; i < list.size(); i++) {
            AccessibilityServiceInfo info = list.get(i);
            if (info.getResolveInfo().serviceInfo.packageName.equals(getApplication().getPackageName()))
                return true;
        }

        return false;
    }

    public void setAccessibilityPermissions() {
        // Opens the system accessibility settings, then creates a PermissionAccess initialised
        // with the description string.
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        startActivity(intent);

        PermissionAccess permissionAccess = new PermissionAccess(getApplicationContext());
        permissionAccess.init(R.string.acces_permission_descipt);
    }
}
