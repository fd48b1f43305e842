/* Stand-in for SpinKit (not served here): a filled circle in the sprite's colour and alpha,
 * filling the bounds; still unless a subclass gives it an animation. */
package com.github.ybq.android.spinkit.sprite;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class CircleSprite extends Sprite {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleSprite() {
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public ValueAnimator onCreateAnimation() {
        return null;
    }

    @Override
    protected void drawSelf(Canvas canvas) {
        Rect bounds = getBounds();
        int color = getColor();
        mPaint.setColor(color);
        mPaint.setAlpha(Color.alpha(color) * getAlpha() / 255);
        mPaint.setColorFilter(getColorFilter());
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                Math.min(bounds.width(), bounds.height()) / 2f, mPaint);
    }
}
