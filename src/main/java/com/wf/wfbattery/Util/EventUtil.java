/*
 * Logs Firebase Analytics events with an empty parameter bundle. Each event name is a fixed prefix
 * joined to the caller's string, and the methods differ only in that prefix.
 */
package com.wf.wfbattery.Util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class EventUtil {
    /**
     * The event name is "WF_open_" followed by the package string exactly as given.
     */
    public static void selectContent(Context context, String pkg){
        Bundle bundle = new Bundle();
        FirebaseAnalytics.getInstance(context).logEvent("WF_open_"+pkg,bundle);

    }

    public static void facebookClick(Context context, String desc){
        Bundle bundle = new Bundle();
        FirebaseAnalytics.getInstance(context).logEvent("WF_facebook_"+desc,bundle);
    }

    public static void admobClick(Context context, String desc){
        Bundle bundle = new Bundle();

        FirebaseAnalytics.getInstance(context).logEvent("WF_admob_"+desc,bundle);
    }

    public static void btnClick(Context context, String desc){
        Bundle bundle = new Bundle();

        FirebaseAnalytics.getInstance(context).logEvent("WF_click_"+desc,bundle);
    }

    public static void notiClick(Context context, String desc){
        Bundle bundle = new Bundle();

        FirebaseAnalytics.getInstance(context).logEvent("WF_notify_"+desc,bundle);
    }
}
