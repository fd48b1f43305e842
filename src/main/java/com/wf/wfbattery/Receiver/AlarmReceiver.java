/*
 * Handles two alarm broadcasts: one that counts installed user apps and posts a notification when
 * there are many, and one that clears a notification by id. The install check first reschedules
 * itself through CommonUtil, then runs InstallAppAsync. That task counts in a background thread
 * and reports the total on the main thread to an InstallAppCountListner. The notification is
 * posted only when the total reaches NOTI_MIN_INSTALL_COUNT.
 */
package com.wf.wfbattery.Receiver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.wf.wfbattery.Util.CommonUtil;
import com.wf.wfbattery.Util.NotificationHelper;
import com.wf.wfbattery.config.Config;

import java.util.HashSet;
import java.util.List;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    /**
     * Inclusive minimum: a count of 70 posts the notification, 69 does not.
     */
    public final static int NOTI_MIN_INSTALL_COUNT = 70;
    public static String ACTION_INSTALL_CHECK = "action.install.check";
    public static String ACTION_NOTIFY_CLEAR = "action.notify.clear";
    Context mContext;

    public AlarmReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
        // Kept in a field so the listener can still reach the context when the count arrives
        // later.
        mContext = context;
        if (intent.getAction().equals(ACTION_INSTALL_CHECK)) {
            // The next check is scheduled before counting, so the daily chain continues even if
            // the count never completes.
            CommonUtil.setAlarmReceiver(context, System.currentTimeMillis() + Config.NOTI_INSTALL, ACTION_INSTALL_CHECK);
            new InstallAppAsync(context, new InstallAppCountListner() {

                @Override
                public void onComplete(int count) {
                    if (NOTI_MIN_INSTALL_COUNT <= count) {
                        NotificationHelper.NotificationPurple(mContext);
                    }
                }

            }).execute();

        } else if (intent.getAction().equals(ACTION_NOTIFY_CLEAR)) {
            // The notification id comes from the notiId extra and falls back to 0 when the extra
            // is missing.
            NotificationHelper.ClearNotification(context, intent.getIntExtra("notiId", 0));
        }
    }

    public interface InstallAppCountListner {
        public void onComplete(int count);
    }

    /**
     * Static, so it holds only the context and listener passed in, not the receiver instance.
     */
    static public class InstallAppAsync extends AsyncTask<Void, Void, Integer> {

        InstallAppCountListner listner;
        Context context;

        public InstallAppAsync(Context context, InstallAppCountListner listner) {
            this.listner = listner;
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Launcher-visible packages are collected first into a set, so a package with several
            // launcher activities is held once.
            PackageManager pm = context.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> pkgAppsList = pm
                    .queryIntentActivities(mainIntent, 0);

            HashSet<String> mUserApps = new HashSet<String>();
            for (ResolveInfo info : pkgAppsList) {
                mUserApps.add(info.activityInfo.packageName);
            }

            final List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            final Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> resolves = pm.queryIntentActivities(homeIntent, 0);
            // Excluded packages: a fixed list, this app's own package and every package that can
            // act as a home screen.
            HashSet<String> homePackages = new HashSet<String>();
            homePackages.add("com.whaff.whaffapp");
            homePackages.add("com.whaff.avoidwall");
            homePackages.add("com.wf.savanaalarm");
            homePackages.add("com.whaflash.whaflash");
            homePackages.add(context.getPackageName());
            for (ResolveInfo resolve : resolves) {
                homePackages.add(resolve.activityInfo.packageName);
            }

            // An app counts only if it is not flagged as system, not excluded and has a launcher
            // activity. For example, a user-installed home launcher is skipped, and so is a user
            // app with no launcher icon.
            int count = 0;
            for (ApplicationInfo appInfo : packages) {
                String packageName = appInfo.packageName;
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    continue;
                }
                if (homePackages.contains(packageName)) {
                    continue;
                }
                if (mUserApps.contains(packageName)) {
                    count++;
                    continue;
                }
            }
            return count;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread after the background count finishes, so the listener can
            // post notifications directly.
            listner.onComplete( result );
        }
    }
}
