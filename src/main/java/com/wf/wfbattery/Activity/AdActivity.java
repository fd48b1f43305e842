/*
 * Reads the intent extras, applies the brightness when one was passed, and fills the title with
 * the count. It then logs the screen through EventUtil and loads an interstitial that shows itself
 * as soon as it arrives. The back button only finishes the screen.
 */
package com.wf.wfbattery.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.wf.wfbattery.R;
import com.wf.wfbattery.Util.CommonUtil;
import com.wf.wfbattery.Util.EventUtil;

/**
 * Result screen after RealKillView or UninstallView. It applies the brightness the power-save mode
 * chose ("brightness", -100 when none came), shows how many apps were handled ("killCount") and
 * offers an interstitial ad.
 */
public class AdActivity extends BaseActivity {

    TextView txtTitle;
    Button btnBack;

    //Ad
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        int brightness = getIntent().getIntExtra("brightness", -100);
        // -1 is auto brightness and is passed on as is.
        if (brightness != -100)
            CommonUtil.setBrightness(getApplicationContext(), brightness);

        // A missing extra gives 0, so the title then reports zero.
        int killCount = getIntent().getIntExtra("killCount", 0);
        // String.format puts the count into the placeholder of the result_count string.
        txtTitle.setText(String.format(getResources().getString(R.string.result_count), killCount));

        EventUtil.selectContent(getApplicationContext(), getClass().getSimpleName());

        // The ad starts loading only after the result text is set, so the count is on screen
        // first.
        setAdmob();
    }

    private void setAdmob() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.admob_main_popup));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Shows the ad right after it loads, over the result screen.
                if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }
        });
        // Loading runs asynchronously; the outcome arrives only through the listener set above.
        mInterstitialAd.loadAd(adRequestBuilder.build());
    }
}
