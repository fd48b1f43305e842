/*
 * Runs the main battery screen. On create it starts the monitor service, checks the
 * draw-over-other-apps permission (asking for it if missing), sets up analytics and remote config,
 * loads a full-screen ad that shows as soon as it loads, binds the views, and fills them from
 * saved battery data. While the activity is resumed, a battery broadcast receiver keeps those
 * views current. A splash overlay fades out first; then the background state and a background
 * count of running third-party packages are shown. A badge over the battery-usage tile appears
 * only after three separate events have each called badgeChecking.
 */
package com.wf.wfbattery.Activity;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.wf.wfbattery.BatteryData.BatteryInfo;
import com.wf.wfbattery.R;
import com.wf.wfbattery.Receiver.AlarmReceiver;
import com.wf.wfbattery.Service.MonitorService;
import com.wf.wfbattery.Util.CommonUtil;
import com.wf.wfbattery.Util.EventUtil;
import com.wf.wfbattery.Util.IgnorUtil;
import com.wf.wfbattery.Util.NotificationHelper;
import com.wf.wfbattery.Util.ViewObserverUtil;
import com.wf.wfbattery.config.Config;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 메인 화면
 * */
public class MainActivity extends BaseActivity {

    /**
     * Extra key whose string value, if present in the launch intent, is passed to
     * CommonUtil.startActivity at the start of onCreate.
     */
    public static final String EXTRA_DIRECT_RUN = "directRun";

    /**
     * Static flag that is true from onStart to onStop, so other components can test whether this
     * screen is visible without holding an instance.
     */
    public static boolean isActive = false;

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
    }

    public boolean isInstalled;
    /**
     * Read by ShortcutIcon, which needs this to be assigned before it runs.
     */
    public SharedPreferences shortcutSharedPref;

    FrameLayout                 mRoot;

    // UI
    ImageView       imgBattery, imgBatteryAmount;
    ImageView       imgOptimization, imgPowerSaveMode, imgBatteryUsage, imgCpu;

    RelativeLayout  layoutBackground, layoutBatteryInfo, layoutBatteryRemain, layoutTime;
    FrameLayout     layoutBackgroundAnimation, mBadView;
    LinearLayout    layoutOptimization, layoutPowerSaveMode, layoutBatteryUsage, layoutCpu;


    TextView txtBatteryCount, txtTime, txtChargeTitle;
    TextView txtBatteryLevel, txtBatteryTemp;

    TextView         txtOptimization, txtBatteryUsage, txtCpu, txtPowerSaveMode;
    TextView         txtTimeHour,  txtTimeMinute, txtTimeDescription;

    /**
     * Number of distinct packages counted by searchAppData. It is written on the background thread
     * and read in onPostExecute.
     */
    int killSize;

    /**
     * Set once the splash fade has ended. Until then onResume leaves the background and count to
     * the splash end handler.
     */
    boolean isSplash;
    View splashView, badgeView, mEarthView;

    //Ad
    private InterstitialAd mInterstitialAd;

    /**
     * Countdown to showing the badge. Three calls to badgeChecking are expected: when the badge
     * view is built, when the splash ends, and when the installed-app count meets the threshold.
     */
    AtomicInteger badgeChecker = new AtomicInteger(3);

    /**
     * Obtained only on KitKat and above; null on older releases.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    AppOpsManager      mAppOpsManager;
    /**
     * The listener currently watching the overlay app-op, kept so it can be stopped on the next OK
     * press or in onDestroy.
     */
    AppOpsManager.OnOpChangedListener mOverlayWatcher;

    /**
     * Whether the app may draw over other apps. Each tile click in setListener checks this and
     * shows the permission dialog instead of opening a screen while it is false.
     */
    boolean checkDraw = false;

    /**
     * Shows a dialog. On OK, it starts watching the overlay app-op and then opens the system
     * overlay settings screen.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void permissionWindowManager(){
        new AlertDialog.Builder(this)
                .setTitle(R.string.access_permission_title)
                .setMessage(R.string.usage_state_permission)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The watcher is registered before the settings screen opens so the grant
                        // is seen while the user is still there. Each press of OK replaces the
                        // watcher of an earlier press.
                        if (mOverlayWatcher != null) mAppOpsManager.stopWatchingMode(mOverlayWatcher);
                        mAppOpsManager.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                            getApplicationContext().getPackageName(), mOverlayWatcher = new AppOpsManager.OnOpChangedListener() {
                                @TargetApi(Build.VERSION_CODES.KITKAT)
                                @Override
                                public void onOpChanged(String op, String packageName) {
                                    // The listener fires on any change to the op, including a
                                    // revoke, so the mode is read again and only an allowed mode
                                    // goes on.
                                    int mode = mAppOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                                            android.os.Process.myUid(), getApplicationContext().getPackageName());
                                    if (mode != AppOpsManager.MODE_ALLOWED) {
                                        return;
                                    }
                                    checkDraw = true;
                                    // REORDER_TO_FRONT brings the existing instance of this
                                    // activity forward, so the user lands back here once the grant
                                    // is seen.
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
                                    // Stops watching after the first grant, so later changes to
                                    // the op do not relaunch this screen.
                                    mAppOpsManager.stopWatchingMode(this);
                                }
                            });
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        // NO_HISTORY keeps the settings screen out of the back stack once the user
                        // leaves it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                    }
                }).create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Firebase is initialised before the analytics and remote config instances below are used.
        FirebaseApp.initializeApp(getApplicationContext());
        Point size = new Point();
        Display d = getWindowManager().getDefaultDisplay();
        d.getSize(size);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // A notification extra clears every notification of the app and logs which notification
        // was clicked.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            if (extras.containsKey(EXTRA_DIRECT_RUN)) {
                CommonUtil.startActivity(this, extras.getString(EXTRA_DIRECT_RUN));
            }

            if (extras.containsKey("notification"))
            {
                NotificationHelper.ClearNotificationAll(this);
                EventUtil.notiClick(this, extras.getString("notification"));
            }
        }

        // Calling startService on a service that is already running only delivers another start
        // command; it does not create a second instance.
        startService(new Intent(getApplicationContext(), MonitorService.class));
        setContentView(R.layout.activity_main);

        // The app-op manager only exists from KitKat. The M branch below relies on it being set,
        // which holds because M is later than KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mAppOpsManager = (AppOpsManager) getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
        }

        Log.d("PermCheck", "check permission 1" + checkDraw);
        // On M and above, the app-op mode is checked first, then Settings.canDrawOverlays as a
        // fallback, and the dialog is shown only if both say no. Below M the permission comes with
        // install, so it is treated as granted.
        if(!checkDraw) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int mode = mAppOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                        android.os.Process.myUid(), getApplicationContext().getPackageName());
                checkDraw = (mode == AppOpsManager.MODE_ALLOWED) ? true : false;
                Log.d("PermCheck", "check permission 2" + checkDraw);

                if (!checkDraw) {
                    checkDraw = Settings.canDrawOverlays(getApplicationContext());
                    Log.d("PermCheck", "check permission 3" + checkDraw);
                    if (!checkDraw) {
                        permissionWindowManager();
                    }
                }
            }else {
                checkDraw = true;
            }
        }

        String country = Locale.getDefault().getCountry();
        final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        mFirebaseAnalytics.setUserProperty("country", country);

        // Defaults from the XML resource mean that getBoolean and getLong return usable values
        // before any fetch completes.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        FirebaseRemoteConfig.getInstance().setConfigSettings(configSettings);
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_default);

        long cacheExpiration = Config.CONFIG_CACHE_SECOND;
        // The cache expiration is in seconds. The listener is bound to this activity, so it is
        // removed when the activity stops.
        FirebaseRemoteConfig.getInstance().fetch(cacheExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Fetched values only take effect for the get calls after
                            // activateFetched.
                            FirebaseRemoteConfig.getInstance().activateFetched();

                            mFirebaseAnalytics.setUserProperty("earth_animation", String.valueOf(FirebaseRemoteConfig.getInstance().getBoolean("earth_animation")));

                            Log.d("RemoteConfig", "notify_temperature : " + FirebaseRemoteConfig.getInstance().getLong("notify_temperature"));
                            Log.d("RemoteConfig", "notify_battery_remain : " + FirebaseRemoteConfig.getInstance().getLong("notify_battery_remain"));
                            Log.d("RemoteConfig", "notify_always : " + FirebaseRemoteConfig.getInstance().getLong("notify_always"));
                            Log.d("RemoteConfig", "lock_facebook_ad_rate : " + FirebaseRemoteConfig.getInstance().getLong("lock_facebook_ad_rate"));

                            // A value of 0 or less sets no property. A value of 1 maps to the
                            // first label, and any other positive value maps to the second; for
                            // example, notify_temperature 2 gives "list".
                            if (FirebaseRemoteConfig.getInstance().getLong("notify_temperature") > 0) {
                                mFirebaseAnalytics.setUserProperty("notify_temperature", FirebaseRemoteConfig.getInstance().getLong("notify_temperature") == 1 ? "red" : "list");
                            }
                            if (FirebaseRemoteConfig.getInstance().getLong("notify_battery_remain") > 0) {
                                mFirebaseAnalytics.setUserProperty("notify_battery_remain", FirebaseRemoteConfig.getInstance().getLong("notify_battery_remain") == 1 ? "blue" : "green");
                            }
                            if (FirebaseRemoteConfig.getInstance().getLong("notify_always") > 0) {
                                mFirebaseAnalytics.setUserProperty("notify_always", FirebaseRemoteConfig.getInstance().getLong("notify_always") == 1 ? "on" : "off");
                            }
                        }
                    }
                });


        // Analytics
        EventUtil.selectContent(getApplicationContext(), this.getClass().getSimpleName());

        // initUI must run before addBadge, earthRotate, startSplash, setListener and setData,
        // since all of them use the views it binds.
        setAdmob();

        initUI();

        addBadge();
        // Reads earth_animation now, usually before the fetch above completes, so the decision
        // uses defaults or values activated earlier.
        earthRotate();

        startSplash();

        setListener();

        startService(new Intent(getApplicationContext(), MonitorService.class));

        // Saved battery data fills the views until the first ACTION_BATTERY_CHANGED broadcast
        // arrives after onResume.
        SharedPreferences sharedPrev = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        BatteryInfo info = new BatteryInfo(sharedPrev);
        setData(info);

        if(!CommonUtil.isWorkingAlarm(this)) {
            // The alarm is first due one day from now.
            CommonUtil.setAlarmReceiver(this, System.currentTimeMillis() + Config.NOTI_INSTALL, AlarmReceiver.ACTION_INSTALL_CHECK);
        }

        // The install-count check runs only if the last check is older than Config.NOTI_INSTALL.
        // With the default of 0, now minus the interval is always larger, so it runs on first use.
        long lastAlarm = PreferenceManager.getDefaultSharedPreferences(this).getLong("install_noti_check", 0);
        if((System.currentTimeMillis() - Config.NOTI_INSTALL) > lastAlarm)
        {
            AlarmReceiver.InstallAppAsync async = new AlarmReceiver.InstallAppAsync(this, new AlarmReceiver.InstallAppCountListner() {
                @Override
                public void onComplete(int size) {

                    // Meeting the threshold counts as one of the three badge decrements. Otherwise
                    // an existing badge is hidden.
                    if(AlarmReceiver.NOTI_MIN_INSTALL_COUNT <= size)
                        badgeChecking();
                    else {
                        if (badgeView != null)
                            badgeView.setVisibility(View.INVISIBLE);
                    }
                }
            });
            async.execute();
        }
    }

    /**
     * Builds an ad request with a test device registered, and loads an interstitial whose listener
     * shows it as soon as it has loaded. The other ad callbacks do nothing.
     */
    private void setAdmob()
    {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        adRequestBuilder.addTestDevice("1D35A50FC43FC7E23C0AD83DA2452F5B");

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.admob_main_popup));
        mInterstitialAd.loadAd(adRequestBuilder.build());

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Guards against the ad having been released or not actually ready when the
                // callback fires.
                if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        });
    }

    /**
     * An "uninstall" extra hides the badge. getIntent still returns the original launch intent,
     * because setIntent is not called.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if(extras != null) {
            if (extras.containsKey("uninstall")) {
                if (badgeView != null) {
                    badgeView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    /**
     * decrementAndGet reaches exactly 0 only once. For example, 3 becomes 2, then 1, then 0 on the
     * third call, which shows the badge; later calls go negative and change nothing.
     */
    private void badgeChecking()
    {
        if(badgeChecker.decrementAndGet() == 0){
            badgeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the splash layout into its container, waits 1000 ms, and fades it out over 400 ms.
     * At the end it hides the container, marks the splash done and applies the same background and
     * count refresh that onResume does.
     */
    private void startSplash()
    {
        final View bg = findViewById(R.id.layoutSplash);
        splashView = getLayoutInflater().inflate(R.layout.activity_splash, (ViewGroup) bg, true);

        ViewCompat.animate(splashView).setStartDelay(1000).alpha(0f).setDuration(400).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {

            }

            @Override
            public void onAnimationEnd(View view) {
                // The compat animator keeps its listener for later animations on the same view, so
                // it is cleared to stop this end handler running again.
                ViewCompat.animate(splashView).setListener(null);
                bg.setVisibility(View.GONE);
                isSplash = true;

                layoutBackgroundAnimation.setBackgroundResource(R.drawable.main_bad_gradient);
                // The gradient starts fully transparent; CommonUtil.badShow then decides how it is
                // shown, based on whether optimisation is enabled.
                ViewCompat.setAlpha(layoutBackgroundAnimation, 0.0f);

                if(CommonUtil.isOptimizeEnable(getApplicationContext()))
                {
                    CommonUtil.badShow(true, layoutBackgroundAnimation);
                    new BatteryCountAsync().execute();
                }
                else
                {
                    CommonUtil.badShow(false, layoutBackgroundAnimation);
                    txtBatteryCount.setText(getResources().getString(R.string.main_blue_desc));
                }

                // One of the three badge decrements.
                badgeChecking();
            }

            @Override
            public void onAnimationCancel(View view) {

            }
        }).start();
    }


    /**
     * Returns true only if an enabled spoken-feedback accessibility service belongs to this app's
     * package. It returns false if none is found or the list is empty.
     */
    public boolean checkAccessibilityPermissions() {
        AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> list = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
        for (int i = 0; i < list.size(); i++) {
            AccessibilityServiceInfo info = list.get(i);
            if (info.getResolveInfo().serviceInfo.packageName.equals(getApplication().getPackageName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Turns the earth view 360 degrees over 80000 ms at a constant rate, then starts again from
     * its end callback. It stops once the activity is finishing or the remote flag is false.
     */
    private void earthRotate()
    {
        if(isFinishing())
            return;

        if(!FirebaseRemoteConfig.getInstance().getBoolean("earth_animation"))
            return;

        ViewCompat.animate(mEarthView).rotationBy(360).setDuration(80000).withLayer().setInterpolator(new LinearInterpolator()).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {

            }

            @Override
            public void onAnimationEnd(View view) {
                // The listener is cleared before the recursive call, which attaches a new one, so
                // a single handler is active per turn.
                ViewCompat.animate(mEarthView).setListener(null);
                earthRotate();
            }

            @Override
            public void onAnimationCancel(View view) {

            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume and unregistered in onPause, so the two stay paired. Because
        // ACTION_BATTERY_CHANGED is sticky, the last battery state is delivered right after
        // registering.
        initBroadcastReceiver();

        if(!isSplash)
            return;

        layoutBackgroundAnimation.setBackgroundResource(R.drawable.main_bad_gradient);
        ViewCompat.setAlpha(layoutBackgroundAnimation, 0.0f);

        if(CommonUtil.isOptimizeEnable(this))
        {
            CommonUtil.badShow(true, layoutBackgroundAnimation);
            new BatteryCountAsync().execute();
        }
        else
        {
            CommonUtil.badShow(false, layoutBackgroundAnimation);
            txtBatteryCount.setText(getResources().getString(R.string.main_blue_desc));
        }
    }

    /**
     * Runs searchAppData off the main thread, then writes killSize into the count text on the main
     * thread.
     */
    class BatteryCountAsync extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params) {
            searchAppData();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            txtBatteryCount.setText(String.format(getResources().getString(R.string.txt_optimization_desc), killSize));
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

    // 메모리 Scan - 전체 프로세스 인식
    public void searchAppData() {
        // Reset first, so each scan counts from zero instead of adding to the previous run.
        killSize = 0;

        ActivityManager manager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);

        PackageManager pm = getApplicationContext().getPackageManager();

        // Seeded with three package names, one of them this app's own, so these are never counted.
        Set<String> checkDuplicateList = new HashSet<>();

        List<ActivityManager.RunningAppProcessInfo> procList = manager
                .getRunningAppProcesses();

        checkDuplicateList.add("com.whaff.whaffapp");
        checkDuplicateList.add("com.wf.wfbattery"); // 본인 앱
        checkDuplicateList.add("com.whaff.whafflock");

        if (procList != null) {
            // Stops early if the activity is finishing, leaving the count partial.
            for (int i = 0; i < procList.size() && !isFinishing(); i++) {

                // Process ID
                int pid = procList.get(i).pid;

                // Package Name -> 이걸로 구별을 짓게 되면 특정 어플 및 프로세스 가 중첩으로 죽이라는 문구가 중첩으로 뜰 수 있다 ex)
                // 렘이 있더라도 거기서 파생되는 프로세스 및 액티비티를 가지고도 죽이라는 문구가 같이 뜬다
                String packageName = procList.get(i).processName;

                try {
                    // A process name with a suffix, such as a package name followed by ":remote",
                    // is not a package. getPackageInfo then throws, and the catch below skips that
                    // entry.
                    PackageInfo info = pm.getPackageInfo(packageName,
                            PackageManager.GET_SIGNATURES);
                    boolean isSys = CommonUtil.isThisASystemPackage(pm, info);

                    if (!isSys) {
                        ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);

                        // 리스트 비교 후 적용해야 한다.
                        if (!IgnorUtil.getMustIgnoreSysPkg()
                                .contains(packageName)) {

                            // A pid of 0 is skipped. The set keeps each package counted once, so a
                            // package seen as both a process and a service adds 1 in total.
                            if (!checkDuplicateList.contains(packageName) && pid != 0) {
                                checkDuplicateList.add(packageName);
                                killSize++;
                            }

                        }
                    }

                } catch (Exception e) {

                }
            }

            // Services are scanned next with the same rules, and they share the set, so packages
            // already counted from processes are not counted again.
            List<ActivityManager.RunningServiceInfo> serviceList = manager
                    .getRunningServices(Integer.MAX_VALUE);

            for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
                // Returns early, leaving killSize as counted so far.
                if(isFinishing())
                    return;

                int pid = serviceInfo.pid;
                String packageName = serviceInfo.service.getPackageName();

                try {
                    PackageInfo info = pm.getPackageInfo(packageName,
                            PackageManager.GET_SIGNATURES);
                    boolean isSys = CommonUtil.isThisASystemPackage(pm, info);

                    // 제 3의 어플인 경우만, 화이트 리스트 정책 (리스트에 있는 항목은 제외)
                    if (!isSys && !IgnorUtil.getMustIgnoreSysPkg()
                            .contains(packageName)) {

                        if (pid != 0 && !checkDuplicateList.contains(packageName)) {
                            checkDuplicateList.add(packageName);
                            killSize++;
                        }
                    }

                } catch (Exception e) {
                }
            }

        }

    }

    private void initUI()
    {
        // The content root is kept both as the parent for the badge and to work out the offset in
        // addBadge.
        mRoot = (FrameLayout) findViewById(android.R.id.content);
        mEarthView = findViewById(R.id.earthView);
        layoutBackground = (RelativeLayout) findViewById(R.id.layoutBackground);
        layoutOptimization = (LinearLayout)findViewById(R.id.layoutOptimization);
        txtOptimization = (TextView)findViewById(R.id.txtOptimization);
        imgOptimization = (ImageView)findViewById(R.id.imgOptimization);

        layoutPowerSaveMode = (LinearLayout)findViewById(R.id.layoutPowerSaveMode);
        imgPowerSaveMode = (ImageView) findViewById(R.id.imgPowerSaveMode);
        txtPowerSaveMode = (TextView)findViewById(R.id.txtPowerSaveMode);

        layoutBatteryUsage = (LinearLayout)findViewById(R.id.layoutBatteryUsage);
        imgBatteryUsage = (ImageView)findViewById(R.id.imgBatteryUsage);
        txtBatteryUsage = (TextView)findViewById(R.id.txtBatteryUsage);

        layoutCpu = (LinearLayout)findViewById(R.id.layoutCpu);
        imgCpu = (ImageView)findViewById(R.id.imgCpu);
        txtCpu = (TextView)findViewById(R.id.txtCpu);

        layoutBatteryRemain = (RelativeLayout)findViewById(R.id.layoutBatteryRemain);
        txtBatteryLevel = (TextView)findViewById(R.id.txtBatteryLevel);
        txtBatteryTemp =  (TextView)findViewById(R.id.txtBatteryTemp);
        imgBatteryAmount = (ImageView) findViewById(R.id.imgBatteryAmount);

        layoutBatteryInfo = (RelativeLayout)findViewById(R.id.layoutBatteryInfo);
        txtTime = (TextView) findViewById(R.id.txtTime);
        txtChargeTitle = (TextView)findViewById(R.id.txtChargeTitle);
        txtBatteryCount =  (TextView)findViewById(R.id.txtBatteryCount);

        layoutBackgroundAnimation = (FrameLayout)findViewById(R.id.layoutBackgroundAnimation);
        
    }

    /**
     * Waits until the battery-usage icon has a measured size, then places the badge over that
     * icon's top-right corner in the content root.
     */
    private void addBadge()
    {
        ViewObserverUtil.getRealSize(imgBatteryUsage, new ViewObserverUtil.OnViewObservered() {
            @Override
            public void callback(int width, int height) {
                int [] xy = new int[2];
                imgBatteryUsage.getLocationOnScreen(xy);

                Point size = new Point();
                Display d = getWindowManager().getDefaultDisplay();
                d.getSize(size);
                int realHeight = size.y;

                // The offset is taken as display height minus content root height, turning screen
                // coordinates into coordinates inside the root.
                int statusbarHeight = realHeight - mRoot.getHeight();

                badgeView = new View(getApplicationContext());
                badgeView.setBackgroundResource(R.drawable.badge_urgent);

                int badgeSize = (int) CommonUtil.pixelFromDp(22.6f);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(badgeSize, badgeSize);
                // Puts the badge centre on the icon's top edge and overlaps the right edge by
                // two-thirds of the badge. For example, with a 60 px badge, top is y minus offset
                // minus 30 and left is x plus width minus 40.
                params.topMargin = xy[1] - statusbarHeight - (badgeSize / 2);
                params.leftMargin = xy[0] + width - (badgeSize * 2 / 3);

                mRoot.addView(badgeView, params);
                // Hidden until badgeChecking counts down to zero.
                badgeView.setVisibility(View.INVISIBLE);

                badgeChecking();
            }
        });
    }

    /**
     * @param info battery info class
     */
    private void setData(BatteryInfo info){


        // The reading is in tenths of a degree; for example, 315 becomes 31.5.
        float temperature = info.getTemperature() / 10.0f;

        txtBatteryLevel.setText(info.getLevel() + getResources().getString(R.string.percent));
        txtBatteryTemp.setText(CommonUtil.getTemperatureChange(temperature, getApplicationContext()));

        List<String> timeInfo;

        // Charging shows the time left to full; otherwise it shows the estimated time on battery.
        if(info.isCharging()){
            timeInfo = CommonUtil.getRemainChargeTime(info);
            txtChargeTitle.setText(getResources().getString(R.string.charging_time));
        }else{
            timeInfo = CommonUtil.getRemainBatteryTime(info, getApplicationContext());
            txtChargeTitle.setText(getResources().getString(R.string.battery_usage_time));
        }

        //배터리 시간 체크
        if(timeInfo.get(0).equals("00")){
            txtTime.setText(String.format(getResources().getString(R.string.main_time2), timeInfo.get(1)));
        }else{
            txtTime.setText(String.format(getResources().getString(R.string.main_time), timeInfo.get(0), timeInfo.get(1)));
        }

        //배터리 이미지 체크
        if(info.getLevel() > 80){
            imgBatteryAmount.setImageResource(R.drawable.main_icon_battery_4);
        }else if(info.getLevel() > 50 && info.getLevel() <= 80 ){
            imgBatteryAmount.setImageResource(R.drawable.main_icon_battery_3);
        }else if(info.getLevel() > 20 && info.getLevel() <= 50){
            imgBatteryAmount.setImageResource(R.drawable.main_icon_battery_2);
        }else{
            imgBatteryAmount.setImageResource(R.drawable.main_icon_battery_1);
        }

    }

    /**
     * Broadcasts the launcher's install-shortcut action for a shortcut that opens this screen,
     * with duplicates turned off. It then records isInstalled in shortcutSharedPref.
     */
    private void ShortcutIcon(){
        Intent shortcutIntent = new Intent(getApplicationContext(),
                MainActivity.class);

        // NEW_TASK and CLEAR_TOP let the shortcut start from the launcher and clear screens that
        // sit above an existing instance of this activity.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Test\u3131\u3131\u3131\u3131\u3131\u3131\u3131\u3131");
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(
                getApplicationContext(), R.drawable.icon_fake_a));

        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra("duplicate", false);

        getApplicationContext().sendBroadcast(addIntent);
        SharedPreferences.Editor editor = shortcutSharedPref.edit();
        editor.putBoolean("isInstalled", true);
        editor.commit();

    }

    /**
     * Each of the five tiles opens its own screen only when checkDraw is true; otherwise it shows
     * the permission dialog again.
     */
    private void setListener()
    {
        layoutOptimization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!checkDraw)
                    permissionWindowManager();
                else {
                    Intent intent = new Intent(MainActivity.this, OptimizationActivity.class);
                    startActivity(intent);
                }
            }
        });

        layoutPowerSaveMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkDraw)
                    permissionWindowManager();
                else {
                    Intent intent = new Intent(MainActivity.this, PowerSaveModeActivity.class);
                    startActivity(intent);
                }
            }
        });

        layoutBatteryUsage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkDraw)
                    permissionWindowManager();
                else {
                    Intent intent = new Intent(MainActivity.this, AppManagementActivity.class);
                    startActivity(intent);
                }
            }
        });

        layoutCpu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!checkDraw)
                    permissionWindowManager();
                else {
                    Intent intent = new Intent(MainActivity.this, SuperPowerSaveModeActivity.class);
                    startActivity(intent);
                }
            }
        });

        layoutBatteryInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!checkDraw)
                    permissionWindowManager();
                else {
                    Intent intent = new Intent(MainActivity.this, BatteryInfoActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is never left registered while
        // paused.
        clearBrodcastReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a watcher still pending from the permission dialog, so it cannot start this
        // activity after it is destroyed.
        if (mOverlayWatcher != null) mAppOpsManager.stopWatchingMode(mOverlayWatcher);

    }

    private void initBroadcastReceiver() {
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(broadcastReceiver, intentfilter);
    }

    private void clearBrodcastReceiver() {
        unregisterReceiver(broadcastReceiver);
    }

    // 배터리 상태 변경 감지 리시버
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Returns on a null intent so that getAction is never called on null.
            if (intent == null)
                return;

            String action = intent.getAction();
            if(Intent.ACTION_BATTERY_CHANGED.equals(action)){
                // The broadcast extras carry the current battery state, which replaces the saved
                // data shown at create time.
                BatteryInfo info = new BatteryInfo(intent);
                setData(info);
            }
        }
    };

}
