/*
 * Shows a full-screen charging screen with the time, date, battery level, temperature and an
 * estimated remaining charge or discharge time, plus an optional native ad. onCreate binds the
 * views, then registers two receivers that both feed setData: battery-changed broadcasts build
 * BatteryInfo from the intent, while minute ticks and clock or timezone changes rebuild it from
 * default SharedPreferences. A static reference exposes the live instance from onCreate until
 * onDestroy, where both receivers are unregistered and MonitorService.isStart is cleared. Ads are
 * requested once in onCreate and again in onResume when more than an hour has passed since the
 * previous resume.
 */
package com.wf.wfbattery.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.wf.wfbattery.BatteryData.BatteryInfo;
import com.wf.wfbattery.Dialog.LockerChangeModeDialog;
import com.wf.wfbattery.R;
import com.wf.wfbattery.Service.MonitorService;
import com.wf.wfbattery.Util.CommonUtil;
import com.wf.wfbattery.Util.EventUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class ChargingActivity extends BaseActivity {
    /**
     * Set in onCreate and cleared in onDestroy, so getsChargingActivity returns null whenever no
     * instance is alive.
     */
    private static ChargingActivity sChargingActivity;
    public static ChargingActivity getsChargingActivity() { return sChargingActivity; }

    boolean isRestart = false;

    private SimpleDateFormat dayFormat;

    TextView txtTime;
    TextView txtDate;
    TextView btnChargeMode;
    TextView txtRemainTime;
    RelativeLayout mTaboolaContainer;

    private View mBottomArrow;
    TextView mUnLockArrow;
    Point mScreenSize;

    /**
     * Read from the "AD_COUNT" preference in onCreate, defaulting to 0 when the key is absent.
     */
    int isAd;
    /**
     * Wall-clock time of the last onCreate or onResume, compared against AD_REFRESH_TIME in
     * onResume.
     */
    long lastResumeTime;
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    static final long AD_REFRESH_TIME = 60 * 60 * 1000;

    RelativeLayout adContainer;
    FrameLayout adView;
    MediaView mediaView;
    ImageView imgSpon;

    ImageView imgAdChoice;
    TextView txtTitle;
    TextView txtDescription;
    Button btnDownload;
    TextView txtBatteryLevel;
    TextView txtTopBatteryTemp;

    /**
     * Only ACTION_BATTERY_CHANGED updates the display; null intents and other actions are ignored.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            String action = intent.getAction();

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                BatteryInfo batteryInfo = new BatteryInfo(intent);
                setData(batteryInfo);
            }
        }
    };

    NativeAd facebookNativeAd;
    String publisherId = "publisher-id-placeholder";

    /**
     * These time intents carry no battery data, so the last saved BatteryInfo is read from
     * preferences to refresh the remaining-time text along with the clock.
     */
    private final BroadcastReceiver mTimeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
            SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            BatteryInfo batteryInfo = new BatteryInfo(sharedPreferences);
            setData(batteryInfo);
        }
    };
    FragmentManager fragmentManager;
    boolean isOpen = false;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mScreenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(mScreenSize);

        // Asks the system to dismiss a non-secure keyguard while this window is shown, so the
        // screen appears over the lock screen.
        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        EventUtil.selectContent(getApplicationContext(), getClass().getSimpleName());

        sChargingActivity = this;

        setContentView(R.layout.activity_charging);
        // initUI has to run before setData, updateTime and the receivers, because they all write
        // to the views it looks up.
        initUI();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(broadcastReceiver, intentFilter);

        addLeftView();

        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        isAd = sharedPreferences.getInt("AD_COUNT", 0);
        editor = sharedPreferences.edit();

        // Shows the last saved battery state at once, before any fresh battery broadcast arrives.
        BatteryInfo savedBatteryInfo = new BatteryInfo(sharedPreferences);
        setData(savedBatteryInfo);

        setListener();
        updateTime();
        // Tick Per min
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

        // ACTION_TIME_TICK reaches only receivers registered in code, once a minute, which is why
        // this receiver is registered here rather than in the manifest.
        registerReceiver(mTimeChangedReceiver, filter);


        // Set before setAds so the onResume that directly follows creation does not request a
        // second ad.
        lastResumeTime = System.currentTimeMillis();

        setAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: a resume 61 minutes after the previous one gives 3,660,000 > 3,600,000, so ads
        // reload; because the timestamp is updated on every resume, the hour counts from the
        // latest resume.
        if(System.currentTimeMillis() - lastResumeTime > AD_REFRESH_TIME){
            setAds();
        }
        lastResumeTime = System.currentTimeMillis();
    }

    private void initUI()
    {
        adView = (FrameLayout) findViewById(R.id.adView);

        // Stays hidden until a Facebook ad loads and setFacebookAds makes it visible.
        adView.setVisibility(View.INVISIBLE);

        txtTime = (TextView) findViewById(R.id.txtTime);
        txtDate = (TextView) findViewById(R.id.txtDate);
        btnChargeMode = (TextView) findViewById(R.id.btnChargeMode);
        txtRemainTime = (TextView) findViewById(R.id.txtRemainTime);
        mTaboolaContainer = (RelativeLayout) findViewById(R.id.taboolaContainer);
        // Full weekday name, full month name and an unpadded day number, in the device's default
        // locale.
        dayFormat = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault());

        mUnLockArrow = (TextView) findViewById(R.id.unlockArrow);
        mBottomArrow = findViewById(R.id.bottomArrow);

        /*native ad*/
        adContainer = (RelativeLayout) findViewById(R.id.adContainer);
        mediaView = (MediaView) findViewById(R.id.mediaView);
        imgSpon = (ImageView) findViewById(R.id.imgSpon);
        imgAdChoice = (ImageView) findViewById(R.id.imgAdChoice);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        btnDownload = (Button) findViewById(R.id.btnDownload);
        txtBatteryLevel = (TextView) findViewById(R.id.txtBatteryLevel);
        txtTopBatteryTemp = (TextView) findViewById(R.id.txtTopBatteryTemp);



        fragmentManager = getSupportFragmentManager();

        // mBottomArrow must already be bound here, since its background is cast to
        // AnimationDrawable and started.
        setAnimation(true);
    }

    private void addLeftView()
    {
        // With back disabled in onBackPressed, this swipe is the way out of the screen that this
        // class provides; a swipe finishes the activity once it passes a quarter of the screen or
        // the 2400 velocity threshold, fading the black scrim from 0.8 alpha to 0.
        SlidrConfig config = new SlidrConfig.Builder()
                // Sensitivity in the range of [0,1], disabled (0), default (1)
                .sensitivity(1f)
                .scrimColor(Color.BLACK)
                .scrimStartAlpha(0.8f)
                .scrimEndAlpha(0f)
                .velocityThreshold(2400)
                .distanceThreshold(.25f)
                .build();
        Slidr.attach(this, config);
    }

    private void setAnimation(boolean active)
    {
        AnimationDrawable animationDrawable = (AnimationDrawable) mBottomArrow.getBackground();
        animationDrawable.start();
    }

    private void setAds() {
        // result is uniform in 1..100, so an ad is requested with fbRate percent probability; for
        // example fbRate 30 matches 30 of the 100 values, 0 or less never matches and 100 or more
        // always does.
        int result = new Random().nextInt(100) + 1;
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        int fbRate = (int)mFirebaseRemoteConfig.getLong("lock_facebook_ad_rate");
        Log.d("khd", "firbase config fbRate:" + fbRate);
        if (result <= fbRate) {

            adView.setVisibility(View.INVISIBLE);
            // The placement id comes from a string resource, so it can change without touching
            // this code.
            facebookNativeAd = new NativeAd(getApplicationContext(), getResources().getString(R.string.facebook_charging_id));
            facebookNativeAd.setAdListener(new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {

                }

                @Override
                public void onError(Ad ad, AdError error) {

                    Log.d("khd", "facebook fail");
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Ties clicks and impressions on adView to this ad, with mediaView showing its
                    // media.
                    facebookNativeAd.registerViewForInteraction(adView, mediaView);
                    try
                    {
                        setFacebookAds();
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Records the click against this activity's name.
                    EventUtil.facebookClick(getApplicationContext(), "ChargingActivity");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });
            facebookNativeAd.loadAd();
        }
    }

    private void goUrl(String url){
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Fills the title, body and call-to-action views from the loaded ad and reveals adView.
     */
    private void setFacebookAds()
    {
        facebookNativeAd.loadAd();
        adView.setVisibility(View.VISIBLE);
        txtTitle.setText(facebookNativeAd.getAdvertiserName());
        txtDescription.setText(facebookNativeAd.getAdBodyText());
        btnDownload.setText(facebookNativeAd.getAdCallToAction());
    }

    /**
     * When charging it shows the remaining charge time, otherwise the remaining battery time; if
     * the first list element is "00", the shorter string using only the second element is chosen,
     * so ["00","45"] formats "45" alone, while ["01","45"] uses both.
     */
    private void setData(BatteryInfo batteryInfo) {
        if (batteryInfo.isCharging()) {
            List<String> list = CommonUtil.getRemainChargeTime(batteryInfo);
            if (list.get(0).equals("00")) {
                txtRemainTime.setText(String.format(getResources().getString(R.string.lock_charging2), list.get(1)));
            } else {
                txtRemainTime.setText(String.format(getResources().getString(R.string.lock_charging), list.get(0), list.get(1)));
            }
        } else {
            List<String> list = CommonUtil.getRemainBatteryTime(batteryInfo, getApplicationContext());
            if (list.get(0).equals("00")) {
                txtRemainTime.setText(String.format(getResources().getString(R.string.lock_uncharging2), list.get(1)));
            } else {
                txtRemainTime.setText(String.format(getResources().getString(R.string.lock_uncharging), list.get(0), list.get(1)));
            }
        }

        // The raw value is scaled down by ten, so 312 becomes 31.2 before CommonUtil converts it
        // for display.
        float batteryTemperature = batteryInfo.getTemperature() / 10.0f;
        txtBatteryLevel.setText(batteryInfo.getLevel() + getResources().getString(R.string.percent));
        txtTopBatteryTemp.setText(CommonUtil.getTemperatureChange(batteryTemperature, getApplicationContext()));
    }

    private void updateTime() {

        Calendar calendar = java.util.Calendar.getInstance();
        int hour = calendar.get(java.util.Calendar.HOUR_OF_DAY);
        int min = calendar.get(java.util.Calendar.MINUTE);

        // Converts to a 12-hour clock: 13 becomes 01, 12 stays 12 and hour 0 shows as 12.
        if (hour > 12) {
            hour = hour - 12;
        } else if (hour == 0) {
            hour = 12;
        }

        // Zero-padded with no AM/PM marker; 21:05 becomes hour 9 above and shows as "09:05".
        String currentTime = String.format("%02d:%02d",hour,min);

        txtTime.setText(currentTime);
        txtDate.setText(dayFormat.format(calendar.getTime()));
    }

    private void setListener()
    {
        btnChargeMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the mode dialog, which is started as an activity rather than shown as a
                // dialog fragment.
                Intent intent = new Intent(ChargingActivity.this, LockerChangeModeDialog.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Left empty so the back key does not close this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears both the static instance and MonitorService's shared isStart flag before
        // unregistering the two receivers from onCreate; unregistering a receiver that was never
        // registered would throw IllegalArgumentException.
        sChargingActivity = null;
        MonitorService.isStart = false;
        unregisterReceiver(mTimeChangedReceiver);
        unregisterReceiver(broadcastReceiver);
        if(isFinishing())
        {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    private void loadAdmob(){
    }
}
