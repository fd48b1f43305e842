package com.wf.wfbattery.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.wf.wfbattery.BatteryData.BatteryInfo;
import com.wf.wfbattery.Util.NotificationHelper;
import com.wf.wfbattery.config.Config;

/**
 * Started by MonitorService on battery and device-setting changes. Refreshes the ongoing battery
 * status notification when remote config "notify_always" is 1, removes it otherwise, then stops.
 */
public class UpdateService extends Service {

    public UpdateService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Battery changes carry the reading (BatteryInfo.saveToIntent). The other actions carry
        // none, so the reading MonitorService saved last is used.
        BatteryInfo info;
        if (intent != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            info = new BatteryInfo(intent);
        } else {
            info = new BatteryInfo(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        }

        if (FirebaseRemoteConfig.getInstance().getLong(Config.NOTIFY_ALWAYS) == 1L) {
            NotificationHelper.NotificationStatus(getApplicationContext(), info);
        } else {
            NotificationHelper.ClearNotification(getApplicationContext(), NotificationHelper.NOTI_STATUS);
        }

        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
