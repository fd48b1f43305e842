/*
 * Mutable record of one app's label, icon, package, ids, network use and usage time, as drawn by
 * the list adapters.
 */
package com.wf.wfbattery.BatteryData;

import android.graphics.drawable.Drawable;

public final class BatteryData {
    public float useNetwork;
    public String appName = "";
    public Drawable icon = null;
    public String packageName = "";
    public int uid;
    public long useTime;
    public int pid;
}
