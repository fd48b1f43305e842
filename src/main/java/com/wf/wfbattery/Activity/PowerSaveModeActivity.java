/*
 * Lets the user pick one of three power profiles (super power save, power save and normal) and
 * hands the chosen profile's values to SettingModeDialog. onCreate reads the saved profile index
 * from the default shared preferences, calls initUI to bind views and add a hidden gradient
 * overlay, then sets the checked radio and preset fields before calling setListener. Each row tap
 * first goes through needWriteSettingPermission. Only when the app may write system settings does
 * the tap update the radios, log a click event and start the dialog with the preset values as
 * extras. onResume shows or hides the overlay depending on CommonUtil.isOptimizeEnable.
 */
package com.wf.wfbattery.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.wf.wfbattery.Dialog.SettingModeDialog;
import com.wf.wfbattery.R;
import com.wf.wfbattery.Util.CommonUtil;
import com.wf.wfbattery.Util.EventUtil;

public class PowerSaveModeActivity extends BaseActivity {

    /**
     * Default shared preferences, read in onCreate to restore which profile is checked.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    /**
     * Holds the result of the last needWriteSettingPermission call: true while the app still lacks
     * permission to modify system settings on API 23 or later.
     */
    boolean boolWriteSetting =  false;

    /**
     * Preset values for the current profile. onCreate fills them from the saved index, and each
     * row's click handler overwrites them just before putting them into the dialog intent.
     */
    int intBrightness;
    int intScreenOffTime;
    boolean boolVibe;
    boolean boolWifi;
    boolean boolBluetooth;
    boolean boolAutoSync;
    boolean boolHaptic;

    // View
    Button btnBack;
    /**
     * Whole rows receive the taps; the radio buttons inside them are only checked and unchecked
     * from code.
     */
    RelativeLayout layoutSuperPowerSaveMode;
    RelativeLayout layoutPowerSaveMode;
    RelativeLayout layoutNormalMode;
    RadioButton radioSuperPowerSaveMode;
    RadioButton radioPowerSaveMode;
    RadioButton radioNormalMode;
    /**
     * Full-size gradient overlay created in initUI and toggled in onResume through
     * CommonUtil.badShow.
     */
    FrameLayout mBadView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power_save);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = sharedPreferences.edit();
        initUI();

        // The saved values 1, 2 and 3 select super power save, power save and normal. A missing
        // key reads as 0, and it falls back to super power save like any other value. For example,
        // a saved 2 checks radioPowerSaveMode and loads brightness -1 with screen-off time 30.
        int intPowerSaveCheck = sharedPreferences.getInt("INT_POWER_SAVE_CHECK", 0);
        if (intPowerSaveCheck == 1)
            radioSuperPowerSaveMode.setChecked(true);
        else if (intPowerSaveCheck == 2)
            radioPowerSaveMode.setChecked(true);
        else if (intPowerSaveCheck == 3)
            radioNormalMode.setChecked(true);
        else
            radioSuperPowerSaveMode.setChecked(true);

        // The preset fields get the same values the click handlers use, so they match the restored
        // selection before any tap.
        if (intPowerSaveCheck == 1) {
            radioSuperPowerSaveMode.setChecked(true);
            intBrightness = 10;
            intScreenOffTime = 15;
            boolVibe = false;
            boolWifi = false;
            boolBluetooth = false;
            boolAutoSync = false;
            boolHaptic = false;
        } else if (intPowerSaveCheck == 2) {
            radioPowerSaveMode.setChecked(true);
            intBrightness = -1;
            intScreenOffTime = 30;
            boolVibe = false;
            boolWifi = false;
            boolBluetooth = false;
            boolAutoSync = true;
            boolHaptic = true;
        } else if (intPowerSaveCheck == 3) {
            radioNormalMode.setChecked(true);
            intBrightness = 255;
            intScreenOffTime = 60;
            boolVibe = false;
            boolWifi = true;
            boolBluetooth = true;
            boolAutoSync = true;
            boolHaptic = true;
        } else {
            // Fallback for 0 or unknown indexes, identical to the index 1 branch.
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

        // Listeners are attached only after initUI so that every view field they touch is already
        // bound.
        setListener();
    }

    private void initUI() {
        btnBack = (Button) findViewById(R.id.btnBack);
        layoutSuperPowerSaveMode = (RelativeLayout) findViewById(R.id.layoutSuperPowerSaveMode);
        layoutPowerSaveMode = (RelativeLayout) findViewById(R.id.layoutPowerSaveMode);
        layoutNormalMode = (RelativeLayout) findViewById(R.id.layoutNormalMode);
        radioSuperPowerSaveMode = (RadioButton) findViewById(R.id.radioSuperPowerSaveMode);
        radioPowerSaveMode = (RadioButton) findViewById(R.id.radioPowerSaveMode);
        radioNormalMode = (RadioButton) findViewById(R.id.radioNormalMode);

        // Inserting the overlay at child index 0 places it behind the other children of
        // layoutBackground, so it tints the background without covering the controls.
        ViewGroup layoutBackground = (ViewGroup) findViewById(R.id.layoutBackground);
        mBadView = new FrameLayout(this);
        mBadView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mBadView.setBackgroundResource(R.drawable.main_bad_gradient);
        // Alpha starts at 0, so the overlay is invisible until badShow changes it.
        ViewCompat.setAlpha(mBadView, 0.0f);
        layoutBackground.addView(mBadView, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen, including after the settings screen or the dialog
        // closes, so the overlay follows the current isOptimizeEnable result.
        if (CommonUtil.isOptimizeEnable(this)) {
            CommonUtil.badShow(true, mBadView);
        } else {
            CommonUtil.badShow(false, mBadView);
        }
    }

    /**
     * Returns true when the caller must stop. On API 23 or later without Settings.System.canWrite,
     * it opens the system's modify-system-settings screen for this package and the tap is dropped,
     * so the user has to tap the row again after granting. It returns false when permission is
     * held or below API 23.
     */
    private boolean needWriteSettingPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {

                boolWriteSetting = true;

                // If do not have then open the Can modify system settings panel.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI makes the settings screen open on this app's entry rather than a
                // general list.
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            } else {

                boolWriteSetting = false;
            }

        } else {
            // Before API 23 the permission is granted at install time
            boolWriteSetting = false;
        }

        return boolWriteSetting;
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen and returns to the previous activity.
                finish();
            }
        });

        layoutSuperPowerSaveMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When permission is missing, nothing below runs, so the radios and preset fields
                // keep their previous state.
                if (!needWriteSettingPermission()) {
                    // All three radios are set explicitly, so exactly one stays checked after the
                    // tap.
                    radioSuperPowerSaveMode.setChecked(true);
                    radioPowerSaveMode.setChecked(false);
                    radioNormalMode.setChecked(false);

                    EventUtil.btnClick(getApplicationContext(), "SuperPower_saveMode");

                    // Super power save preset: brightness 10, screen off after 15, with vibration,
                    // Wi-Fi, Bluetooth, auto-sync and haptics all off.
                    intBrightness = 10;
                    intScreenOffTime = 15;
                    boolVibe = false;
                    boolWifi = false;
                    boolBluetooth = false;
                    boolAutoSync = false;
                    boolHaptic = false;

                    // The extras carry the profile's title, description and two icons, plus the
                    // seven preset values.
                    Intent intent = new Intent(PowerSaveModeActivity.this, SettingModeDialog.class);
                    intent.putExtra("TITLE", getResources().getString(R.string.super_power_save_mode_title));
                    intent.putExtra("DESCRIPTION", getResources().getString(R.string.super_power_save_mode_desc));
                    intent.putExtra("SMALL_ICON", R.drawable.popup_icon_powersaving);
                    intent.putExtra("LARGE_ICON", R.drawable.banner_powersaving);
                    intent.putExtra("SCREEN_BRIGHTNESS", intBrightness);
                    intent.putExtra("SCREEN_OFF_TIME", intScreenOffTime);
                    intent.putExtra("VIBE", boolVibe);
                    intent.putExtra("WIFI", boolWifi);
                    intent.putExtra("BLUETOOTH", boolBluetooth);
                    intent.putExtra("AUTO_SYNC", boolAutoSync);
                    intent.putExtra("HAPTIC", boolHaptic);
                    // TYPE uses the same 1 to 3 numbering that onCreate reads from
                    // INT_POWER_SAVE_CHECK; 1 here is super power save.
                    intent.putExtra("TYPE", 1);
                    startActivity(intent);
                }
            }
        });

        layoutPowerSaveMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same permission guard as the super power save row.
                if (!needWriteSettingPermission()) {
                    radioSuperPowerSaveMode.setChecked(false);
                    radioPowerSaveMode.setChecked(true);
                    radioNormalMode.setChecked(false);

                    EventUtil.btnClick(getApplicationContext(), "Power_saveMode");

                    // Power save preset: brightness -1 is passed through unchanged, with screen
                    // off after 30 and auto-sync and haptics left on.
                    intBrightness = -1;
                    intScreenOffTime = 30;
                    boolVibe = false;
                    boolWifi = false;
                    boolBluetooth = false;
                    boolAutoSync = true;
                    boolHaptic = true;

                    Intent intent = new Intent(PowerSaveModeActivity.this, SettingModeDialog.class);
                    intent.putExtra("TITLE", getResources().getString(R.string.power_save_mode_title));
                    intent.putExtra("DESCRIPTION", getResources().getString(R.string.power_save_mode_desc));
                    intent.putExtra("SMALL_ICON", R.drawable.popup_icon_saving);
                    intent.putExtra("LARGE_ICON", R.drawable.banner_saving);
                    intent.putExtra("SCREEN_BRIGHTNESS", intBrightness);
                    intent.putExtra("SCREEN_OFF_TIME", intScreenOffTime);
                    intent.putExtra("VIBE", boolVibe);
                    intent.putExtra("WIFI", boolWifi);
                    intent.putExtra("BLUETOOTH", boolBluetooth);
                    intent.putExtra("AUTO_SYNC", boolAutoSync);
                    intent.putExtra("HAPTIC", boolHaptic);
                    // TYPE 2 matches the power save branch in onCreate.
                    intent.putExtra("TYPE", 2);
                    startActivity(intent);
                }
            }
        });

        layoutNormalMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same permission guard as the other rows.
                if (!needWriteSettingPermission()) {
                    radioSuperPowerSaveMode.setChecked(false);
                    radioPowerSaveMode.setChecked(false);
                    radioNormalMode.setChecked(true);

                    EventUtil.btnClick(getApplicationContext(), "NormalMode");

                    // Normal preset: brightness 255, screen off after 60, and Wi-Fi, Bluetooth,
                    // auto-sync and haptics on. Vibration stays off, as in the other two profiles.
                    intBrightness = 255;
                    intScreenOffTime = 60;
                    boolVibe = false;
                    boolWifi = true;
                    boolBluetooth = true;
                    boolAutoSync = true;
                    boolHaptic = true;

                    Intent intent = new Intent(PowerSaveModeActivity.this, SettingModeDialog.class);
                    intent.putExtra("TITLE", getResources().getString(R.string.normal_mode_title));
                    intent.putExtra("DESCRIPTION", getResources().getString(R.string.normal_mode_desc));
                    intent.putExtra("SMALL_ICON", R.drawable.popup_icon_normal);
                    intent.putExtra("LARGE_ICON", R.drawable.banner_normal);
                    intent.putExtra("SCREEN_BRIGHTNESS", intBrightness);
                    intent.putExtra("SCREEN_OFF_TIME", intScreenOffTime);
                    intent.putExtra("VIBE", boolVibe);
                    intent.putExtra("WIFI", boolWifi);
                    intent.putExtra("BLUETOOTH", boolBluetooth);
                    intent.putExtra("AUTO_SYNC", boolAutoSync);
                    intent.putExtra("HAPTIC", boolHaptic);
                    // TYPE 3 matches the normal branch in onCreate.
                    intent.putExtra("TYPE", 3);
                    startActivity(intent);
                }
            }
        });

    }
}
