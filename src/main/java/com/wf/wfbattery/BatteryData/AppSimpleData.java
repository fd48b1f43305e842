/*
 * Plain holder for one app's network use, uid, package and usage time.
 */
package com.wf.wfbattery.BatteryData;

/**
 * 处理后的简单App流量
 */

public class AppSimpleData {
    public float useNetwork;
    public int uid;
    public String packageName;
    public long useTime;
}
