/* Stand-in for SpinKit (not served here): a drawable with an animated scale and alpha. Its
 * animation comes from onCreateAnimation() (usually built by SpriteAnimatorBuilder over the SCALE
 * and ALPHA properties) and runs, after the sprite's animation delay, between start() and stop(). */
package com.github.ybq.android.spinkit.sprite;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.Property;

public abstract class Sprite extends Drawable implements Animatable, ValueAnimator.AnimatorUpdateListener {

    public static final Property<Sprite, Float> SCALE = new Property<Sprite, Float>(Float.class, "scale") {
        @Override
        public Float get(Sprite sprite) {
            return sprite.getScale();
        }

        @Override
        public void set(Sprite sprite, Float value) {
            sprite.setScale(value);
        }
    };

    public static final Property<Sprite, Integer> ALPHA = new Property<Sprite, Integer>(Integer.class, "alpha") {
        @Override
        public Integer get(Sprite sprite) {
            return sprite.getAlpha();
        }

        @Override
        public void set(Sprite sprite, Integer value) {
            sprite.setAlpha(value);
        }
    };

    private float mScale = 1f;
    private int mAlpha = 255;
    private int mColor;
    private int mAnimationDelay;
    private ColorFilter mColorFilter;
    private ValueAnimator mAnimator;

    /** The looping animation of this sprite, or null for a still one. */
    public abstract ValueAnimator onCreateAnimation();

    /** Draws the sprite unscaled into getBounds(); draw() applies the scale around the centre. */
    protected abstract void drawSelf(Canvas canvas);

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        int save = canvas.save();
        // Only the scale is applied here, around the centre; SpinKit's Sprite also applies its
        // translation and rotation properties before drawSelf, and this stub has neither.
        canvas.scale(mScale, mScale, bounds.exactCenterX(), bounds.exactCenterY());
        drawSelf(canvas);
        canvas.restoreToCount(save);
    }

    public float getScale() {
        return mScale;
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    @Override
    public int getAlpha() {
        return mAlpha;
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
        invalidateSelf();
    }

    public int getAnimationDelay() {
        return mAnimationDelay;
    }

    public void setAnimationDelay(int delay) {
        mAnimationDelay = delay;
    }

    public ColorFilter getColorFilter() {
        return mColorFilter;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mColorFilter = colorFilter;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        if (mAnimator == null) {
            mAnimator = onCreateAnimation();
            if (mAnimator == null) {
                return;
            }
            mAnimator.addUpdateListener(this);
        }
        if (!mAnimator.isStarted()) {
            mAnimator.setStartDelay(mAnimationDelay);
            mAnimator.start();
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        if (mAnimator != null && mAnimator.isStarted()) {
            mAnimator.cancel();
            invalidateSelf();
        }
    }

    @Override
    public boolean isRunning() {
        return mAnimator != null && mAnimator.isStarted();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        invalidateSelf();
    }
}
