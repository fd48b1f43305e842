/*
 * Draws a fill gauge from two drawables: the logo_b image in full, then the part of the logo_a
 * image that progress covers, measured up from the bottom. init must be called first; it waits for
 * the measured size, then scales both bitmaps to it, and until then onDraw draws nothing. clear
 * recycles the bitmaps.
 */
package com.wf.wfbattery.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.wf.wfbattery.R;
import com.wf.wfbattery.Util.ViewObserverUtil;

public class BatteryProgress extends View {
    private Bitmap off;
    private Bitmap on;
    private Paint paint;
    private float progress = 0;
    private Bitmap crop;
    private int cropStartY = 0, croptHeight = 0;

    public BatteryProgress(Context context) {
        super(context);
    }

    public BatteryProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BatteryProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Bitmaps are decoded and scaled only once the view has a real width and height.
     */
    public void init() {
        ViewObserverUtil.getRealSize(this, new ViewObserverUtil.OnViewObservered() {
            @Override
            public void callback(int width, int height) {
                off = BitmapFactory.decodeResource(getResources(), R.drawable.logo_b);
                on = BitmapFactory.decodeResource(getResources(), R.drawable.logo_a);
                off = Bitmap.createScaledBitmap(off, width, height, true);
                on = Bitmap.createScaledBitmap(on, width, height, true);
            }
        });
        paint = new Paint();

    }

    public void setProgress(float p) {
        progress = p;
        postInvalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void clear() {
        if (off != null) {
            off.recycle();
        }
        if (on != null) {
            on.recycle();
        }
        if (crop != null) {
            crop.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (off == null || on == null)
            return;
        canvas.drawBitmap(off, 0, 0, paint);
        // Example: height 200 and progress 0.25 give start 150 and height 50, so rows 150 to 199
        // of the lit image are drawn at y 150.
        cropStartY = (int) (on.getHeight() - on.getHeight() * progress);
        croptHeight = on.getHeight() - cropStartY;
        if (cropStartY < 0)
            cropStartY = 0;
        // At progress 0 the height becomes 1 and 200 + 1 exceeds 200, so the else branch draws the
        // whole image at y 200, below the view. Above 1, e.g. 1.5, the start is clamped to 0 and
        // the full image is drawn.
        if (croptHeight < 1)
            croptHeight = 1;
        if (cropStartY + croptHeight <= on.getHeight()) {
            // A new bitmap is cut on each draw, and the field keeps only the latest one, which is
            // the one clear recycles.
            crop = Bitmap.createBitmap(on, 0, cropStartY, on.getWidth(), croptHeight);
            canvas.drawBitmap(crop, 0, cropStartY, paint);
        } else
            canvas.drawBitmap(on, 0, cropStartY, paint);
    }
}
