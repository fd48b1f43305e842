/* Stand-in for SpinKit (not served here): a sprite made of child sprites that share its bounds and
 * colour and are drawn, started and stopped together (each after its own animation delay). */
package com.github.ybq.android.spinkit.sprite;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public abstract class SpriteContainer extends Sprite implements Drawable.Callback {
    private final Sprite[] mSprites;

    public SpriteContainer() {
        mSprites = onCreateChild();
        for (Sprite sprite : mSprites) {
            sprite.setCallback(this);
        }
        onChildCreated(mSprites);
    }

    public abstract Sprite[] onCreateChild();

    /** Hook to adjust the children once created (for example their animation delays). */
    public void onChildCreated(Sprite... sprites) {
    }

    @Override
    public ValueAnimator onCreateAnimation() {
        return null;
    }

    @Override
    protected void drawSelf(Canvas canvas) {
        for (Sprite sprite : mSprites) {
            sprite.draw(canvas);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        for (Sprite sprite : mSprites) {
            sprite.setBounds(bounds);
        }
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        for (Sprite sprite : mSprites) {
            sprite.setColor(color);
        }
    }

    @Override
    public void start() {
        super.start();
        for (Sprite sprite : mSprites) {
            sprite.start();
        }
    }

    @Override
    public void stop() {
        super.stop();
        for (Sprite sprite : mSprites) {
            sprite.stop();
        }
    }

    @Override
    public boolean isRunning() {
        for (Sprite sprite : mSprites) {
            if (sprite.isRunning()) {
                return true;
            }
        }
        return super.isRunning();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
    }
}
