/*
 * Runs as a started service that scans running apps in the background and re-arms an alarm to
 * start itself again after CHECK_DATA_INTERVAL. This happens only on starts that carry a non-null
 * intent. BatteryCountAsync calls searchAppData off the main thread and hands the result to
 * NotificationHelper when it holds more than ten entries. searchAppData walks running processes,
 * then running services, and builds one BatteryData per non-system package. One set serves both to
 * skip fixed package names and to drop duplicates across the two passes.
 */
package com.wf.wfbattery.Service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import com.wf.wfbattery.BatteryData.BatteryData;
import com.wf.wfbattery.Util.CommonUtil;
import com.wf.wfbattery.Util.IgnorUtil;
import com.wf.wfbattery.Util.NotificationHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CheckBatteryDataService extends Service {
    AlarmManager alarmManager;
    /**
     * One hour in milliseconds (3,600,000), used as the delay before the next self-start.
     */
    public static int CHECK_DATA_INTERVAL = 60 * 60 * 1000;
    PowerManager powerManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no interface; the service works only as a started service.
        return null;
    }

    public CheckBatteryDataService() {
    }

    class BatteryCountAsync extends AsyncTask<Void, Void, List<BatteryData>> {

        @Override
        protected List<BatteryData> doInBackground(Void... voids) {
            return searchAppData();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<BatteryData> datas) {

            super.onPostExecute(datas);
            // Eleven or more apps trigger the notification; exactly ten does not.
            if (datas.size() > 10) {
                NotificationHelper.NotificationAppShow(getApplicationContext(), datas);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves nothing to wrap in a PendingIntent, so no scan runs and no alarm is
        // set.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The PendingIntent wraps the intent that started the service, so the alarm restarts it
        // with the same extras; request code 0 with FLAG_UPDATE_CURRENT keeps a single matching
        // PendingIntent.
        PendingIntent sender = PendingIntent.getService(getApplicationContext(),
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //앱체크
        new BatteryCountAsync().execute();

        // 다시 알람을 설정해준다.
        alarmManager.cancel(sender);
        // Cancelling first leaves at most one pending alarm for this PendingIntent.
        // ELAPSED_REALTIME counts from boot and does not wake a sleeping device, so the next run
        // can be late. The scan started above is not awaited.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + CHECK_DATA_INTERVAL, sender);

        return super.onStartCommand(intent, flags, startId);
    }

    public List<BatteryData> searchAppData() {
        List<BatteryData> mList = new ArrayList<BatteryData>();

        ActivityManager am = (ActivityManager) this
                .getApplicationContext().getSystemService(
                        Context.ACTIVITY_SERVICE);
        PackageManager pm = getApplicationContext().getPackageManager();

        // 이미 확인한 패키지명
        Set<String> uniqProcess = new HashSet<String>();

        PackageInfo packageInfoSystem;
        // If the process list is null, the service pass below is skipped too and the result is
        // empty.
        List<ActivityManager.RunningAppProcessInfo> appsList = am
                .getRunningAppProcesses();
        // 특정앱 제외
        uniqProcess.add("com.whaff.whaffapp");
        // Seeding the seen-set with these names makes both passes treat them as already found, so
        // they never appear in the result.
        uniqProcess.add("com.wf.wfbattery");
        uniqProcess.add("com.whaff.whafflock");

        if (appsList != null) {
            for (int i = 0; i < appsList.size(); i++) {
                int appPid = appsList.get(i).pid;
                String appProcessName = appsList.get(i).processName;

                try {
                    // The process name is used as a package name. A process whose name is not a
                    // package, such as one with a suffix, throws and is silently skipped by the
                    // catch below.
                    packageInfoSystem = pm.getPackageInfo(appProcessName,
                            PackageManager.GET_SIGNATURES);
                    if (!CommonUtil.isThisASystemPackage(pm, packageInfoSystem)) {
                        ApplicationInfo app;
                        app = pm.getApplicationInfo(appProcessName, 0);

                        if (IgnorUtil.getMustIgnoreSysPkg().contains(appProcessName)) {
                            continue;
                        }
                        // 예외처리
                        if (uniqProcess.contains(appProcessName)) {
                            continue;
                        }
                        // A pid of 0 means there is no live process, so the entry is dropped.
                        if (appPid == 0) {
                            continue;
                        }
                        BatteryData batteryData = new BatteryData();
                        batteryData.packageName = appProcessName;

                        batteryData.appName = app.loadLabel(pm).toString();
                        batteryData.icon = app.loadIcon(pm);

                        batteryData.pid = appPid;
                        // Recording the package makes later processes or services of the same
                        // package skip it, so each package appears once, with the first pid seen.
                        uniqProcess.add(batteryData.packageName);
                        mList.add(batteryData);
                    }

                } catch (Exception ex) {
                }
            }

            // Integer.MAX_VALUE asks for every running service. Packages already taken in the
            // process pass are skipped by the seen-set, so this pass adds only packages not yet in
            // the list.
            List<ActivityManager.RunningServiceInfo> appsServiceList = am
                    .getRunningServices(Integer.MAX_VALUE);
            for (int i = 0; i < appsServiceList.size(); i++) {
                int appPid = appsServiceList.get(i).pid;

                String appProcessName = appsServiceList.get(i).service.getPackageName();
                try {
                    packageInfoSystem = pm.getPackageInfo(appProcessName,
                            PackageManager.GET_SIGNATURES);
                    if (!CommonUtil.isThisASystemPackage(pm, packageInfoSystem)) {
                        ApplicationInfo app;
                        app = pm.getApplicationInfo(appProcessName, 0);

                        if( IgnorUtil.getMustIgnoreSysPkg().contains( appProcessName )) {
                            continue;
                        }
                        // 예외처리
                        if (appPid == 0) {
                            continue;
                        }
                        if (uniqProcess.contains(appProcessName)) {
                            continue;
                        }
                        BatteryData batteryData = new BatteryData();
                        batteryData.appName = app.loadLabel(pm).toString();
                        batteryData.icon = app.loadIcon(pm);
                        batteryData.pid = appPid;
                        batteryData.packageName = appProcessName;
                        uniqProcess.add(batteryData.packageName);
                        mList.add(batteryData);
                    }

                } catch (Exception ex) {
                }
            }

        }


        // Entries keep discovery order: the process pass first, then the service pass.
        return mList;

    }

}
