/* Stand-in for SpinKit (not served here): builds a sprite's looping animation from key values of
 * its scale and alpha at given fractions of the duration. easeInOut(fractions) makes the segments
 * that end at those fractions ease in and out; other segments are linear. */
package com.github.ybq.android.spinkit.animation;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.util.Property;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.github.ybq.android.spinkit.sprite.Sprite;

import java.util.ArrayList;
import java.util.List;

public class SpriteAnimatorBuilder {
    private final Sprite mSprite;
    private final List<Property<Sprite, ?>> mProperties = new ArrayList<>();
    private final List<List<Keyframe>> mKeyframes = new ArrayList<>();
    private float[] mEaseFractions = new float[0];
    private long mDuration = 2000;

    public SpriteAnimatorBuilder(Sprite sprite) {
        mSprite = sprite;
    }

    public SpriteAnimatorBuilder scale(float[] fractions, float... values) {
        List<Keyframe> frames = new ArrayList<>();
        // Fractions and values are paired by index with no length check: extra values are ignored
        // and too few throw ArrayIndexOutOfBoundsException, whereas SpinKit throws
        // IllegalStateException on any mismatch.
        for (int i = 0; i < fractions.length; i++) {
            frames.add(Keyframe.ofFloat(fractions[i], values[i]));
        }
        mProperties.add(Sprite.SCALE);
        mKeyframes.add(frames);
        return this;
    }

    public SpriteAnimatorBuilder alpha(float[] fractions, int... values) {
        List<Keyframe> frames = new ArrayList<>();
        // Same unchecked pairing as scale.
        for (int i = 0; i < fractions.length; i++) {
            frames.add(Keyframe.ofInt(fractions[i], values[i]));
        }
        mProperties.add(Sprite.ALPHA);
        mKeyframes.add(frames);
        return this;
    }

    public SpriteAnimatorBuilder duration(long duration) {
        mDuration = duration;
        return this;
    }

    public SpriteAnimatorBuilder easeInOut(float... fractions) {
        mEaseFractions = fractions;
        return this;
    }

    public ValueAnimator build() {
        PropertyValuesHolder[] holders = new PropertyValuesHolder[mProperties.size()];
        for (int i = 0; i < holders.length; i++) {
            List<Keyframe> frames = mKeyframes.get(i);
            for (int k = 1; k < frames.size(); k++) {
                for (float ease : mEaseFractions) {
                    if (ease == frames.get(k).getFraction()) {
                        frames.get(k).setInterpolator(new AccelerateDecelerateInterpolator());
                    }
                }
            }
            holders[i] = PropertyValuesHolder.ofKeyframe(mProperties.get(i), frames.toArray(new Keyframe[0]));
        }
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mSprite, holders);
        animator.setDuration(mDuration);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setStartDelay(mSprite.getAnimationDelay());
        return animator;
    }
}
