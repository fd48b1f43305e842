package com.wf.wfbattery.Util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import com.wf.wfbattery.Activity.AppManagementActivity;
import com.wf.wfbattery.Activity.BatteryInfoActivity;
import com.wf.wfbattery.Activity.MainActivity;
import com.wf.wfbattery.BatteryData.BatteryData;
import com.wf.wfbattery.BatteryData.BatteryInfo;
import com.wf.wfbattery.R;
import com.wf.wfbattery.config.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Posts and clears the app's notifications. Alerts go to the "battery_alert" channel; the ongoing
 * battery status kept by UpdateService goes to the quiet "battery_status" channel. Tapping an
 * alert opens MainActivity with the extra "notification" set to the alert's colour name.
 */
public class NotificationHelper {

    public static final int NOTI_APP_LIST_ID = 1001;
    public static final int NOTI_RED = 1002;
    public static final int NOTI_BLUE = 1003;
    public static final int NOTI_GREEN = 1004;
    public static final int NOTI_PURPLE = 1005;
    public static final int NOTI_STATUS = 1006;

    public static final String CHANNEL_ALERT = "battery_alert";
    public static final String CHANNEL_STATUS = "battery_status";

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Channels exist from API 26. Creating one that already exists only updates its name.
     */
    private static void createChannel(Context context, String channelId, int nameRes, int importance) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getResources().getString(nameRes), importance);
            getManager(context).createNotificationChannel(channel);
        }
    }

    /**
     * The request code is the notification id, so each notification keeps its own extras.
     */
    private static PendingIntent getMainIntent(Context context, int id, String colour) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("notification", colour);
        return PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void notifyAlert(Context context, int id, String colour, int color,
                                    String title, String text, NotificationCompat.Style style) {
        createChannel(context, CHANNEL_ALERT, R.string.noti_channel_alert, NotificationManager.IMPORTANCE_DEFAULT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ALERT)
                .setSmallIcon(R.drawable.main_icon_battery_4)
                .setColor(color)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(getMainIntent(context, id, colour));
        if (style != null) {
            builder.setStyle(style);
        }
        getManager(context).notify(id, builder.build());
    }

    /**
     * Remaining time as on the main screen: main_time2 (minutes only) when the hours are
     * "00", main_time otherwise.
     */
    private static String getTimeText(Context context, List<String> time) {
        if (time.get(0).equals("00")) {
            return String.format(context.getResources().getString(R.string.main_time2), time.get(1));
        }
        return String.format(context.getResources().getString(R.string.main_time), time.get(0), time.get(1));
    }

    private static BatteryInfo getSavedInfo(Context context) {
        return new BatteryInfo(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Battery hot, with the last saved temperature.
     */
    public static void NotificationRed(Context context) {
        float temperature = getSavedInfo(context).getTemperature() / 10f;
        notifyAlert(context, NOTI_RED, "red", Color.rgb(0xE5, 0x39, 0x35),
                String.format(context.getResources().getString(R.string.noti_red_title),
                        CommonUtil.getTemperatureChange(temperature, context)),
                context.getResources().getString(R.string.noti_red_desc), null);
    }

    /**
     * The running apps: their count in the title and one line per app name.
     */
    public static void NotificationAppShow(Context context, List<BatteryData> list) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (BatteryData data : list) {
            style.addLine(data.appName);
        }
        notifyAlert(context, NOTI_APP_LIST_ID, "list", Color.rgb(0xFB, 0x8C, 0x00),
                String.format(context.getResources().getString(R.string.noti_list_title), list.size()),
                context.getResources().getString(R.string.noti_list_desc), style);
    }

    /**
     * Battery low, with the last saved level.
     */
    public static void NotificationBlue(Context context) {
        notifyAlert(context, NOTI_BLUE, "blue", Color.rgb(0x1E, 0x88, 0xE5),
                String.format(context.getResources().getString(R.string.noti_blue_title),
                        getSavedInfo(context).getLevel() + context.getResources().getString(R.string.percent)),
                context.getResources().getString(R.string.noti_blue_desc), null);
    }

    /**
     * Battery low, with the remaining time from CommonUtil.getRemainBatteryTime.
     */
    public static void NotificationBatteryUsageInfo(Context context) {
        BatteryInfo info = getSavedInfo(context);
        notifyAlert(context, NOTI_GREEN, "green", Color.rgb(0x43, 0xA0, 0x47),
                String.format(context.getResources().getString(R.string.noti_green_title),
                        info.getLevel() + context.getResources().getString(R.string.percent)),
                String.format(context.getResources().getString(R.string.noti_green_desc),
                        getTimeText(context, CommonUtil.getRemainBatteryTime(info, context))), null);
    }

    /**
     * Many installed apps. The tap goes through MainActivity, which starts AppManagementActivity
     * from EXTRA_DIRECT_RUN (a full class name).
     */
    public static void NotificationPurple(Context context) {
        createChannel(context, CHANNEL_ALERT, R.string.noti_channel_alert, NotificationManager.IMPORTANCE_DEFAULT);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("notification", "purple");
        intent.putExtra(MainActivity.EXTRA_DIRECT_RUN, AppManagementActivity.class.getName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTI_PURPLE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ALERT)
                .setSmallIcon(R.drawable.main_icon_battery_4)
                .setColor(Color.rgb(0x8E, 0x24, 0xAA))
                .setContentTitle(context.getResources().getString(R.string.noti_purple_title))
                .setContentText(context.getResources().getString(R.string.noti_purple_desc))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        getManager(context).notify(NOTI_PURPLE, notification);
    }

    /**
     * Ongoing battery status: level and temperature in the title, the remaining charge or use
     * time in the text. Posting again updates it in place. The tap opens BatteryInfoActivity.
     */
    public static void NotificationStatus(Context context, BatteryInfo info) {
        createChannel(context, CHANNEL_STATUS, R.string.noti_channel_status, NotificationManager.IMPORTANCE_LOW);

        float temperature = info.getTemperature() / 10f;
        String title = info.getLevel() + context.getResources().getString(R.string.percent)
                + "  " + CommonUtil.getTemperatureChange(temperature, context);
        String text;
        if (info.isCharging()) {
            text = context.getResources().getString(R.string.charging_time) + ": "
                    + getTimeText(context, CommonUtil.getRemainChargeTime(info));
        } else {
            text = context.getResources().getString(R.string.battery_usage_time) + ": "
                    + getTimeText(context, CommonUtil.getRemainBatteryTime(info, context));
        }

        Intent intent = new Intent(context, BatteryInfoActivity.class);
        intent.putExtra("notification", "always");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTI_STATUS, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_STATUS)
                .setSmallIcon(R.drawable.main_icon_battery_4)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .build();
        getManager(context).notify(NOTI_STATUS, notification);
    }

    public static void ClearNotification(Context context, int... ids) {
        NotificationManager manager = getManager(context);
        for (int id : ids) {
            manager.cancel(id);
        }
    }

    /**
     * Clears every alert. The ongoing status stays; UpdateService owns it.
     */
    public static void ClearNotificationAll(Context context) {
        ClearNotification(context, NOTI_APP_LIST_ID, NOTI_RED, NOTI_BLUE, NOTI_GREEN, NOTI_PURPLE);
    }

    public static void ClearNotificationRedOrList(Context context) {
        ClearNotification(context, NOTI_RED, NOTI_APP_LIST_ID);
    }

    public static void ClearNotificationGreenOrBlue(Context context) {
        ClearNotification(context, NOTI_GREEN, NOTI_BLUE);
    }

    /**
     * True while this app shows a notification with the id. The id alone tells the notifications
     * apart; cls is the screen it opens. Before API 23 shown notifications cannot be read, so this
     * is false there.
     */
    public static boolean IsNotificationVisible(Context context, Class<?> cls, int id) {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        StatusBarNotification[] notifications = getManager(context).getActiveNotifications();
        if (notifications == null) {
            return false;
        }
        for (StatusBarNotification notification : notifications) {
            if (notification.getId() == id && context.getPackageName().equals(notification.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True once today's count has reached Config.NOTI_LIMIT_COUNT, so the caller shows nothing.
     * Otherwise counts one more notification for today and returns false. The count starts again
     * each day.
     */
    public static boolean IsNotiIncreaseCountAndLimitCheck(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        int count = 0;
        if (today.equals(preferences.getString("notiCountDay", ""))) {
            count = preferences.getInt("notiCount", 0);
        }
        if (count >= Config.NOTI_LIMIT_COUNT) {
            return true;
        }
        preferences.edit()
                .putString("notiCountDay", today)
                .putInt("notiCount", count + 1)
                .apply();
        return false;
    }
}
