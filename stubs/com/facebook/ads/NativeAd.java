/* Stand-in for Facebook Audience Network (not served here): a native ad that never fills.
 * loadAd answers onError(ad, AdError.NO_FILL) on the main thread; the ad texts stay null. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class NativeAd implements Ad {
    private static final String TAG = "NativeAd";

    private final Context mContext;
    private final String mPlacementId;
    private NativeAdListener mListener;

    public NativeAd(Context context, String placementId) {
        mContext = context;
        mPlacementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        mListener = listener;
    }

    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "no fill for " + mPlacementId);
                if (mListener != null) {
                    mListener.onError(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    /** Nothing is loaded, so there is nothing to bind to the views. */
    public void registerViewForInteraction(View adView, MediaView mediaView) {
        Log.d(TAG, "registerViewForInteraction: no ad loaded");
    }

    public String getAdvertiserName() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }
}
