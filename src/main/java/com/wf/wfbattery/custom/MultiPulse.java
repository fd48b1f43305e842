/*
 * A ProgressBar whose indeterminate drawable is three expanding, fading circles started 500 ms
 * apart. The two-argument constructor also stacks seven icon views at the center of the container,
 * and each pulse start or repeat posts a message that fades the current icon out and the next one
 * in, cycling through them. Each constructor adds the view to the given RelativeLayout, and
 * removeView takes it and its icons out and stops the sprite. The three-argument constructor
 * creates no icons, so the handler does nothing.
 */
package com.wf.wfbattery.custom;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.animation.SpriteAnimatorBuilder;
import com.github.ybq.android.spinkit.sprite.CircleSprite;
import com.github.ybq.android.spinkit.sprite.Sprite;
import com.github.ybq.android.spinkit.sprite.SpriteContainer;
import com.wf.wfbattery.R;
import com.wf.wfbattery.Util.CommonUtil;

public class MultiPulse extends ProgressBar {
	private RelativeLayout mContainer;
	private Sprite mSprite;
	private int mColor;
	/**
	 * -1 means no icon has been shown yet, so the first nexShow fades nothing out.
	 */
	private int mCurrentIconIdx=-1;
	private View[] mIcons;
	
	Handler mHandler=new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			nexShow();
			return false;
		}
	});

	/**
	 * Advances and wraps: with seven icons, index 6 is followed by 0. Returns -1 when there are no
	 * icons.
	 */
	public int getNextIconIdx() {
		if(mIcons==null)
			return -1;
		mCurrentIconIdx+=1;
		if(mCurrentIconIdx>mIcons.length-1)
			mCurrentIconIdx=0;
		return mCurrentIconIdx;
	}

	public MultiPulse(RelativeLayout container,Context context) {
		super(context, null);
		mContainer=container;
		mColor=Color.WHITE;
		// The pulse view is a 250 dp square centered in the container.
		int size=(int) CommonUtil.pixelFromDp(250);
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(size,size);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mContainer.addView(this,params);
		
		int[] icons={R.drawable.icon_loading_a,R.drawable.icon_loading_b,R.drawable.icon_loading_c,R.drawable.icon_loading_d,R.drawable.icon_loading_e,R.drawable.icon_loading_f,R.drawable.icon_loading_g};
		size=(int) CommonUtil.pixelFromDp(52);
		mIcons=new View[icons.length];
		int count=0;
		for(int icon:icons){
			View view=new View(context);
			RelativeLayout.LayoutParams iconParams=new RelativeLayout.LayoutParams(size,size);
			iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			view.setBackgroundResource(icon);
			mContainer.addView(view,iconParams);
			// Icons start fully transparent; only nexShow makes them visible.
			ViewCompat.setAlpha(view,0f);
			mIcons[count]=view;
			count+=1;
		}
		setIndeterminateDrawable(new CustomMultiplePulse());
	}

	public MultiPulse(RelativeLayout container, Context context, int index) {
		super(context, null);
		mContainer=container;
		mColor=Color.WHITE;
		// This params object is set on the view before the centering rule is added, so the rule
		// still applies through the same object.
		int size=(int) CommonUtil.pixelFromDp(350);
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(size,size);
		setLayoutParams(params);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mContainer.addView(this,index);
		setIndeterminateDrawable(new CustomMultiplePulse());
	}


	public class CustomMultiplePulse extends SpriteContainer {

		@Override
		public Sprite[] onCreateChild() {
			return new Sprite[]{
					new Pulse(0),
					new Pulse(1),
					new Pulse(2)
			};
		}

		@Override
		public void onChildCreated(Sprite... sprites) {
			for (int i = 0; i < sprites.length; i++) {
				// Delays of 500, 1000 and 1500 ms spread the three pulses apart.
				sprites[i].setAnimationDelay((i + 1) * 500);
			}
		}
	}

	public class Pulse extends CircleSprite {

		int mRepeatTime=0;
		/**
		 * Each pulse grows from scale 0 to 1 while its alpha falls from this value to 0 over 2000
		 * ms.
		 */
		final int MAX_ALPHA=120;
		boolean mIsShow=false;
		int mTag;
		public Pulse(int tag) {
			super();
			mTag=tag;
			setScale(0f);
		}

		@Override
		public ValueAnimator onCreateAnimation() {
			float fractions[] = new float[]{0f, 1f};
			final ValueAnimator animator=new SpriteAnimatorBuilder(this).
					scale(fractions, 0f, 1f).
					alpha(fractions,MAX_ALPHA,0).
					duration(2000).
					easeInOut(fractions).
					build();
			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
					// On API 23 and above the next icon is shown 300 ms after the start callback;
					// below that, the start delay is added, e.g. 1000 + 300 = 1300 ms for the
					// second pulse.
					if(Build.VERSION.SDK_INT>=23)
						mHandler.sendEmptyMessageDelayed(0,300);
					else
						mHandler.sendEmptyMessageDelayed(0,animator.getStartDelay()+300);
				}

				@Override
				public void onAnimationEnd(Animator animator) {

				}

				@Override
				public void onAnimationCancel(Animator animator) {
				}

				@Override
				public void onAnimationRepeat(Animator animator) {
					// Each repeat of each pulse advances the icon again, 300 ms later.
					mHandler.sendEmptyMessageDelayed(0,300);
				}
			});
			return animator;
		}
	}

	@Override
	public Sprite getIndeterminateDrawable() {
		return mSprite;
	}

	/**
	 * Keeps the sprite for later stop and start calls, gives it the default color if it has none,
	 * and passes the current size to onSizeChanged so it gets bounds. It starts only while the
	 * view is visible.
	 */
	public void setIndeterminateDrawable(Sprite d) {
		super.setIndeterminateDrawable(d);
		mSprite = d;
		if (mSprite.getColor() == Color.TRANSPARENT) {
			mSprite.setColor(mColor);
		}
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		if (getVisibility() == VISIBLE) {
			mSprite.start();
		}
	}

	public void setColor(int color) {
		mColor = color;
		if (mSprite != null) {
			mSprite.setColor(mColor);
		}
		invalidate();
	}

	@Override
	public void unscheduleDrawable(Drawable who) {
		super.unscheduleDrawable(who);
		// Stops the sprite's animation once it is unscheduled.
		if (who instanceof Sprite) {
			((Sprite) who).stop();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus && mSprite != null && getVisibility() == VISIBLE) {
			mSprite.start();
		}
	}

	public void removeView(){
		// mSprite is set by both constructors, so this is non-null for any constructed view.
		mSprite.stop();
		mContainer.removeView(this);
		if(mIcons!=null)
			for (View view:mIcons){
				mContainer.removeView(view);
			}
	}

	@Override
	public void onScreenStateChanged(int screenState) {
		super.onScreenStateChanged(screenState);
		if (screenState == View.SCREEN_STATE_OFF && mSprite != null) {
			mSprite.stop();
		}
	}

	/**
	 * The current icon fades out over 200 ms while the next fades in over 300 ms.
	 */
	private void nexShow(){
		if(mIcons==null)
			return;
		if(mCurrentIconIdx>-1)
			ViewCompat.animate(mIcons[mCurrentIconIdx]).setDuration(200).alpha(0f).start();
		ViewCompat.animate(mIcons[getNextIconIdx()]).setDuration(300).alpha(1).start();
	}
}
