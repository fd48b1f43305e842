/*
 * Watches battery, power, screen, radio, ringer and location broadcasts for as long as the service
 * runs, through one receiver registered in onCreate and unregistered in onDestroy. Each battery
 * change is saved to preferences and forwarded to UpdateService, then its temperature and level
 * are checked against thresholds to decide on a notification, gated by remote-config keys,
 * screen-on time and other checks. The other setting broadcasts are forwarded to UpdateService
 * when the matching DeviceSetting check passes. Screen broadcasts keep the static ON_TIME, and
 * turning the screen off while plugged in opens ChargingActivity; unplugging closes it.
 * searchAppData builds the list of running apps for one notification, run off the main thread by
 * BatteryCountAsync.
 */
package com.wf.wfbattery.Service;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.wf.wfbattery.Activity.ChargingActivity;
import com.wf.wfbattery.Activity.MainActivity;
import com.wf.wfbattery.BatteryApplication;
import com.wf.wfbattery.BatteryData.BatteryData;
import com.wf.wfbattery.BatteryData.BatteryInfo;
import com.wf.wfbattery.Usage.DeviceSetting;
import com.wf.wfbattery.Util.CommonUtil;
import com.wf.wfbattery.Util.IgnorUtil;
import com.wf.wfbattery.Util.NotificationHelper;
import com.wf.wfbattery.config.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MonitorService extends Service {

    /**
     * Picks a branch by the action string; each branch covers one or more of the actions added to
     * the filter in onCreate, and the screen branches share ON_TIME with the notification checks
     * in the battery branch.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

                // The latest battery state is stored in the default preferences before anything
                // else runs, so it is saved even when no notification follows.
                BatteryInfo info = new BatteryInfo(intent);
                info.saveToSharedPreferences(sp);

                // UpdateService gets the same battery fields copied into the intent, with the
                // action set so it can tell this event apart from the others it receives.
                final Intent updateIntent = new Intent(context, UpdateService.class);
                info.saveToIntent(updateIntent);
                updateIntent.setAction(Intent.ACTION_BATTERY_CHANGED);
                context.startService(updateIntent);

                // Divides the raw value by ten before the comparison, e.g. 415 gives 41.5, which
                // is then checked against Config.TEMPERATURE.
                float temp = info.getTemperature() / 10f;
                if (temp >= Config.TEMPERATURE) {
                    // Notify only once the screen has been on for at least three minutes
                    boolean skip = ON_TIME == -1L || (System.currentTimeMillis() - ON_TIME) < Config.NOTI_MAINTAIN_SCREEN_TIME;

                    // A temperature notice is held back while the battery notice that
                    // notify_battery_remain selects is still showing: mode 1 pairs with the blue
                    // notification and mode 2 with the green one.
                    if ((!skip && FirebaseRemoteConfig.getInstance().getLong("notify_battery_remain") == 1L && NotificationHelper.IsNotificationVisible(getApplicationContext(), MainActivity.class, NotificationHelper.NOTI_BLUE))
                            || (!skip && FirebaseRemoteConfig.getInstance().getLong("notify_battery_remain") == 2L && NotificationHelper.IsNotificationVisible(getApplicationContext(), MainActivity.class, NotificationHelper.NOTI_GREEN))) {
                        skip = true;
                    }

                    if (!skip && !CommonUtil.isNotiEnableGroup(getApplicationContext())) { // 수신동의 그룹 체크
                        skip = true;
                    }

                    // Nothing is posted while the application reports one of its tracked
                    // activities as visible.
                    if (!skip && ((BatteryApplication) getApplication()).isInterestingActivityVisible()) {
                        skip = true;
                    }

                    // notify_temperature picks the form: 1 posts the red notification, 2 posts the
                    // running-app list, and any other value posts nothing. Either path goes ahead
                    // only when the limit check returns false, and it first schedules a clear
                    // alarm for that notification id and records the notification time.
                    if (!skip && FirebaseRemoteConfig.getInstance().getLong("notify_temperature") == 1L) {
                        if (!NotificationHelper.IsNotiIncreaseCountAndLimitCheck(getApplicationContext())) {
                            CommonUtil.setNotiClearAlarm(context, NotificationHelper.NOTI_RED);
                            CommonUtil.setNotiTime(MonitorService.this.getApplicationContext());
                            NotificationHelper.NotificationRed(getApplicationContext());
                        }
                    } else if (!skip && FirebaseRemoteConfig.getInstance().getLong("notify_temperature") == 2L) {
                        if (!NotificationHelper.IsNotiIncreaseCountAndLimitCheck(getApplicationContext())) {
                            CommonUtil.setNotiClearAlarm(context, NotificationHelper.NOTI_APP_LIST_ID);
                            CommonUtil.setNotiTime(MonitorService.this.getApplicationContext());
                            // The app list is built in the background because searchAppData
                            // queries PackageManager for every running process; the notification
                            // is posted from onPostExecute.
                            new BatteryCountAsync().execute();
                        }
                    }

                } else {
                    // Once the temperature drops below the threshold, any red or list notification
                    // still showing is cleared.
                    NotificationHelper.ClearNotificationRedOrList(getApplicationContext());
                }

                // Mirrors the temperature branch with the roles swapped. The level is compared
                // with Config.BATTERY_LEVEL, the visible red or list notification blocks it, and
                // notify_battery_remain picks blue (1) or the green usage notice (2).
                if (info.getLevel() <= Config.BATTERY_LEVEL) {
                    // Notify only once the screen has been on for at least three minutes
                    boolean skip = ON_TIME == -1L || (System.currentTimeMillis() - ON_TIME) < Config.NOTI_MAINTAIN_SCREEN_TIME;

                    if ((!skip && FirebaseRemoteConfig.getInstance().getLong("notify_temperature") == 1L && NotificationHelper.IsNotificationVisible(getApplicationContext(), MainActivity.class, NotificationHelper.NOTI_RED))
                            || (!skip && FirebaseRemoteConfig.getInstance().getLong("notify_temperature") == 2L && NotificationHelper.IsNotificationVisible(getApplicationContext(), MainActivity.class, NotificationHelper.NOTI_APP_LIST_ID))) {
                        skip = true;
                    }

                    if (!skip && !CommonUtil.isNotiEnableGroup(getApplicationContext())) { // 수신동의 그룹 체크
                        skip = true;
                    }

                    if (!skip && ((BatteryApplication) getApplication()).isInterestingActivityVisible()) {
                        skip = true;
                    }

                    if (!skip && FirebaseRemoteConfig.getInstance().getLong("notify_battery_remain") == 1L) {
                        if (!NotificationHelper.IsNotiIncreaseCountAndLimitCheck(getApplicationContext())) {
                            CommonUtil.setNotiClearAlarm(context, NotificationHelper.NOTI_BLUE);
                            CommonUtil.setNotiTime(MonitorService.this.getApplicationContext());
                            NotificationHelper.NotificationBlue(getApplicationContext());
                        }
                    } else if (!skip && FirebaseRemoteConfig.getInstance().getLong("notify_battery_remain") == 2L) {
                        if (!NotificationHelper.IsNotiIncreaseCountAndLimitCheck(getApplicationContext())) {
                            CommonUtil.setNotiClearAlarm(context, NotificationHelper.NOTI_GREEN);
                            CommonUtil.setNotiTime(MonitorService.this.getApplicationContext());
                            NotificationHelper.NotificationBatteryUsageInfo(getApplicationContext());
                        }
                    }
                } else {
                    // A level above the threshold clears whichever battery notification is
                    // showing.
                    NotificationHelper.ClearNotificationGreenOrBlue(getApplicationContext());
                }
            } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
                // Low and okay battery events are forwarded with only their action and no battery
                // extras.
                final Intent updateIntent = new Intent(context, UpdateService.class);
                updateIntent.setAction(Intent.ACTION_BATTERY_LOW);
                context.startService(updateIntent);
            } else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
                final Intent updateIntent = new Intent(context, UpdateService.class);
                updateIntent.setAction(Intent.ACTION_BATTERY_OKAY);
                context.startService(updateIntent);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Bluetooth changes reach UpdateService only when this DeviceSetting check passes;
                // the return ends handling of this broadcast.
                if (DeviceSetting.checkBluetoothExsit(context) == false) {
                    return;
                }

                final Intent updateIntent = new Intent(context, UpdateService.class);
                updateIntent.setAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                context.startService(updateIntent);
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                if (DeviceSetting.checkWifiExsit(getApplicationContext()) == false) {
                    return;
                }

                final Intent updateIntent = new Intent(context, UpdateService.class);
                updateIntent.setAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                context.startService(updateIntent);
            } else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
                // Ringer changes are forwarded only when both the silence and the vibrate checks
                // pass.
                if (DeviceSetting.checkSilenceExsit(context) == false) {
                    return;
                }

                if (DeviceSetting.checkVibrateExsit(context) == false) {
                    return;
                }

                final Intent updateIntent = new Intent(context, UpdateService.class);
                updateIntent.setAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
                context.startService(updateIntent);
            } else if (action.matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                if (DeviceSetting.checkGpsExsit(getApplicationContext()) == false) {
                    return;
                }

                final Intent updateIntent = new Intent(context, UpdateService.class);
                updateIntent.setAction(LocationManager.PROVIDERS_CHANGED_ACTION);
                context.startService(updateIntent);
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action) || Intent.ACTION_POWER_DISCONNECTED.equals(action)
                    || action.equalsIgnoreCase("android.hardware.usb.action.USB_STATE")) {
                // Unplugging closes the charging screen; other power and USB changes need nothing
                if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                    finishChargingActivity();
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // Starts the screen-on clock that the notification checks measure against; e.g. a
                // battery change 60 seconds after this is skipped if
                // Config.NOTI_MAINTAIN_SCREEN_TIME is longer than that.
                ON_TIME = System.currentTimeMillis();
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // Clearing ON_TIME makes every notification check skip until the screen turns on
                // again.
                ON_TIME = -1L;
                // The charging screen is not opened while MainActivity reports itself active.
                if (MainActivity.isActive == true) {
                    return;
                }

                // Registering a null receiver for the sticky battery action just returns the last
                // battery intent, without adding a receiver.
                Intent lastBatteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                // A missing extra gives -1, which isPluggedCheck treats as not plugged in.
                int pluggedState = lastBatteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                if (isPluggedCheck(pluggedState)) {
                    startChargingActivity();
                }
            }
        }
    };

    /**
     * Static time of the last screen-on, in milliseconds; -1 means the screen is off or no
     * screen-on has been seen since onCreate.
     */
    public static long ON_TIME = -1L;
    /**
     * Guards against a second ChargingActivity; set in startChargingActivity and cleared by
     * ChargingActivity itself.
     */
    public static boolean isStart;

    public MonitorService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Resetting here means no notification goes out after the service starts until a screen-on
        // broadcast arrives.
        ON_TIME = -1L;

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction("android.hardware.usb.action.USB_STATE");

        // The receiver lives as long as the service; onDestroy must unregister it, or the
        // registration would outlive the service.
        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Returns true for AC or USB power, and for wireless only when SDK_INT is above 17; e.g. 0 or
     * -1 gives false.
     */
    private boolean isPluggedCheck(int pluggedState) {
        boolean isAC = pluggedState == BatteryManager.BATTERY_PLUGGED_AC;
        boolean isUSB = pluggedState == BatteryManager.BATTERY_PLUGGED_USB;
        boolean isWIRELESS = false;
        if (Build.VERSION.SDK_INT > 17) {
            isWIRELESS = pluggedState == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }
        if (!(isAC || isUSB || isWIRELESS)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Cached once for all instances and fetched on first use from this service's context.
     */
    private static ActivityManager sActivityManager;

    private ActivityManager getActivityManager() {
        if (sActivityManager == null) {
            sActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        }
        return sActivityManager;
    }

    /**
     * True when any running process named exactly like this app's package has foreground
     * importance; a null process list counts as not in the foreground.
     */
    private boolean isAppOnForeground(Context context) {
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                getActivityManager().getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized so that two calls cannot both pass the isStart check before it is set.
     */
    private synchronized void startChargingActivity() {
        // isStart stays true until ChargingActivity.onDestroy clears it, so only one is started.
        if (isStart) {
            return;
        }
        isStart = true;
        Intent intent = new Intent(getApplicationContext(), ChargingActivity.class);
        // The intent starts from a service context, which has no task of its own, so the new-task
        // flag is required.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void finishChargingActivity() {
        // The static accessor returns null when no charging screen exists, and then there is
        // nothing to finish.
        if (ChargingActivity.getsChargingActivity() == null) {
            return;
        }

        ChargingActivity.getsChargingActivity().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding returns no interface.
        return null;
    }

    /**
     * Inner class, so the background work can call the service's searchAppData and its application
     * context.
     */
    class BatteryCountAsync extends AsyncTask<Void, Void, List<BatteryData>> {
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected List<BatteryData> doInBackground(Void... voids) {
            return searchAppData();
        }

        @Override
        protected void onPostExecute(List<BatteryData> data) {
            super.onPostExecute(data);
            // The list may be empty, when the process list is null or every process is filtered
            // out.
            NotificationHelper.NotificationAppShow(getApplicationContext(), data);
        }
    }

    /**
     * Returns a list that is never null and is empty when the process list is null. The first pass
     * lists the packages of running processes and records them in the set, which keeps them out of
     * the second pass, where packages found through running services are added.
     */
    public List<BatteryData> searchAppData() {

        List<BatteryData> list = new ArrayList<>();
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager packageManager = getApplicationContext().getPackageManager();
        BatteryData data = null;
        ActivityManager.RunningAppProcessInfo runningInfo = null;
        ActivityManager.RunningServiceInfo runningServiceInfo = null;
        Set<String> set = new HashSet<>();

        int pid = -1;
        List<ActivityManager.RunningAppProcessInfo> process = am.getRunningAppProcesses();

        // Pre-seeding the set keeps these three fixed packages, including this app's own, out of
        // both passes.
        set.add("com.whaff.whaffapp");
        set.add("com.wf.wfbattery");
        set.add("com.whaff.whafflock");

        if (process != null) {
            for (int k = 0; k < process.size(); k++) {
                runningInfo = process.get(k);
                pid = runningInfo.pid;
                // The process name is used as the package name; a process whose name is no
                // installed package makes the lookup throw, and the catch skips it.
                String packageName = process.get(k).processName;

                PackageInfo packageInfo = null;

                try {
                    packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                    // Packages CommonUtil judges to be system packages, from the info fetched with
                    // signatures, are left out, as are any whose lookup fails.
                    boolean isSystemPkg = CommonUtil.isThisASystemPackage(packageManager, packageInfo);
                    if (isSystemPkg) {
                        continue;
                    }
                } catch (Exception e) {
                    continue;
                }

                ApplicationInfo applicationInfo = null;
                try {
                    applicationInfo = packageManager.getApplicationInfo(packageName, 0);

                    // Skips packages on the must-ignore list, packages already listed and
                    // processes reporting pid 0.
                    if( (IgnorUtil.getMustIgnoreSysPkg().contains(packageName)) ||
                            (set.contains(packageName)) ||
                            (pid == 0) ){
                        continue;
                    }else {
                        data = new BatteryData();
                        data.packageName = packageName;
                        data.appName = applicationInfo.loadLabel(packageManager).toString();
                        data.icon = applicationInfo.loadIcon(packageManager);
                        data.pid = pid;

                        // Recording the package keeps later processes or services of the same
                        // package from adding it again.
                        set.add(data.packageName);
                        list.add(data);
                    }

                } catch (Exception e) {
                    continue;
                }
            }


            // Integer.MAX_VALUE asks for all running services, not a capped number.
            List<ActivityManager.RunningServiceInfo> processInfos = am.getRunningServices(Integer.MAX_VALUE);
            for (int i = 0; i < processInfos.size(); i++) {
                runningServiceInfo = processInfos.get(i);
                pid = runningServiceInfo.pid;
                String packageName = processInfos.get(i).service.getPackageName();
                ApplicationInfo appInfo = null;

                PackageInfo packageInfo = null;

                try {
                    packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                    boolean isSystemPkg = CommonUtil.isThisASystemPackage(packageManager, packageInfo);
                    if (isSystemPkg) {
                        continue;
                    }
                } catch (Exception e) {
                    continue;
                }


                try {
                    // Applies the same filters as the first pass, but here the application info is
                    // only fetched after they pass.
                    if( (IgnorUtil.getMustIgnoreSysPkg().contains(packageName)) ||
                            (pid == 0) ||
                            (set.contains(packageName))  ){
                        continue;
                    }else {
                        appInfo = packageManager.getApplicationInfo(packageName, 0);

                        data = new BatteryData();
                        data.appName = appInfo.loadLabel(packageManager).toString();
                        data.icon = appInfo.loadIcon(packageManager);
                        data.pid = pid;
                        data.packageName = packageName;

                        set.add(data.packageName);
                        list.add(data);
                    }

                } catch (Exception e) {
                    continue;
                }
            }

        }

        // The first pass adds its entries in process-list order, and the service pass appends
        // packages not already present.
        return list;
    }

}
