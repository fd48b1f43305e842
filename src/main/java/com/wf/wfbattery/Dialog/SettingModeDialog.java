/*
 * Shows a power-saving mode preset, passed in as intent extras, in a dialog-styled screen and
 * writes that preset to the device when the user taps Apply. onCreate first reads every extra into
 * fields. Then initUI binds the views, setData fills them and setListener wires the two buttons,
 * in that order because each step uses what the one before set. Apply stores the mode type in
 * default shared preferences, then changes haptic feedback, auto sync, Wi-Fi, Bluetooth, screen
 * timeout and brightness. Type 1 also opens SuperPowerSaveModeActivity. Touches outside the window
 * are ignored.
 */
package com.wf.wfbattery.Dialog;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.wf.wfbattery.Activity.SuperPowerSaveModeActivity;
import com.wf.wfbattery.R;
import com.wf.wfbattery.Usage.DeviceSetting;
import com.wf.wfbattery.Util.CommonUtil;

public class SettingModeDialog extends Activity {
    Button btnApply, btnCancel;
    TextView txtTitle, txtDescription;
    ImageView imgSmall, imgLarge;
    String strDescription;
    String strTitle;
    int intBrightness, intScreenOffTime;
    int smallIcon, largeIcon;
    /**
     * Mode type. It is stored as INT_POWER_SAVE_CHECK on Apply, and a value of 1 makes Apply skip
     * setting brightness directly and open SuperPowerSaveModeActivity instead.
     */
    int type;
    boolean boolVibe, boolWifi, boolBluetooth, boolAutoSync, boolHaptic;
    WifiManager wifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar is removed before setContentView, because window features must be
        // requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_mode);

        strDescription = getIntent().getStringExtra("DESCRIPTION");
        strTitle = getIntent().getStringExtra("TITLE");
        intBrightness = getIntent().getIntExtra("SCREEN_BRIGHTNESS", -1);
        intScreenOffTime = getIntent().getIntExtra("SCREEN_OFF_TIME", 0);
        boolVibe = getIntent().getBooleanExtra("VIBE", false);
        boolWifi = getIntent().getBooleanExtra("WIFI", false);
        boolBluetooth = getIntent().getBooleanExtra("BLUETOOTH", false);
        boolAutoSync = getIntent().getBooleanExtra("AUTO_SYNC", false);
        boolHaptic = getIntent().getBooleanExtra("HAPTIC", false);
        smallIcon = getIntent().getIntExtra("SMALL_ICON", 0);
        largeIcon = getIntent().getIntExtra("LARGE_ICON", 0);
        type = getIntent().getIntExtra("TYPE", 0);

        initUI();
        setData();
        setListener();
    }

    private void initUI() {
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnApply = (Button) findViewById(R.id.btnApply);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        imgSmall = (ImageView) findViewById(R.id.imgSmall);
        imgLarge = (ImageView) findViewById(R.id.imgLarge);
    }

    private void setData() {
        txtTitle.setText(strTitle);
        imgSmall.setImageResource(smallIcon);
        imgLarge.setImageResource(largeIcon);
        txtDescription.setText(strDescription);
    }

    private void setListener() {
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode type is committed synchronously before any device setting changes, so
                // it is already stored even if a later step throws.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editPower = prefs.edit();
                editPower.putInt("INT_POWER_SAVE_CHECK", type);
                editPower.commit();

                // Haptic feedback follows the mode's preset. Writing Settings.System needs the
                // write-settings permission.
                Settings.System.putInt(getContentResolver(),
                        Settings.System.HAPTIC_FEEDBACK_ENABLED, boolHaptic ? 1 : 0);

                // Passes this mode's auto-sync flag straight through; what true or false does is
                // decided inside CommonUtil.
                CommonUtil.turnAutoSyncOff(boolAutoSync);

                // Wi-Fi and Bluetooth are changed only when DeviceSetting reports the hardware
                // present; each is turned on for a true preset flag and off for false.
                if (DeviceSetting.checkWifiExsit(getApplicationContext())) {
                    wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    wifi.setWifiEnabled(boolWifi);
                }
                BluetoothAdapter mBluetoothAdapter = null;
                if (DeviceSetting.checkBluetoothExsit(getApplicationContext())) {
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (boolBluetooth) {
                        mBluetoothAdapter.enable();
                    } else {
                        mBluetoothAdapter.disable();
                    }
                }
                // Screen timeout and brightness run only inside this check.
                if (DeviceSetting.checkLightExsit(getApplicationContext())) {
                    // The preset value is multiplied by 1000, e.g. 30 becomes 30000; with no extra
                    // it is 0. For type 1 brightness is skipped here and carried to
                    // SuperPowerSaveModeActivity instead.
                    CommonUtil.setScreenTimeout(getApplicationContext(), intScreenOffTime * 1000);
                    if (type != 1) {
                        CommonUtil.setBrightness(getApplicationContext(), intBrightness);
                    }
                }
                // The super power save screen is started before finish, with the preset
                // brightness, which is -1 if no extra was given, in its brightness extra.
                if (type == 1) {
                    Intent i = new Intent(SettingModeDialog.this,
                            SuperPowerSaveModeActivity.class);
                    i.putExtra("brightness", intBrightness);
                    startActivity(i);
                }
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The decor view's hit rectangle is taken as the dialog's bounds. A touch point outside it
        // returns false without calling super, so the event reaches no view.
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
            return false;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }
}
