/*
 * Serializable record of one app's usage: package and app name, last use and event, launch count,
 * time span, foreground time.
 */
package com.wf.wfbattery.Usage;

import java.io.Serializable;

public class UsageDb implements Serializable {
    public String packageName;
    public String appName;
    public long lastTimeUsed;
    public int lastEvent;
    public int launchCount;
    public long firstStamp;
    public long lastStamp;
    public long totalTimeInForeground;

    @Override
    public String toString() {
        return super.toString();
    }
}
