/*
 * Activity shown as a dialog that lets the user pick one of three power modes and apply that
 * mode's device settings. onCreate binds the views, then loadData reads the saved mode number (1
 * super power save, 2 power save, 3 normal) and preselects it along with its preset values, and
 * each row click swaps in another preset. Apply writes haptic feedback, auto-sync, wifi,
 * bluetooth, brightness and screen timeout from the chosen preset, then saves the mode number and
 * closes. Cancel or any pause closes the dialog without applying anything.
 */
package com.wf.wfbattery.Dialog;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.wf.wfbattery.R;
import com.wf.wfbattery.Usage.DeviceSetting;
import com.wf.wfbattery.Util.CommonUtil;

/**
 * 模式切换弹窗
 */

public class LockerChangeModeDialog extends Activity {
    RelativeLayout layoutSuperPowerSaveMode, layoutPowerSaveMode, layoutNormalMode;
    RadioButton radioSuperPowerSaveMode, radioPowerSaveMode, radioNormalMode;
    Button btnCancel, btnApply;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    /**
     * type is the mode number stored under INT_POWER_SAVE_CHECK; brightness and screen-off time
     * (in seconds) come from the chosen preset.
     */
    int type, intBrightness, intScreenOffTime;
    boolean boolWifi, boolBluetooth, boolVibe, boolAutoSync, boolHaptic;
    WifiManager wifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);   //去掉Activity界面的标题  (this为Activity)
        setContentView(R.layout.dialog_locker_mode);

        // Default shared preferences, where the chosen mode number is stored.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = sharedPreferences.edit();

        // initUI has to run first, because loadData and setListener both use the views it looks
        // up.
        initUI();
        loadData();
        setListener();
    }


    //弹窗外失焦，自动关闭弹窗
    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means the dialog never survives going to the background, and any
        // choice not yet applied is dropped.
        finish();
    }


    private void loadData() {
        // A missing key reads as 0, which falls through to the default branch below.
        type = sharedPreferences.getInt("INT_POWER_SAVE_CHECK", 0);
        if (type == 1) { // 超级节电模式
            radioSuperPowerSaveMode.setChecked(true);
            intBrightness = 10;
            intScreenOffTime = 15;
            boolVibe = false;
            boolWifi = false;
            boolBluetooth = false;
            boolAutoSync = false;
            boolHaptic = false;
        } else if (type == 2) { // 省电模式
            radioPowerSaveMode.setChecked(true);
            // This -1 is passed unchanged to CommonUtil.setBrightness on apply, and that method
            // decides how it is handled.
            intBrightness = -1;
            intScreenOffTime = 30;
            boolVibe = false;
            boolWifi = false;
            boolBluetooth = false;
            boolAutoSync = true;
            boolHaptic = true;
        } else if (type == 3) { // 普通模式
            radioNormalMode.setChecked(true);
            intBrightness = 255;
            intScreenOffTime = 60;
            boolVibe = false;
            boolWifi = true;
            boolBluetooth = true;
            boolAutoSync = true;
            boolHaptic = true;
        } else { // 默认(0或其他值)按超级节电模式处理
            radioSuperPowerSaveMode.setChecked(true);
            radioSuperPowerSaveMode.setChecked(true);
            intBrightness = 10;
            intScreenOffTime = 15;
            boolVibe = false;
            boolWifi = false;
            boolBluetooth = false;
            boolAutoSync = false;
            boolHaptic = false;
        }
    }

    private void initUI() {
        layoutSuperPowerSaveMode = (RelativeLayout) findViewById(R.id.layoutSuperPowerSaveMode);
        layoutPowerSaveMode = (RelativeLayout) findViewById(R.id.layoutPowerSaveMode);
        layoutNormalMode = (RelativeLayout) findViewById(R.id.layoutNormalMode);
        radioSuperPowerSaveMode = (RadioButton) findViewById(R.id.radioSuperPowerSaveMode);
        radioPowerSaveMode = (RadioButton) findViewById(R.id.radioPowerSaveMode);
        radioNormalMode = (RadioButton) findViewById(R.id.radioNormalMode);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnApply = (Button) findViewById(R.id.btnApply);
    }

    private void setListener() {
        // The row handlers keep exactly one radio checked by setting all three on each click, then
        // load that mode's preset.
        layoutSuperPowerSaveMode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                radioSuperPowerSaveMode.setChecked(true);
                radioPowerSaveMode.setChecked(false);
                radioNormalMode.setChecked(false);
                intBrightness = 10;
                intScreenOffTime = 15;
                boolVibe = false;
                boolWifi = false;
                boolBluetooth = false;
                boolAutoSync = false;
                boolHaptic = false;
                // Updating type here is what makes apply save the mode that was picked.
                type = 1;
            }
        });

        layoutPowerSaveMode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                radioSuperPowerSaveMode.setChecked(false);
                radioPowerSaveMode.setChecked(true);
                radioNormalMode.setChecked(false);
                intBrightness = -1;
                intScreenOffTime = 30;
                boolVibe = false;
                boolWifi = false;
                boolBluetooth = false;
                boolAutoSync = true;
                boolHaptic = true;
                type = 2;
            }
        });

        layoutNormalMode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                radioSuperPowerSaveMode.setChecked(false);
                radioPowerSaveMode.setChecked(false);
                radioNormalMode.setChecked(true);
                intBrightness = 255;
                intScreenOffTime = 60;
                boolVibe = false;
                boolWifi = true;
                boolBluetooth = true;
                boolAutoSync = true;
                boolHaptic = true;
                type = 3;
            }
        });

        btnApply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setMode();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LockerChangeModeDialog.this.finish();
            }
        });
    }

    /**
     * Each hardware setting is applied only when the matching DeviceSetting check passes, but the
     * mode number is saved and the dialog closes in every case.
     */
    private void setMode() {
        //触感反馈
        Settings.System.putInt(getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, boolHaptic ? 1 : 0);
        // Passes the preset's auto-sync flag; CommonUtil decides what true and false do.
        CommonUtil.turnAutoSyncOff(boolAutoSync);


        if (DeviceSetting.checkWifiExsit(getApplicationContext())) {
            wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifi.setWifiEnabled(boolWifi);
        }
        if (DeviceSetting.checkBluetoothExsit(getApplicationContext())) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (boolBluetooth)
                bluetoothAdapter.enable();
            else
                bluetoothAdapter.disable();
        }
        if (DeviceSetting.checkLightExsit(getApplicationContext())) {
            //light
            CommonUtil.setBrightness(getApplicationContext(), intBrightness);

            //time
            CommonUtil.setScreenTimeout(getApplicationContext(), intScreenOffTime * 1000);
        }

        editor.putInt("INT_POWER_SAVE_CHECK", type);
        // commit writes the mode number synchronously before the activity finishes.
        editor.commit();

        finish();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Takes the decor view's hit rectangle so touches can be tested against the dialog's
        // bounds.
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);

        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
            // Returning false without calling super means a touch outside the bounds reaches no
            // view, and the dialog stays open.
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }
}
