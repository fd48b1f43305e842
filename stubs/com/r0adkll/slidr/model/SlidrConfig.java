/* Stand-in for Slidr (not served here): the swipe-to-close settings. */
package com.r0adkll.slidr.model;

import android.graphics.Color;

public class SlidrConfig {
    private float mSensitivity = 1f;
    private int mScrimColor = Color.BLACK;
    private float mScrimStartAlpha = 0.8f;
    private float mScrimEndAlpha = 0f;
    /** Release speed (pixels per second) that closes the screen; 0 or less: not used. */
    private float mVelocityThreshold = 0f;
    /** Share of the width the screen must be dragged to close when released. */
    private float mDistanceThreshold = 0.25f;

    public float getSensitivity() {
        return mSensitivity;
    }

    public int getScrimColor() {
        return mScrimColor;
    }

    public float getScrimStartAlpha() {
        return mScrimStartAlpha;
    }

    public float getScrimEndAlpha() {
        return mScrimEndAlpha;
    }

    public float getVelocityThreshold() {
        return mVelocityThreshold;
    }

    public float getDistanceThreshold() {
        return mDistanceThreshold;
    }

    public static class Builder {
        private final SlidrConfig mConfig = new SlidrConfig();

        /** 0 disables the swipe, 1 is the platform's normal touch slop. */
        public Builder sensitivity(float sensitivity) {
            mConfig.mSensitivity = sensitivity;
            return this;
        }

        public Builder scrimColor(int color) {
            mConfig.mScrimColor = color;
            return this;
        }

        public Builder scrimStartAlpha(float alpha) {
            mConfig.mScrimStartAlpha = alpha;
            return this;
        }

        public Builder scrimEndAlpha(float alpha) {
            mConfig.mScrimEndAlpha = alpha;
            return this;
        }

        public Builder velocityThreshold(float threshold) {
            mConfig.mVelocityThreshold = threshold;
            return this;
        }

        public Builder distanceThreshold(float threshold) {
            mConfig.mDistanceThreshold = threshold;
            return this;
        }

        public SlidrConfig build() {
            return mConfig;
        }
    }
}
