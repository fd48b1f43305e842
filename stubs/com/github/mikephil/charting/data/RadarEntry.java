/* Stand-in for MPAndroidChart (not served here): one value of a radar data set. */
package com.github.mikephil.charting.data;

public class RadarEntry {
    private float mY;

    public RadarEntry(float value) {
        mY = value;
    }

    public float getValue() {
        return mY;
    }

    public float getY() {
        return mY;
    }

    public void setY(float y) {
        mY = y;
    }
}
