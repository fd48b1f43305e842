/*
 * Shows a one-screen battery summary built from a BatteryInfo read out of the default shared
 * preferences. onCreate binds the views, fills in the level, temperature, remaining time per usage
 * mode and a technology/capacity/voltage line, wires the back button and logs a screen event. If
 * the launching intent carries a "notification" extra, it clears all notifications and logs the
 * click with that extra's value. onResume shows or hides a full-screen gradient overlay according
 * to CommonUtil.isOptimizeEnable.
 */
package com.wf.wfbattery.Activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wf.wfbattery.BatteryData.BatteryInfo;
import com.wf.wfbattery.R;
import com.wf.wfbattery.Usage.BatteryCalc;
import com.wf.wfbattery.Util.CommonUtil;
import com.wf.wfbattery.Util.EventUtil;
import com.wf.wfbattery.Util.NotificationHelper;

public class BatteryInfoActivity extends BaseActivity {

    Button btnBack;
    TextView txtTitle;
    TextView txtGameTime;
    TextView txtMusicTime;
    TextView txtVideoTime;
    TextView txtWebTime;
    TextView txtCallTime;
    TextView txtStandByTime;
    TextView txtBatteryLevel;
    TextView txtBatteryVolume;
    TextView txtBatteryTemp;

    RelativeLayout layoutBackground;
    /**
     * Gradient overlay created in initUI. It is inserted as child 0 of the background layout, so
     * it is drawn beneath the other children, and it starts fully transparent until onResume
     * passes it to CommonUtil.badShow.
     */
    FrameLayout mBadView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_info);
        // initUI must run before setData and setListener, because both use the view fields it
        // assigns.
        initUI();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        BatteryInfo info = new BatteryInfo(pref);
        setData(info);


        setListener();
        EventUtil.selectContent(getApplicationContext(), getClass().getSimpleName());

        Bundle bundle = getIntent().getExtras();
        if (bundle!=null) {
            if (bundle.containsKey("notification")) {
                NotificationHelper.ClearNotificationAll(this);
                EventUtil.notiClick(this, bundle.getString("notification"));
            }
        }
    }


    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initUI() {
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        btnBack = (Button)findViewById(R.id.btnBack);
        txtGameTime = (TextView) findViewById(R.id.txtGameTime);
        txtMusicTime = (TextView) findViewById(R.id.txtMusicTime);
        txtVideoTime = (TextView) findViewById(R.id.txtVideoTime);
        txtWebTime = (TextView) findViewById(R.id.txtWebTime);
        txtCallTime = (TextView) findViewById(R.id.txtCallTime);
        txtStandByTime = (TextView) findViewById(R.id.txtStandByTime);
        txtBatteryVolume = (TextView) findViewById(R.id.txtBatteryVolume);
        txtBatteryTemp = (TextView) findViewById(R.id.txtBatteryTemp);
        txtBatteryLevel = (TextView) findViewById(R.id.txtBatteryLevel);
        layoutBackground = (RelativeLayout)findViewById(R.id.layoutBackground);


        // This looks up the same view as layoutBackground, but casts it to ViewGroup so the
        // overlay can be added as a child.
        ViewGroup vg = (ViewGroup) findViewById(R.id.layoutBackground);
        mBadView = new FrameLayout(this);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mBadView.setLayoutParams(params);
        mBadView.setBackgroundResource(R.drawable.main_bad_gradient);

        // Alpha 0 keeps the overlay invisible until badShow decides whether to reveal it.
        ViewCompat.setAlpha(mBadView, 0);
        vg.addView(mBadView, 0);
    }

    private void setData(BatteryInfo info) {
        txtBatteryLevel.setText(info.getLevel() + getResources().getString(R.string.percent));
        // The raw value is divided by ten before formatting, so 312 becomes 31.2.
        float temp = info.getTemperature() / 10.0f;

        txtBatteryTemp.setText(CommonUtil.getTemperatureChange(temp, getApplicationContext()));

        // Usage modes: 7 game, 5 music, 4 video, 3 web, 1 call, 0 standby
        txtGameTime.setText(BatteryCalc.getRemainTime(this, info, 7));

        txtMusicTime.setText(BatteryCalc.getRemainTime(this, info, 5));

        txtVideoTime.setText(BatteryCalc.getRemainTime(this, info, 4));

        txtWebTime.setText(BatteryCalc.getRemainTime(this, info, 3));

        txtCallTime.setText(BatteryCalc.getRemainTime(this, info, 1));

        txtStandByTime.setText(BatteryCalc.getRemainTime(this, info, 0));

        String volVoltage;
        int voltage = info.getVoltage();
        // Values of 1000 and above are scaled by 1/1000 and labelled V (4200 gives "4.2V"). Values
        // below 10, negatives included, are labelled V unscaled (4 gives "4.0V"). Anything from 10
        // to 999 is labelled mV (500 gives "500.0mV").
        if (voltage >= 1000) {
            volVoltage = String.format("%.1fV", (double) voltage / 1000);
        } else if (voltage < 10){
            volVoltage = String.format("%.1fV", (double) voltage);
        } else {
            volVoltage = String.format("%.1fmV", (double) voltage);
        }

        // voltage_format receives three arguments in order: the technology, the capacity truncated
        // to an int plus the mah suffix (3000.7 becomes "3000"), and the voltage string.
        txtBatteryVolume.setText(String.format(getResources().getString(R.string.voltage_format)
                , info.getTechnology(), String.valueOf((int) CommonUtil.getBatteryCapacity(getApplication())) + getResources().getString(R.string.mah), volVoltage));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the overlay follows setting changes made while another
        // screen was in front.
        if (CommonUtil.isOptimizeEnable(this)) {
            CommonUtil.badShow(true, mBadView);
        } else {
            CommonUtil.badShow(false, mBadView);
        }
    }
}
