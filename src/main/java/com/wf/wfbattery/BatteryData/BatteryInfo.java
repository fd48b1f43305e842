package com.wf.wfbattery.BatteryData;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

/**
 * One battery reading. It is read from an ACTION_BATTERY_CHANGED broadcast (or an intent filled by
 * saveToIntent, which uses the same BatteryManager extras) or from the values that
 * saveToSharedPreferences stored. Level and scale are kept raw; getLevel turns them into percent.
 */
public class BatteryInfo {
    private static final String PREF_LEVEL = "battery_level";
    private static final String PREF_SCALE = "battery_scale";
    private static final String PREF_TEMPERATURE = "battery_temperature";
    private static final String PREF_VOLTAGE = "battery_voltage";
    private static final String PREF_TECHNOLOGY = "battery_technology";
    private static final String PREF_PLUGGED = "battery_plugged";
    private static final String PREF_STATUS = "battery_status";

    private int level;
    /**
     * -1 when the reading carries no scale; the level is then taken as a percent already.
     */
    private int scale;
    private int temperature;
    private int voltage;
    private String technology;
    private int plugged;
    private int status;

    public BatteryInfo(Intent intent) {
        level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        if (technology == null) {
            technology = "";
        }
    }

    /**
     * Nothing stored yet gives level 0, not plugged and not charging.
     */
    public BatteryInfo(SharedPreferences sp) {
        level = sp.getInt(PREF_LEVEL, 0);
        scale = sp.getInt(PREF_SCALE, -1);
        temperature = sp.getInt(PREF_TEMPERATURE, 0);
        voltage = sp.getInt(PREF_VOLTAGE, 0);
        technology = sp.getString(PREF_TECHNOLOGY, "");
        plugged = sp.getInt(PREF_PLUGGED, 0);
        status = sp.getInt(PREF_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
    }

    public void saveToSharedPreferences(SharedPreferences sp) {
        sp.edit()
                .putInt(PREF_LEVEL, level)
                .putInt(PREF_SCALE, scale)
                .putInt(PREF_TEMPERATURE, temperature)
                .putInt(PREF_VOLTAGE, voltage)
                .putString(PREF_TECHNOLOGY, technology)
                .putInt(PREF_PLUGGED, plugged)
                .putInt(PREF_STATUS, status)
                .apply();
    }

    public void saveToIntent(Intent intent) {
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, scale);
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
        intent.putExtra(BatteryManager.EXTRA_VOLTAGE, voltage);
        intent.putExtra(BatteryManager.EXTRA_TECHNOLOGY, technology);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    /**
     * Percent: level 50 of scale 200 gives 25.
     */
    public int getLevel() {
        if (scale > 0) {
            return level * 100 / scale;
        }
        return level;
    }

    /**
     * Tenths of a degree Celsius, so 315 is 31.5 °C.
     */
    public int getTemperature() {
        return temperature;
    }

    /**
     * Millivolts.
     */
    public int getVoltage() {
        return voltage;
    }

    public String getTechnology() {
        return technology;
    }

    /**
     * BatteryManager.BATTERY_PLUGGED_* (1 AC, 2 USB, 4 wireless), 0 on battery.
     */
    public int getPlugged() {
        return plugged;
    }

    /**
     * True while the battery status is charging or full.
     */
    public boolean isCharging() {
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }
}
