/* Stand-in for MPAndroidChart (not served here): a radar (spider web) chart view. It draws the web
 * (one spoke per entry, rings for the y-axis label steps), each data set's polygon (outline and
 * optional fill) scaled between the y-axis minimum and maximum, and the x-axis labels from the
 * axis value formatter. animateXY grows the polygons (y) and sweeps them round (x). Description,
 * legend, value texts and touch are only kept as settings. */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

/**
 * Draws the web, each data set's polygon and the x-axis labels much as MPAndroidChart's radar
 * chart does, but this stub never draws the description, the legend or the value texts and has no
 * highlighting.
 */
public class RadarChart extends View {
    private static final float START_ANGLE = 270f;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mYAxis = new YAxis();
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final Paint mWebPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    private RadarData mData;
    private boolean mTouchEnabled = true;
    private float mWebLineWidth = 2.5f;
    private float mWebLineWidthInner = 1.5f;
    private int mWebColor = Color.rgb(122, 122, 122);
    private int mWebColorInner = Color.rgb(122, 122, 122);
    private int mWebAlpha = 150;
    private float mPhaseX = 1f;
    private float mPhaseY = 1f;

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(RadarData data) {
        mData = data;
        invalidate();
    }

    public RadarData getData() {
        return mData;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getYAxis() {
        return mYAxis;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /**
     * Only stores the flag: this stub handles no touch at all, unlike MPAndroidChart, where touch
     * on a radar chart rotates it and highlights tapped entries.
     */
    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /** Width of the spokes, in dp. */
    public void setWebLineWidth(float width) {
        mWebLineWidth = width;
    }

    /** Width of the rings, in dp. */
    public void setWebLineWidthInner(float width) {
        mWebLineWidthInner = width;
    }

    public void setWebColor(int color) {
        mWebColor = color;
    }

    public void setWebColorInner(int color) {
        mWebColorInner = color;
    }

    /** Alpha (0-255) of the whole web. */
    public void setWebAlpha(int alpha) {
        mWebAlpha = alpha;
    }

    public void animateXY(int durationMillisX, int durationMillisY, Easing.EasingOption easingX,
                          Easing.EasingOption easingY) {
        animatePhase(durationMillisX, easingX, true);
        animatePhase(durationMillisY, easingY, false);
    }

    private void animatePhase(int duration, Easing.EasingOption easing, final boolean x) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(easing);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (x) {
                    mPhaseX = (Float) animation.getAnimatedValue();
                } else {
                    mPhaseY = (Float) animation.getAnimatedValue();
                }
                invalidate();
            }
        });
        animator.start();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float pointX(float cx, float distance, float angle) {
        return cx + distance * (float) Math.cos(Math.toRadians(angle));
    }

    private float pointY(float cy, float distance, float angle) {
        return cy + distance * (float) Math.sin(Math.toRadians(angle));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mData != null ? mData.getMaxEntryCount() : 0;
        // Without data this stub leaves the view blank, unlike MPAndroidChart, which draws its
        // no-data text in that case.
        if (count == 0) {
            return;
        }
        boolean labels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled();
        float labelSpace = labels ? dp(mXAxis.getTextSize()) * 2.5f : 0f;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float radius = Math.min(width, height) / 2f - labelSpace;
        if (radius <= 0f) {
            return;
        }
        float slice = 360f / count;

        // Spokes.
        mWebPaint.setStyle(Paint.Style.STROKE);
        mWebPaint.setStrokeWidth(dp(mWebLineWidth));
        mWebPaint.setColor(mWebColor);
        mWebPaint.setAlpha(mWebAlpha);
        for (int i = 0; i < count; i++) {
            float angle = START_ANGLE + slice * i;
            canvas.drawLine(cx, cy, pointX(cx, radius, angle), pointY(cy, radius, angle), mWebPaint);
        }

        // Rings: one per y-axis label step above the minimum.
        mWebPaint.setStrokeWidth(dp(mWebLineWidthInner));
        mWebPaint.setColor(mWebColorInner);
        mWebPaint.setAlpha(mWebAlpha);
        int rings = Math.max(1, mYAxis.getLabelCount() - 1);
        for (int r = 1; r <= rings; r++) {
            float distance = radius * r / rings;
            mPath.reset();
            for (int i = 0; i < count; i++) {
                float angle = START_ANGLE + slice * i;
                if (i == 0) {
                    mPath.moveTo(pointX(cx, distance, angle), pointY(cy, distance, angle));
                } else {
                    mPath.lineTo(pointX(cx, distance, angle), pointY(cy, distance, angle));
                }
            }
            mPath.close();
            canvas.drawPath(mPath, mWebPaint);
        }

        // Data sets.
        float yMin = mYAxis.isAxisMinCustom() ? mYAxis.getAxisMinimum() : Math.min(0f, mData.getYMin());
        float yMax = mYAxis.isAxisMaxCustom() ? mYAxis.getAxisMaximum() : mData.getYMax();
        float range = yMax > yMin ? yMax - yMin : 1f;
        for (IRadarDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            mPath.reset();
            for (int i = 0; i < set.getEntryCount(); i++) {
                float distance = (set.getEntryForIndex(i).getValue() - yMin) / range * radius * mPhaseY;
                float angle = START_ANGLE + slice * i * mPhaseX;
                if (i == 0) {
                    mPath.moveTo(pointX(cx, distance, angle), pointY(cy, distance, angle));
                } else {
                    mPath.lineTo(pointX(cx, distance, angle), pointY(cy, distance, angle));
                }
            }
            mPath.close();
            if (set.isDrawFilledEnabled()) {
                mDataPaint.setStyle(Paint.Style.FILL);
                mDataPaint.setColor(set.getFillColor());
                mDataPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(mPath, mDataPaint);
            }
            if (set.getLineWidth() > 0f) {
                mDataPaint.setStyle(Paint.Style.STROKE);
                mDataPaint.setStrokeWidth(dp(set.getLineWidth()));
                mDataPaint.setColor(set.getColor());
                canvas.drawPath(mPath, mDataPaint);
            }
        }

        // X-axis labels, just outside the spokes' ends.
        if (labels) {
            mLabelPaint.setTextSize(dp(mXAxis.getTextSize()));
            mLabelPaint.setColor(mXAxis.getTextColor());
            mLabelPaint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics metrics = mLabelPaint.getFontMetrics();
            float halfText = (metrics.descent + metrics.ascent) / 2f;
            float distance = radius + labelSpace / 2f;
            for (int i = 0; i < count; i++) {
                float angle = START_ANGLE + slice * i;
                String label = mXAxis.getValueFormatter() != null
                        ? mXAxis.getValueFormatter().getFormattedValue(i, mXAxis)
                        : String.valueOf(i);
                canvas.drawText(label, pointX(cx, distance, angle) + dp(mXAxis.getXOffset()),
                        pointY(cy, distance, angle) + dp(mXAxis.getYOffset()) - halfText, mLabelPaint);
            }
        }
    }
}
