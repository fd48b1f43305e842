package com.wf.wfbattery;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.wf.wfbattery.Service.CheckBatteryDataService;

/**
 * Counts the app's started activities, so services can tell whether one of its screens is in
 * view, and starts CheckBatteryDataService, which then re-arms its own hourly alarm.
 */
public class BatteryApplication extends Application {

    /**
     * Activities between onStart and onStop. Only touched on the main thread.
     */
    private int mStartedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                mStartedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mStartedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // The service needs an intent: it passes it on to the alarm that starts it again.
        startService(new Intent(getApplicationContext(), CheckBatteryDataService.class));
    }

    /**
     * True while at least one of the app's activities is started.
     */
    public boolean isInterestingActivityVisible() {
        return mStartedActivities > 0;
    }
}
