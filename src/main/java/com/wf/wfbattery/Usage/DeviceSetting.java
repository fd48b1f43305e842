/*
 * Static helpers that read and change device toggles (airplane mode, GPS, Bluetooth, master sync,
 * auto-rotation, Wi-Fi, screen timeout, brightness, mobile data and ringer mode) through system
 * settings tables and system services. Most controls come as a set of three: a getter for the
 * current state, a setter that applies a new one, and a check method that reports whether the
 * control can be used on this device. The class holds no state, so every call asks the system
 * afresh. Where a read can fail, most methods catch the error, print it and fall back to false or
 * 0.
 */
package com.wf.wfbattery.Usage;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DeviceSetting {
    /**
     * Reads the airplane-mode flag as an int, where any non-zero value means on; a missing setting
     * defaults to 0, so it reads as off rather than throwing.
     */
    public static boolean getPlaneEnabled(Context context) {
            boolean isEnabled;
            // From API 17 the flag is read from the global settings table; older versions read the
            // system table.
            if (Build.VERSION.SDK_INT >= 17) {
                isEnabled = Settings.Global.getInt(context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            } else {
                isEnabled = Settings.System.getInt(context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            }
            return isEnabled;
    }

     /**
      * Below API 17 it writes the flag and then broadcasts the airplane-mode change with a "state"
      * extra, so that components listening for that action act on the new value; from API 17 on it
      * does not change the setting at all, and the state changes only if the user does it on the
      * settings screen it opens.
      */
     public static void setPlaneEnabled(Context context, boolean enble) {
        if (Build.VERSION.SDK_INT < 17) {
            Settings.System.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, enble ? 1 : 0);
            Intent mIntent = new Intent("android.intent.action.AIRPLANE_MODE");
            mIntent.putExtra("state", enble);
            context.sendBroadcast(mIntent);
        }else{
            // Apps can no longer toggle airplane mode directly; open the wireless settings instead
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.startActivity(intent);
        }

    }

    /**
     * Unlike getPlaneEnabled, this reads with no default, so a missing setting throws
     * SettingNotFoundException and yields false; it reads the system table whatever the API level.
     */
    public static boolean checkPlaneExsit(Context context){
        try {
            Settings.System.getInt(context.getContentResolver(),Settings.Global.AIRPLANE_MODE_ON);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }



    /**
     * Gives false both when the location service is unavailable and when the GPS provider is
     * switched off, without telling the two apart.
     */
    public static boolean getGpsEnabled(Context context) {
        boolean isEnabled = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if(locationManager!=null) isEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isEnabled;
    }

    /**
     * Reports only whether the location service exists; it does not look at whether a GPS provider
     * is present.
     */
    public static boolean checkGpsExsit(Context context){
        boolean isEnabled = true;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if(locationManager==null) isEnabled = false;
      return isEnabled;
    }

    /**
     * getDefaultAdapter returns null on devices without Bluetooth, which maps to false here.
     */
    public static boolean getBluetoothEnabled(Context context) {
        boolean isEnabled = false;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter != null) isEnabled = mBluetoothAdapter.isEnabled();
        return isEnabled;
    }

    /**
     * enable and disable return before the radio has finished changing state, so
     * getBluetoothEnabled called right afterwards may still report the old value; with no adapter
     * the call does nothing.
     */
    public static void setBluetoothEnabled(Context context, boolean enble) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
         if(mBluetoothAdapter != null){
             if(enble)
                 mBluetoothAdapter.enable();
             else
                 mBluetoothAdapter.disable();
        }
    }

    public static boolean checkBluetoothExsit(Context context){
        boolean isEnabled = true;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter == null) isEnabled = false;
        return isEnabled;
    }

    /**
     * Master sync is one switch shared by all accounts, so the context is not used.
     */
    public static boolean getSyncAutomaticallyEnabled(Context context) {
        boolean isEnabled = false;
        isEnabled = ContentResolver.getMasterSyncAutomatically() ;
        return isEnabled;
    }

    public static void setSyncAutomaticallyEnabled(Context context, boolean enble) {
        ContentResolver.setMasterSyncAutomatically(enble);
    }

    /**
     * Always reports the control as available, as do checkSilenceExsit and checkVibrateExsit.
     */
    public static boolean checkSyncAutomaticallyExsit(Context context){
        return true;
    }

    /**
     * Auto-rotation counts as on only when the stored value is exactly 1; a missing setting is
     * printed and reported as off.
     */
    public static boolean getOriantationEnabled(Context context) {
        boolean isEnabled = false;
        int value = 0;
        try {
            value = Settings.System.getInt(context.getContentResolver(),Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        if(value == 1) isEnabled = true;
        return isEnabled;
    }

    /**
     * Writes 1 to turn auto-rotation on and 0 to lock the current orientation.
     */
    public static void setOriantationEnabled(Context context, boolean enble) {
        if(enble)
            Settings.System.putInt(context.getContentResolver(),Settings.System.ACCELEROMETER_ROTATION, 1);
         else
            Settings.System.putInt(context.getContentResolver(),Settings.System.ACCELEROMETER_ROTATION, 0);
    }

    public static boolean checkOriantationExsit(Context context){
        try {
             Settings.System.getInt(context.getContentResolver(),Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
             e.printStackTrace();
              return false;
        }
        return true;
    }


    /**
     * Gives false when the Wi-Fi service is unavailable as well as when Wi-Fi is off.
     */
    public static boolean getWifiEnabled(Context context) {
        boolean isEnabled = false;
        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if(mWifiManager!=null) isEnabled = mWifiManager.isWifiEnabled();
        return isEnabled;
    }

    /**
     * Does nothing if the Wi-Fi service is unavailable; the boolean returned by setWifiEnabled is
     * not passed back to the caller.
     */
    public static void setWifiEnabled(Context context, boolean enble) {
        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if(mWifiManager != null)
            mWifiManager.setWifiEnabled(enble);
    }

    public static boolean checkWifiExsit(Context context){
        boolean isEnabled = true;
        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if(mWifiManager==null) isEnabled = false;
        return isEnabled;
    }

    /**
     * Returns the screen-off timeout in milliseconds; if the read fails for any reason the error
     * is printed and 0 is returned, which callers cannot tell apart from a stored 0.
     */
    public static int getScreenTimeout(Context context){
        int value = 0;
        try{
            value =  Settings.System.getInt(context.getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT);
        }catch (Exception e){
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Any exception from the write, such as a SecurityException, is printed and not rethrown, so
     * the caller gets no signal whether the timeout was applied.
     */
    public static void setScreenTimeout(Context context, int value){
        try{
         Settings.System.putInt(context.getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT ,value);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only a missing setting yields false here; other exceptions reach the caller, unlike in
     * getScreenTimeout.
     */
    public static boolean getScreenTimeoutExsit(Context context){
        try {
            Settings.System.getInt(context.getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
        return true;
    }

    public static boolean checkSilenceExsit(Context context){
        return true;
    }


    /**
     * Returns true only for the automatic mode; manual mode or a failed read gives false.
     */
    public static boolean getBrightnessAutoEnabled(Context context){
        int value = 0;
        try{
            value = Settings.System.getInt(context.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return value == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }

    public static void setBrightnessAutoEnabled(Context context, boolean enble){
        if(enble){
            Settings.System.putInt(context.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        }else {
            Settings.System.putInt(context.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
    }

    /**
     * Converts the stored 0..255 brightness to a percentage with integer division, which rounds
     * down: a stored 128 gives 12800 / 255 = 50, and any failed read gives 0.
     */
    public static int getBrightnessPersent(Context context){
        int value = 0;
        try{
            int currentBrightness = Settings.System.getInt(context.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);
            value = currentBrightness * 100/ 255;
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
        return value;
    }

    /**
     * Maps the percentage back to 0..255 and truncates: 50 gives 127.5, stored as 127, so reading
     * 128 and writing back the same 50 percent lowers the stored value by one. percent is used as
     * given, so inputs outside 0..100 give values outside 0..255.
     */
    public static void setBrightnessPersent(Context context, int percent){
        int value = (int)(255 * (percent / 100f) );
        Settings.System.putInt(context.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS,value);
    }

    /**
     * Brightness control is reported unavailable for one device picked out by its product and
     * brand strings; elsewhere it counts as available only when the brightness mode reads back as
     * automatic or manual.
     */
    public static boolean checkLightExsit(Context context) {
        if (Build.PRODUCT.equals("tg03") && Build.BRAND.equals("KDDI")) {
            return false;
        } else {
            int value = 0;
            try {
                value = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return value == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC || value == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        }
    }

    /**
     * Reaches the connectivity service object by reflection: it reads the private mService field
     * of the ConnectivityManager's runtime class, then invokes getMobileDataEnabled on the object
     * stored there.
     */
    public static boolean getMobileDataEnabledMethod(Context context){
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {  Field iConnectivityManagerField = null;
               // getDeclaredField searches only the exact runtime class, not its superclasses, so
               // the field must be declared on that class itself.
               iConnectivityManagerField = Class.forName(mConnectivityManager.getClass().getName()).getDeclaredField("mService");
               iConnectivityManagerField.setAccessible(true);
               Object iConnectivityManager = iConnectivityManagerField.get(mConnectivityManager);
               // getDeclaredMethod likewise finds only methods declared on the service object's
               // own class.
               Method getMobileDataEnabledMethod = Class.forName(iConnectivityManager.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");
               getMobileDataEnabledMethod.setAccessible(true); //打开私有属性的访问权限
              return  (boolean) getMobileDataEnabledMethod.invoke(iConnectivityManager);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Each reflective failure caught above ends here, so false means either mobile data is off
        // or the state could not be read.
        return false;
    }

    /**
     * Follows the same reflective path as the getter but invokes setMobileDataEnabled(boolean) on
     * the service; any caught failure is printed and no change is made.
     */
    public static void setMobileDataEnabledMethod(Context context, boolean enble){

        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {  Field iConnectivityManagerField = null;
            iConnectivityManagerField = Class.forName(mConnectivityManager.getClass().getName()).getDeclaredField("mService");
            iConnectivityManagerField.setAccessible(true);
            Object iConnectivityManager = iConnectivityManagerField.get(mConnectivityManager);
            Method setMobileDataEnabledMethod = Class.forName(iConnectivityManager.getClass().getName()).getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true); //打开私有属性的访问权限
            setMobileDataEnabledMethod.invoke(iConnectivityManager, enble);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports only that the connectivity service exists; it does not check whether the reflective
     * calls in the getter and setter will succeed.
     */
    public static boolean checkMobileDataExsit(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
         if(mConnectivityManager==null)
             return false;

        return true;
    }

    public static boolean checkVibrateExsit(Context context){
            return true;
    }

    /**
     * True only in vibrate mode; normal and silent both give false.
     */
    public static boolean getVibrateEnabled(Context context) {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
            return true;
        return false;
    }

    /**
     * Turning vibrate off switches the ringer to silent, not to normal ringing.
     */
    public static void setVibrateEnabled(Context context, boolean enble) {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);// 音频管理器

           if(enble)
               mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            else
               mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }

    /**
     * True only in silent mode, so vibrate mode does not count as silent here.
     */
    public static boolean getSilenceEnabled(Context context) {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
            return true;

        return false;
    }

    /**
     * When silence is turned off, the new mode depends on the current ringer mode: vibrate stays
     * vibrate, and any other mode, silent included, becomes normal.
     */
    public static void setSilenceEnabled(Context context, boolean enble) {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);// 音频管理器

        if(enble)
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        else
        {
            // getVibrateEnabled reads the ringer mode as it is before this method changes it, so
            // this check has to come before the setRingerMode calls in this branch.
            if(getVibrateEnabled(context))
            {
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            }
            else
            {
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        }

    }
}
