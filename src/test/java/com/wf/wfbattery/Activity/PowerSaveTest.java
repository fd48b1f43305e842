/*
 * Drives the power-save screen and its two mode dialogs under Robolectric, and checks both what
 * they show and the device settings they write. The @Before step puts the device into one known
 * state, and state() flattens the stored mode plus those same settings into a single string, so
 * each test compares before and after with one assertEquals. Tests reach SettingModeDialog through
 * tapMode and dialogFor, which tap a row on PowerSaveModeActivity and start the dialog with the
 * exact intent the screen produced, so the preset extras arrive as the screen sends them.
 */
package com.wf.wfbattery.Activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.RadioButton;

import com.wf.wfbattery.Dialog.LockerChangeModeDialog;
import com.wf.wfbattery.Dialog.SettingModeDialog;
import com.wf.wfbattery.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The power-save screen, SettingModeDialog and LockerChangeModeDialog. */
@RunWith(RobolectricTestRunner.class)
public class PowerSaveTest {

    Context app = RuntimeEnvironment.getApplication();
    /**
     * Holds INT_POWER_SAVE_CHECK, the stored mode. As the tests read it, 1 is super power save, 2
     * is power save and 3 is normal, matching the TYPE extra each row sends.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @Before
    public void device() {
        // Manual brightness 77, 2 min timeout, haptics, Wi-Fi, Bluetooth and sync on; writing allowed.
        putSystem(Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // 77 differs from every preset brightness (10, 127 and 255), so a 77 after an apply shows
        // that apply left the brightness untouched.
        putSystem(Settings.System.SCREEN_BRIGHTNESS, 77);
        // 120000 ms is 2 minutes. The presets write 15000, 30000 and 60000, which is the
        // SCREEN_OFF_TIME extra in seconds times 1000.
        putSystem(Settings.System.SCREEN_OFF_TIMEOUT, 120000);
        putSystem(Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
        wifi.setWifiEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        ContentResolver.setMasterSyncAutomatically(true);
        // Granted up front so that tapping a row opens the dialog; the permission test revokes it
        // again.
        grantWriteSettings(AppOpsManager.MODE_ALLOWED);
    }

    void putSystem(String name, int value) {
        Settings.System.putInt(app.getContentResolver(), name, value);
    }

    void grantWriteSettings(int mode) {
        // Sets the shadow app-ops mode for WRITE_SETTINGS on this uid and package. MODE_ALLOWED
        // lets row taps open the dialog, while MODE_ERRORED makes the screen send the user to the
        // permission page instead.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Stored mode, timeout, haptic, brightness, brightness mode, Wi-Fi, Bluetooth, sync. */
    String state() {
        // Starts with the stored mode, or 0 when none is stored. With the @Before values the
        // string reads "0 120000 1 77 <manual> true true true".
        String s = prefs.getInt("INT_POWER_SAVE_CHECK", 0) + "";
        // -9 stands out in the string when a setting has no value.
        for (String name : new String[]{Settings.System.SCREEN_OFF_TIMEOUT, Settings.System.HAPTIC_FEEDBACK_ENABLED,
                Settings.System.SCREEN_BRIGHTNESS, Settings.System.SCREEN_BRIGHTNESS_MODE})
            s += " " + Settings.System.getInt(app.getContentResolver(), name, -9);
        return s + " " + wifi.isWifiEnabled() + " " + BluetoothAdapter.getDefaultAdapter().isEnabled()
                + " " + ContentResolver.getMasterSyncAutomatically();
    }

    /**
     * Builds one character per row, in the order super, power save, normal: "x" if checked, "-" if
     * not, so "-x-" means power save. LockerChangeModeDialog uses the same ids, so this works on
     * it as well.
     */
    static String radios(Activity a) {
        String s = "";
        for (int id : new int[]{R.id.radioSuperPowerSaveMode, R.id.radioPowerSaveMode, R.id.radioNormalMode})
            s += ((RadioButton) a.findViewById(id)).isChecked() ? "x" : "-";
        return s;
    }

    /** Taps a mode row on the power-save screen and returns what it started (null: nothing). */
    static Intent tapMode(Activity screen, int rowId) {
        screen.findViewById(rowId).performClick();
        // Robolectric pops the intent from the queue, so a second call returns null unless
        // something else was started.
        return shadowOf(screen).getNextStartedActivity();
    }

    static Activity dialogFor(int rowId, int buttonId) {
        // Uses a fresh screen for each dialog and feeds the intent the screen started straight
        // into the dialog.
        Intent i = tapMode(Robolectric.setupActivity(PowerSaveModeActivity.class), rowId);
        Activity dialog = Robolectric.buildActivity(SettingModeDialog.class, i).setup().get();
        dialog.findViewById(buttonId).performClick();
        return dialog;
    }

    String extras(Intent i) {
        // Prints fields in this order: class relative to the package, TYPE, TITLE, both icons,
        // brightness, timeout in seconds, then the Wi-Fi, Bluetooth and sync flags. Icons are
        // compared by resource entry name rather than by generated id.
        return i.getComponent().getShortClassName() + " " + i.getIntExtra("TYPE", 0) + " " + i.getStringExtra("TITLE")
                + " " + app.getResources().getResourceEntryName(i.getIntExtra("SMALL_ICON", 0))
                + " " + app.getResources().getResourceEntryName(i.getIntExtra("LARGE_ICON", 0))
                + " " + i.getIntExtra("SCREEN_BRIGHTNESS", 0) + " " + i.getIntExtra("SCREEN_OFF_TIME", 0)
                + " " + i.getBooleanExtra("WIFI", false) + " " + i.getBooleanExtra("BLUETOOTH", false)
                + " " + i.getBooleanExtra("AUTO_SYNC", false);
    }

    @Test
    public void storedModePicksTheRadio() {
        // With nothing stored the value reads as 0, and the super power save row is still the one
        // checked.
        assertEquals("x--", radios(Robolectric.setupActivity(PowerSaveModeActivity.class)));
        prefs.edit().putInt("INT_POWER_SAVE_CHECK", 2).commit();
        assertEquals("-x-", radios(Robolectric.setupActivity(PowerSaveModeActivity.class)));
        prefs.edit().putInt("INT_POWER_SAVE_CHECK", 3).commit();
        assertEquals("--x", radios(Robolectric.setupActivity(PowerSaveModeActivity.class)));
    }

    @Test
    public void withoutWriteGrantATapAsksForItAndOpensNoDialog() {
        grantWriteSettings(AppOpsManager.MODE_ERRORED);
        PowerSaveModeActivity screen = Robolectric.setupActivity(PowerSaveModeActivity.class);
        // With the grant errored, a row tap starts the system write-settings page for this
        // package.
        Intent asked = tapMode(screen, R.id.layoutNormalMode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals("package:" + app.getPackageName(), asked.getDataString());
        // The permission intent was already popped, so null here shows that no dialog was started
        // alongside it.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void eachModeOpensTheDialogWithItsPreset() {
        PowerSaveModeActivity screen = Robolectric.setupActivity(PowerSaveModeActivity.class);
        // The power-save preset carries brightness -1 instead of a level; applying it (see below)
        // gives 127 with automatic mode.
        assertEquals(".Dialog.SettingModeDialog 1 Super Power Save Mode popup_icon_powersaving banner_powersaving 10 15 false false false",
                extras(tapMode(screen, R.id.layoutSuperPowerSaveMode)));
        assertEquals(".Dialog.SettingModeDialog 2 Power Save Mode popup_icon_saving banner_saving -1 30 false false true",
                extras(tapMode(screen, R.id.layoutPowerSaveMode)));
        assertEquals(".Dialog.SettingModeDialog 3 Normal Mode popup_icon_normal banner_normal 255 60 true true true",
                extras(tapMode(screen, R.id.layoutNormalMode)));
        // The radio follows the last tapped row (normal) even though no dialog was applied.
        assertEquals("--x", radios(screen));
    }

    @Test
    public void applyWritesTheModeAndTheSettings() {
        assertTrue(dialogFor(R.id.layoutPowerSaveMode, R.id.btnApply).isFinishing());
        // Power save writes a 30 s timeout, brightness 127 in automatic mode, turns Wi-Fi and
        // Bluetooth off, keeps sync on, and stores mode 2.
        assertEquals("2 30000 1 127 " + Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC + " false false true", state());
        // Applying normal right after power save overwrites each value again, putting manual mode
        // and both radios back on.
        dialogFor(R.id.layoutNormalMode, R.id.btnApply);
        assertEquals("3 60000 1 255 " + Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL + " true true true", state());
    }

    @Test
    public void superPowerSaveApplyHandsTheBrightnessOn() {
        Activity dialog = dialogFor(R.id.layoutSuperPowerSaveMode, R.id.btnApply);
        // Super power save turns haptics off and sets a 15 s timeout, but leaves brightness at 77
        // in manual mode.
        assertEquals("1 15000 0 77 " + Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL + " false false false", state());
        Intent next = shadowOf(dialog).getNextStartedActivity();
        assertEquals(SuperPowerSaveModeActivity.class.getName(), next.getComponent().getClassName());
        // The preset brightness 10 is passed to SuperPowerSaveModeActivity as an extra instead of
        // being written here.
        assertEquals(10, next.getIntExtra("brightness", -100));

        // Clears the brightness-mode entry, so the following apply runs with no mode to read and
        // must still finish and start the next screen.
        Settings.System.putString(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, null);
        dialog = dialogFor(R.id.layoutSuperPowerSaveMode, R.id.btnApply); // no brightness mode to read
        assertTrue(dialog.isFinishing());
        assertEquals(SuperPowerSaveModeActivity.class.getName(),
                shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelChangesNothing() {
        String before = state();
        // Cancel closes the dialog, and the state comparison below shows it wrote no setting.
        assertTrue(dialogFor(R.id.layoutSuperPowerSaveMode, R.id.btnCancel).isFinishing());
        assertEquals(before, state());
    }

    /**
     * Tapping a row only moves the radio; the button then decides whether anything is written, and
     * either button closes the dialog. Callers store mode 3, which is why the dialog opens on
     * "--x".
     */
    static void locker(int rowId, int buttonId, String radios) {
        LockerChangeModeDialog locker = Robolectric.setupActivity(LockerChangeModeDialog.class);
        assertEquals("--x", radios(locker));
        locker.findViewById(rowId).performClick();
        assertEquals(radios, radios(locker));
        locker.findViewById(buttonId).performClick();
        assertTrue(locker.isFinishing());
    }

    @Test
    public void lockerDialogShowsTheStoredModeAndAppliesTheTappedOne() {
        prefs.edit().putInt("INT_POWER_SAVE_CHECK", 3).commit();
        String before = state();
        // The radio moves to super, but Cancel leaves every setting as it was.
        locker(R.id.layoutSuperPowerSaveMode, R.id.btnCancel, "x--");
        assertEquals(before, state());
        locker(R.id.layoutPowerSaveMode, R.id.btnApply, "-x-");
        // Apply from the locker dialog writes the same values as SettingModeDialog's power-save
        // apply.
        assertEquals("2 30000 1 127 " + Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC + " false false true", state());
    }
}
