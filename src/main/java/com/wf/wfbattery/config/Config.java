/*
 * Shared constants: battery and temperature thresholds, preference keys, and timing values, most
 * in milliseconds.
 */
package com.wf.wfbattery.config;

public class Config {

    public static final int BATTERY_LEVEL = 20;
    /**
     * In seconds, not milliseconds: 3600 s is one hour.
     */
    public static final long CONFIG_CACHE_SECOND = 3600;
    /**
     * 40 * 60 * 1000 = 2,400,000 ms, which is 40 minutes.
     */
    public static final long FORCE_STOP_APP_SHOW_PERIOD = 40 * 60 * 1000;
    public static final long OPTIMIZE_PERIOD = 20 * 60 * 1000;
    public static final float TEMPERATURE = 34;// degrees Celsius
    public static final String EARTH_ANIMATION = "earth_animation";
    public static final String NOTIFY_ALWAYS = "notify_always";
    public static final String NOTIFY_TEMPERATURE = "notify_temperature";
    public static final String NOTIFY_BATTERY_REMAIN = "notify_battery_remain";
    public static final String LOCK_FB_AD_RATE = "lock_facebook_ad_rate";
    public static final long NOTI_PERIOD = 180 * 60 * 1000;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
     */
    public static final long NOTI_INSTALL = 24 * 60 * 60 * 1000;
    public static final long NOTI_LIMIT_COUNT = 3;
    public static final long NOTI_AUTO_CLEARE_INTERVAL = 60 * 60 * 1000;
    public static final long NOTI_MAINTAIN_SCREEN_TIME = 3 * 60 * 1000;
    public static final int KILL_PER_ADD_MINUTE = 14;
    public static final int REAL_KILL_PER_ADD_MINUTE = 4;
}
