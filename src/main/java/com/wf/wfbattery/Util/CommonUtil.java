/*
 * Static helpers for a battery app. The remaining-discharge estimate chains several steps:
 * getDisChargingTimeForOnePercent picks a rate from the capacity read by reflection,
 * getHMStringByTime splits the time, CalculateMinute applies device-setting factors, and an
 * optimize bonus comes from preferences and BatteryDb. Charge time uses a fixed per-percent rate
 * instead. setNotiTime and setOptimizeInfo write the "notiViewTime" and "optimizeTime" preference
 * timestamps, which isNotiEnableGroup and isOptimizeEnable read, so those windows start only once
 * the setters have run. Other helpers cover package lookups, unit conversions, system settings,
 * the usage-access permission prompt and AlarmReceiver alarms keyed by fixed request codes.
 */
package com.wf.wfbattery.Util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.wf.wfbattery.BatteryData.BatteryInfo;
import com.wf.wfbattery.R;
import com.wf.wfbattery.Receiver.AlarmReceiver;
import com.wf.wfbattery.Usage.DeviceSetting;
import com.wf.wfbattery.View.PermissionAccess;
import com.wf.wfbattery.config.Config;
import com.wf.wfbattery.database.BatteryDb;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class CommonUtil {

    /**
     * Filled once by getWindowManager and then shared by every caller in the process.
     */
    private static WindowManager sWindowManager;
    /**
     * The app-op watcher of the last runtimePermissionDetect call. A new call or cancel stops it.
     */
    private static AppOpsManager.OnOpChangedListener sOpWatcher;

    /**
     * Returns ["HH", "MM"] for remaining discharge time. Level × per-percent time gives
     * milliseconds, which become minutes, are scaled by device settings, then get the optimize
     * bonus. Example: capacity 3500 and level 50 give 64,800,000 ms, so {18, 0} and 1080 minutes
     * before scaling.
     */
    public static List<String> getRemainBatteryTime(BatteryInfo info, Context context) {
        List<String> remainTime = new ArrayList<>();

        // Whole milliseconds for the current level are split into hours and minutes, and the
        // minutes are rebuilt below, so leftover seconds are dropped before scaling.
        long[] hm = getHMStringByTime(info.getLevel() * getDisChargingTimeForOnePercent
                ((Application) context.getApplicationContext()));
        long bt = CalculateMinute(hm[0] * 60 + hm[1], context);

        // The bonus is added after CalculateMinute, so the settings factors never multiply it.
        bt += getOptimizeAddTime(context);

        // Example: 1080 minutes scaled to 845 plus a 30-minute bonus gives 875, so 14 h 35 m and
        // ["14", "35"].
        int totalMinutes = (int) bt;

        int hour = totalMinutes / 60;
        int min = totalMinutes % 60;

        // LPad pads single digits to "05" but never truncates, so an hour count above 99 stays
        // whole.
        remainTime.add(LPad(String.valueOf(hour), 2, '0'));
        remainTime.add(LPad(String.valueOf(min), 2, '0'));
        return remainTime;
    }

    /**
     * True once more than Config.NOTI_PERIOD ms have passed since setNotiTime stored
     * "notiViewTime". With nothing stored the time reads as 0, so the check passes.
     */
    public static boolean isNotiEnableGroup(Context context) {
        long oldTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("notiViewTime", 0);
        long now = System.currentTimeMillis();
        if (now - oldTime > Config.NOTI_PERIOD) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Divides by densityDpi against the 160 dpi baseline, so 300 px at 480 dpi gives 100 dp.
     * dpFromPixel below uses density from the system resources instead of this context.
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * False inside the Config.OPTIMIZE_PERIOD window that setOptimizeInfo starts, including its
     * exact end instant. An unset "optimizeTime" reads as 0.
     */
    public static boolean isOptimizeEnable(Context context) {
        long oldTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("optimizeTime", 0);
        long now = System.currentTimeMillis();
        if (oldTime + Config.OPTIMIZE_PERIOD >= now) {//20분
            return false;
        } else {
            return true;
        }
    }

    /**
     * Both parts are minute counts, added by getRemainBatteryTime after the settings scaling.
     */
    public static long getOptimizeAddTime(Context context) {
        return getKillAddTime(context) + getRealKillAddTime(context);
    }

    /**
     * The stored count adds time only while the optimize window is still open; once
     * isOptimizeEnable turns true again this returns 0. Example: count 5 inside the window gives 5
     * × Config.KILL_PER_ADD_MINUTE.
     */
    public static long getKillAddTime(Context context) {
        long addTime = 0;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int count = preferences.getInt("optimizeCount", 0);
        if (!isOptimizeEnable(context)) {
            addTime += count * Config.KILL_PER_ADD_MINUTE;
        }
        return addTime;
    }

    /**
     * Opens a BatteryDb on every call and scales the row count of the forced list. Unlike
     * getKillAddTime this ignores the optimize window, and an empty list adds 0.
     */
    public static long getRealKillAddTime(Context context) {
        BatteryDb db = new BatteryDb(context);
        List<?> list = db.selectForcedList();
        return list.size() * Config.REAL_KILL_PER_ADD_MINUTE;
    }


    /**
     * Finds the package with the latest last-used time in daily usage stats over the past
     * 1,000,000 ms, about 16.7 minutes. Returns null when there are no entries, and a one-element
     * array holding null when the service returns null.
     */
    @TargetApi(21)
    public static String[] getActiveLolipopPackages(Context context) {
        UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        long delta = 1000 * 1000;

        List<UsageStats> stats = mUsageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, time - delta, time);
        String topActivity = null;
        if (stats != null) {
            // Keyed by last-used time so the last key is the most recent; two packages with the
            // same time collapse to the one later in the list.
            SortedMap<Long, UsageStats> runningTask = new TreeMap<>();
            for (UsageStats usageStats : stats) {
                runningTask.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (runningTask.isEmpty()) {
                return null;
            }
            topActivity = runningTask.get(runningTask.lastKey()).getPackageName();

        }

        String[] result = new String[1];
        result[0] = topActivity;

        return result;
    }


    /**
     * Stamping "notiViewTime" keeps isNotiEnableGroup false for Config.NOTI_PERIOD. The app-list
     * and three colour notification ids then go to NotificationHelper.ClearNotification together.
     */
    public static void setNotiTime(Context context) {
        long now = System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("notiViewTime", now).apply();
        NotificationHelper.ClearNotification(context,
                NotificationHelper.NOTI_APP_LIST_ID,
                NotificationHelper.NOTI_GREEN,
                NotificationHelper.NOTI_RED,
                NotificationHelper.NOTI_BLUE);
    }

    /**
     * Starts the 20-minute window and stores the count that getKillAddTime multiplies.
     */
    public static void setOptimizeInfo(Context context, int total) {
        long now = System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("optimizeTime", now)
                .putInt("optimizeCount", total)
                .apply();
    }


    /**
     * Fades to fully opaque or fully transparent over 2.5 seconds at a linear rate; a null view is
     * ignored.
     */
    public static void badShow(boolean isShow, FrameLayout badView) {
        if (badView == null) {
            return;
        }
        ViewCompat.animate(badView)
                .setDuration(2500)
                .alpha(isShow ? 1f : 0f)
                .setInterpolator(new LinearInterpolator())
                .start();
    }

    /**
     * Only a default locale with the US country code gets Fahrenheit, formatted to two decimals
     * with that locale's separator: 30 °C gives 30 × 9 / 5 + 32 = 86.00. Other countries append
     * the Celsius string to the raw float, so 30 gives "30.0".
     */
    public static String getTemperatureChange(float temperatureCelsius, Context context) {
        String country = Locale.getDefault().getCountry();
        if (Locale.US.getCountry().equals(country)) {
            float fahrenheit = ((temperatureCelsius * 9) / 5) + 32;
            return String.format("%.2f", fahrenheit) + context.getResources().getString(R.string.fahrenheit);
        } else {
            return temperatureCelsius + context.getResources().getString(R.string.celsius);
        }
    }

    /**
     * Only a plugged value of 1 uses the faster 150-minute full-charge rate. Example at 80 % with
     * that rate: 20 × 90,000 ms = 1,800,000 ms, giving ["00", "30"].
     */
    public static List<String> getRemainChargeTime(BatteryInfo info) {
        List<String> remainTime = new ArrayList<>();
        int level = info.getLevel();
        // Any other plugged value uses 144,000 ms per percent: at 80 % that is 20 × 144,000 =
        // 2,880,000 ms, ["00", "48"]. A full battery gives ["00", "00"].
        long[] hm = getHMStringByTime(getChargingTimeForOnePercent(info.getPlugged() == 1) * (100 - level));
        remainTime.add(0, CommonUtil.LPad(String.valueOf(hm[0]), 2, '0'));
        remainTime.add(1, CommonUtil.LPad(String.valueOf(hm[1]), 2, '0'));
        return remainTime;
    }

    /**
     * Left-pads with chr up to length. Input already that long or longer comes back unchanged,
     * never cut. LPad("7", 2, '0') gives "07".
     */
    public static String LPad(String str, int length, char chr) {

        StringBuffer s = new StringBuffer();

        for (int i = 0; i < length - str.length(); i++) {
            s.append(chr);
        }
        s.append(str);
        return s.toString();
    }//end of left Padding method

    /**
     * Same rule on the right: RPad("7", 3, ' ') gives "7  ", and longer input stays whole.
     */
    public static String RPad(String str, int length, char chr) {
        StringBuffer s = new StringBuffer(str);
        for (int i = 0; i < length - str.length(); i++) {
            s.append(chr);
        }
        return s.toString();
    }//end of right Padding method


    /**
     * Applies each setting's factor in turn and truncates to a whole minute after every step, so
     * the step order can shift the last digit. Example: 1080 with Wi-Fi and Bluetooth on, airplane
     * mode off, normal ringer, GPS off, sync on and manual brightness goes 1015, 984, 846, 803,
     * 899, 845.
     */
    public static long CalculateMinute(long disCharingMin, Context context) {
		/*
		1. 와이파이 ON/OFF  (ON 0.94 / OFF 1.055) = 무조건 적용
        2. 블루투스 ON/OFF  (ON 0.97 / OFF 1.03) = 무조건 적용
        3. 비행기모드 ON/OFF  (ON 1.17 / OFF 0.86) = 무조건 적용
        4. 사운드 (0.95) /무음/진동 (1.04) = 무조건 적용
        5. GPS ON/OFF  (ON 0.89 / OFF 1.12)= 무조건 적용
        6. 동기화 ON/OFF (0.94 / 1.06) = 무조건 적용
        7. 자동 밝기 (0.94)
		 */
        //wifi
        if (DeviceSetting.getWifiEnabled(context)) {
            disCharingMin = (long) (disCharingMin * 0.94);
        } else {
            disCharingMin = (long) (disCharingMin * 1.055);
        }
        //bluetooth
        if (DeviceSetting.getBluetoothEnabled(context)) {
            disCharingMin = (long) (disCharingMin * 0.97);
        } else {
            disCharingMin = (long) (disCharingMin * 1.03);
        }
        //비행기
        if (DeviceSetting.getPlaneEnabled(context)) {
            disCharingMin = (long) (disCharingMin * 1.17);
        } else {
            disCharingMin = (long) (disCharingMin * 0.86);
        }

        //소리/벨;
        if (DeviceSetting.getSilenceEnabled(context) || DeviceSetting.getVibrateEnabled(context)) {
            disCharingMin = (long) (disCharingMin * 1.04);
        } else {
            disCharingMin = (long) (disCharingMin * 0.95);
        }

        //GPS
        if (DeviceSetting.getGpsEnabled(context)) {
            disCharingMin = (long) (disCharingMin * 0.89);
        } else {
            disCharingMin = (long) (disCharingMin * 1.12);
        }

        if (DeviceSetting.getSyncAutomaticallyEnabled(context)) {
            disCharingMin = (long) (disCharingMin * 0.94);
        } else {
            disCharingMin = (long) (disCharingMin * 1.06);
        }

        if (DeviceSetting.getBrightnessAutoEnabled(context)) {//if auto brightness is enable
            disCharingMin = (long) (disCharingMin * 0.94);
        }
        // manual brightness is read but does not change the estimate
        DeviceSetting.getBrightnessPersent(context);

        return disCharingMin;
    }


    /**
     * Total PSS of one process from ActivityManager, which reports kilobytes; the × 1024 turns it
     * into bytes.
     */
    public static long getMemorySizebyPid(Context c, int Pid) {
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        android.os.Debug.MemoryInfo[] memoryInfoArray = am.getProcessMemoryInfo(new int[]{Pid});
        return memoryInfoArray[0].getTotalPss() * 1024;
    }


    /**
     * Returns {hours, minutes}. Minutes are the remainder, so 5,400,000 ms gives {1, 30} and an
     * exact hour gives minute 0.
     */
    public static long[] getHMStringByTime(long time) {
        // Seconds are dropped, so 119,999 ms gives minute 1, not 2.
        long minutes = time % (60 * 60 * 1000) / (60 * 1000);
        return new long[]{time / (60 * 60 * 1000), minutes};
    }

    /**
     * 1퍼센트를 올릴때 걸리는 시간.
     *
     * @param charging 충전중여부에 따라 시간이 다름.
     * @return 충전시 or 방전시
     */
    public static long getChargingTimeForOnePercent(boolean charging) {
        // 150 minutes over 100 percent is 90,000 ms per percent; 240 minutes gives 144,000 ms.
        return (charging ? 150 * 60 * 1000 : 240 * 60 * 1000) / 100;
    }

    /**
     * 1퍼센트를 내릴때 걸리는 시간.
     */
    public static long getDisChargingTimeForOnePercent(Application app) {
        // A failed capacity read returns 0 and so falls into the smallest bracket.
        double batteryCapacity = getBatteryCapacity(app);
        long time;
        // Per-percent results: 936,000 ms below 3000, 1,296,000 ms from 3000 up to but not
        // including 4500, and 2,160,000 ms from 4500 up.
        if (batteryCapacity < 3000.0) {
            time = 93600000L;
        } else if (batteryCapacity < 4500) {
            time = 129600000L;
        } else {
            time = 216000000L;
        }
        return time / 100;
    }

    /**
     * Returns the installed app's label. A NameNotFoundException is caught so that a missing
     * package yields "???".
     */
    public static String getPackageAppName(Context context, String pkgname) {
        String appName = "";
        PackageManager appManager = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = appManager.getApplicationInfo(pkgname, 0);
        } catch (PackageManager.NameNotFoundException unused) {
        }
        if (appInfo != null) {
            appName = (String) appManager.getApplicationLabel(appInfo);
        } else {
            appName = "???";
        }
        return appName;
    }

    /**
     * True only when the package has a launch intent, that is, an activity a launcher can start; a
     * package without one gives false.
     */
    public static boolean checkSystemApp(PackageManager packageManager, String packageName) {
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        return intent != null;
    }

    /**
     * Counts a package as system when its first signing certificate equals that of the platform
     * package "android". The PackageInfo must have been fetched with GET_SIGNATURES, or signatures
     * is null and the result is false; a null info also gives false.
     */
    public static boolean isThisASystemPackage(PackageManager packageManager, PackageInfo packageInfo) {
        boolean isSystem = false;
        if (packageInfo != null) {
            try {
                if (packageInfo.signatures != null && packageManager.getPackageInfo("android", PackageManager.GET_SIGNATURES).signatures[0].equals(packageInfo.signatures[0])) {
                    isSystem = true;
                }
            } catch (PackageManager.NameNotFoundException unused) {
                return false;
            }
        }
        return isSystem;
    }

    /**
     * Null for an empty or null name, and for any failure in lookup or icon loading, since every
     * Throwable is caught.
     */
    public static Drawable getPackageIcon(Context context, String pkgname) {
        Drawable ico = null;
        if (!TextUtils.isEmpty(pkgname)) {
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo appInfo = packageManager.getApplicationInfo(pkgname, 0);
                if (appInfo != null) {
                    ico = appInfo.loadIcon(packageManager);
                }
            } catch (Throwable unused) {
            }
        }
        return ico;
    }

    /**
     * @return 배터리용량
     */
    public static double getBatteryCapacity(Application app) {
        Object mPowerProfile_ = null;

        final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";

        try {
            mPowerProfile_ = Class.forName(POWER_PROFILE_CLASS)
                    .getConstructor(Context.class)
                    .newInstance(app);
        } catch (Exception e) {
            e.printStackTrace();
        }

        double batteryCapacity = 0;
        try {
            batteryCapacity = (Double)
                    Class.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", java.lang.String.class)
                            .invoke(mPowerProfile_, "battery.capacity");
        } catch (Exception e) {
            batteryCapacity = 0;
            e.printStackTrace();
        }
        return batteryCapacity;
    }

    public void doSomethingMemoryIntensive(Context context) {
        final ActivityManager.MemoryInfo memoryInfo = getAvailableMemory(context);

        if (!memoryInfo.lowMemory) {

        }
    }

    /**
     * Fills a new MemoryInfo from ActivityManager; its values describe the system at the moment of
     * the call.
     */
    private ActivityManager.MemoryInfo getAvailableMemory(Context context) {
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }


    /**
     * Parses the first line of /proc/meminfo, read as "MemTotal: <n> kB". It takes the second
     * whitespace-separated token and divides by 1024 for megabytes: 3,809,024 kB gives 3719. An
     * IOException returns 0.
     */
    public static long getTotalMemory(Context context) {
        long totalPhysicalMemory = 0;
        try {
            BufferedReader bufferedReader = new BufferedReader(
                    new FileReader("/proc/meminfo"), 8192);
            String memoryLine = bufferedReader.readLine();

            totalPhysicalMemory = Integer.valueOf(memoryLine.split("\\s+")[1]);

            bufferedReader.close();
            return totalPhysicalMemory / 1024;
        } catch (IOException ex) {
            return totalPhysicalMemory;
        }
    }

    /**
     * Uses the system display density, not an app context, so 100 px at density 2.0 gives 50 dp;
     * pixelFromDp is the inverse.
     */
    public static float dpFromPixel(int px) {
        return px / Resources.getSystem().getDisplayMetrics().density;

    }

    public static float pixelFromDp(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }


    /**
     * @param -1 : Auto Brightness enable, 0~ 255 : Brightness Value
     */
    public static void setBrightness(Context context, int value) {

        // For -1 the manual level is first set to 127, so that level is stored when the mode later
        // returns to manual. Any other value is written as-is and forces manual mode.
        if (value == -1) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 127);
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        } else {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
    }

    /**
     * SCREEN_OFF_TIMEOUT takes milliseconds, so 30000 turns the screen off after 30 idle seconds.
     */
    public static void setScreenTimeout(Context context, int value) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, value);
    }


    /**
     * The flag passes straight through: true turns global auto-sync on and false turns it off.
     */
    public static void turnAutoSyncOff(Boolean checked) {
        ContentResolver.setMasterSyncAutomatically(checked);
    }


    /**
     * Only the first caller's context is used; later calls get the cached instance whatever
     * context they pass.
     */
    public static WindowManager getWindowManager(Context _context) {
        if (sWindowManager == null) {
            sWindowManager = ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE));
        }

        return sWindowManager;
    }

    /**
     * Callbacks of runtimePermissionDetect. onSuccess fires when the op is already allowed or the
     * API is below 21. onPermissionGrant fires when a watched change makes it allowed. onGoSetting
     * follows the OK button opening settings, and onGoSettingCancel follows a decline or cancel.
     */
    public interface OnPersissionListener {
        void onGoSetting();

        void onPermissionGrant();

        void onSuccess();

        void onGoSettingCancel();
    }

    @TargetApi(19)
    public static void runtimePermissionDetect(Activity context, String opstr, String settingAction, final OnPersissionListener listener) {
        // Below API 21 no check runs and success is reported at once.
        if (Build.VERSION.SDK_INT < 21) {
            listener.onSuccess();
        } else {
            final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

            // Checks the op for this app's uid and package; MODE_ALLOWED means access is already
            // granted, so no dialog appears.
            if (appOps.checkOpNoThrow(opstr, android.os.Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED) {
                listener.onSuccess();
            } else {
                // An older watcher is stopped first so that only one stays registered across
                // repeated calls.
                if (sOpWatcher != null) appOps.stopWatchingMode(sOpWatcher);
                appOps.startWatchingMode(opstr,
                        context.getApplicationContext().getPackageName(),
                        sOpWatcher = new AppOpsManager.OnOpChangedListener() {
                            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                            @Override
                            public void onOpChanged(String op, String packageName) {
                                // Mode changes other than a grant also arrive here, so the mode is
                                // re-read and anything not allowed is ignored.
                                if (appOps.checkOpNoThrow(opstr,
                                        android.os.Process.myUid(), context.getPackageName()) != AppOpsManager.MODE_ALLOWED) {
                                    return;
                                }

                                // Unregistering before the callback means the grant is reported
                                // only once.
                                appOps.stopWatchingMode(this);
                                listener.onPermissionGrant();
                            }
                        });

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.access_permission_title);
                builder.setMessage(R.string.usage_state_permission);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the screen named by settingAction, then calls
                        // PermissionAccess.init with the usage description string.
                        context.startActivity(new Intent(settingAction));
                        listener.onGoSetting();

                        new PermissionAccess(context).init(R.string.usage_state_description);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining stops the watcher, so no grant callback follows.
                        appOps.stopWatchingMode(sOpWatcher);
                        listener.onGoSettingCancel();
                    }
                });
                // Back or a tap outside the dialog cancels it as the cancel button does.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        appOps.stopWatchingMode(sOpWatcher);
                        listener.onGoSettingCancel();
                    }
                }).create().show();
            }
        }
    }


    /**
     * Looks up the class by fully qualified name; a ClassNotFoundException is printed, not
     * rethrown.
     */
    public static void startActivity(Activity activity, String className) {
        Class activityClass = null;
        try {
            if (className != null) {
                activityClass = Class.forName(className);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        activity.startActivity(new Intent(activity, activityClass));
    }

    /**
     * Flag 0 reuses a matching existing PendingIntent as it is.
     */
    public static void setAlarmReceiver(Context context, long time, String action) {
        setAlarmReceiver(context, time, action, 0);
    }

    /**
     * The request code is fixed and shared with isWorkingAlarm. For a given action each call
     * therefore yields the same PendingIntent and replaces the alarm set before, while different
     * actions get separate alarms. time is wall-clock milliseconds.
     */
    public static void setAlarmReceiver(Context context, long time, String action, int flag) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);

        int id = 100221;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, flag);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // API 23 and up use setAlarmClock, which fires on time even in Doze. API 19 to 22 need
        // setExact because plain set is inexact there, and older versions deliver set exactly.
        if (Build.VERSION.SDK_INT >= 23) {
            AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(time, pendingIntent);
            am.setAlarmClock(clockInfo, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= 19) {
            am.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }

    /**
     * True when a PendingIntent for the install-check action with the shared request code exists;
     * FLAG_NO_CREATE returns null instead of creating one.
     */
    public static boolean isWorkingAlarm(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(AlarmReceiver.ACTION_INSTALL_CHECK);

        int id = 100221;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE);


        return pendingIntent != null;
    }


    /**
     * Schedules ACTION_NOTIFY_CLEAR for now plus Config.NOTI_AUTO_CLEARE_INTERVAL. The fixed
     * request code and action allow one pending clear at a time: a new call reschedules it, and
     * FLAG_UPDATE_CURRENT puts the latest notiId in the extras.
     */
    public static void setNotiClearAlarm(Context context, int notiId) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(AlarmReceiver.ACTION_NOTIFY_CLEAR);
        intent.putExtra("notiId", notiId);

        int id = 534311;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long time = System.currentTimeMillis() + Config.NOTI_AUTO_CLEARE_INTERVAL;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= 23) {
            AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(time, pendingIntent);
            am.setAlarmClock(clockInfo, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= 19) {
            am.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }
}
