/*
 * Checks work that AlarmReceiver alarms trigger, reusing MonitorServiceTest's helpers for sending
 * broadcasts, installing packages and reading notifications. fireNext() takes the next scheduled
 * alarm, checks that it targets AlarmReceiver with the expected action at roughly the expected
 * delay, fires it, and lets the result settle. One test follows boot through two install checks to
 * the purple notification and the screen its tap opens; the other has a clear alarm remove one
 * notification.
 */
package com.wf.wfbattery.Receiver;

import static com.wf.wfbattery.Service.MonitorServiceTest.nm;
import static com.wf.wfbattery.Service.MonitorServiceTest.send;
import static com.wf.wfbattery.Service.MonitorServiceTest.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import com.wf.wfbattery.Activity.AppManagementActivity;
import com.wf.wfbattery.Activity.MainActivity;
import com.wf.wfbattery.Service.MonitorService;
import com.wf.wfbattery.Service.MonitorServiceTest;
import com.wf.wfbattery.Util.CommonUtil;
import com.wf.wfbattery.Util.NotificationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records each alarm's PendingIntent, so tests can inspect the alarm and fire it by
     * hand.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** Fires the next alarm, which must be AlarmReceiver's with this action, about delay ahead. */
    private void fireNext(String action, long delay) throws InterruptedException {
        // Peeks without removing; fireAlarm below fires this alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
        // Allows a 10 s margin between the trigger time and now + delay.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - delay) < 10000);
        alarms.fireAlarm(alarm);
        settle();
    }

    /** An installed app whose activity answers these intents. */
    private void install(String pkg, int flags, Intent... answers) {
        MonitorServiceTest.install(pkg, flags);
        for (Intent answer : answers) {
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = new ActivityInfo();
            resolve.activityInfo.packageName = pkg;
            resolve.activityInfo.name = pkg + ".Main";
            // Registers pkg.Main as an answer to each given intent, for example a launcher or home
            // query.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(answer, resolve);
        }
    }

    @Test
    public void bootStartsMonitoringAndTheInstallCheckPostsPurpleFrom70UserApps() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        for (int i = 0; i < 69; i++) {
            install("com.example.user" + i, 0, launcher);
        }
        // Besides the 69 ordinary apps, a home app, the listed whaff package and a system app are
        // installed, and the first check below posts nothing.
        install("com.example.home", 0, launcher, new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_HOME));
        install("com.whaff.whaffapp", 0, launcher);
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM, launcher);

        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(MonitorServiceTest.nextStarted(MonitorService.class));

        // The first install check is scheduled about an hour after boot.
        fireNext(AlarmReceiver.ACTION_INSTALL_CHECK, 3600000L);
        assertNull(nm().getNotification(NotificationHelper.NOTI_PURPLE));
        install("com.example.user69", 0, launcher);
        // After one more ordinary app, the check fired roughly a day later posts the purple
        // notification.
        fireNext(AlarmReceiver.ACTION_INSTALL_CHECK, 24 * 3600000L);
        Intent tap = shadowOf(nm().getNotification(NotificationHelper.NOTI_PURPLE).contentIntent).getSavedIntent();
        assertEquals("purple", tap.getStringExtra("notification"));

        // MainActivity, created with the notification's tap intent ("notification" = "purple"),
        // forwards to AppManagementActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).create().get();
        assertEquals(AppManagementActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clearAlarmCancelsTheNotificationItCarries() throws Exception {
        NotificationHelper.NotificationRed(app);
        NotificationHelper.NotificationBlue(app);
        CommonUtil.setNotiClearAlarm(app, NotificationHelper.NOTI_RED);
        // The clear alarm fires about an hour later and cancels only the red notification it
        // carries; blue stays.
        fireNext(AlarmReceiver.ACTION_NOTIFY_CLEAR, 3600000L);
        assertNull(nm().getNotification(NotificationHelper.NOTI_RED));
        assertNotNull(nm().getNotification(NotificationHelper.NOTI_BLUE));
    }
}
