/*
 * Lays out child views designed on a fixed 1080 x 1845 canvas, scaling them all by one factor once
 * the view's real size is known. Subclasses call the add helpers, which build a view and hand it
 * to addSubView; that queues the view with a copy of its design params. init creates the queues
 * and must run before any add call or the first layout. On each layout that changes the bounds,
 * onLayout recomputes mScale and addExecute scales every queued view from its design params, adds
 * or updates it, and notifies listeners once.
 */
package com.wf.wfbattery.View;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AbsoluteScaleView extends FrameLayout {

    /**
     * Width and height of the design canvas; every size, margin and text size passed to the add
     * methods is in these units.
     */
    public static final float ORG_WIDTH = 1080;
    public static final float ORG_HEIGHT = 1845;
    /**
     * 記事件監聽者
     */
    private List<OnAddedListener> mOnAddedListeners;
    /**
     * 儲存記錄view 優先尺寸算好後才addView
     */
    private List<View> mViewInfos;
    /**
     * The queued views' design params, from which each layout scales again
     */
    private List<LayoutParams> mViewLayouts;
    /**
     * 記录縮放比例
     */
    protected float mScale = 1;

    public AbsoluteScaleView(@NonNull Context context) {
        super(context);
    }

    public AbsoluteScaleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsoluteScaleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Index i of mViewLayouts holds the unscaled params of the view at index i of mViewInfos. A
     * second call empties the queue, but views already added stay as children.
     */
    public void init() {
        mViewInfos = new ArrayList<>();
        mViewLayouts = new ArrayList<>();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // changed is false when the bounds stay the same, so a plain relayout does not rescale.
        if (changed) {
            // The smaller ratio keeps the whole design visible, with the view's own width and
            // height as the size. On 720 x 1280, 720/1080 = 0.667 and 1280/1845 = 0.694, so mScale
            // is 0.667.
            mScale = Math.min((right - left) / ORG_WIDTH, (bottom - top) / ORG_HEIGHT);
            addExecute();
        }
    }

    /**
     * 加入原resource view
     *
     * @return layout view 可以用來設定其他屬性
     */
    protected View addResView(int res, int w, int h, Point point) {
        View v = new View(getContext());
        v.setBackgroundResource(res);
        addSubView(v, w, h, point);
        return v;
    }

    /**
     * Same as the overload above, for a view the caller has already built.
     */
    protected View addResView(View v, int res, int w, int h, Point point) {
        v.setBackgroundResource(res);
        addSubView(v, w, h, point);
        return v;
    }

    /**
     * 加入color view
     */
    protected void addColorView(int color, int w, int h, Point point) {
        View v = new View(getContext());
        v.setBackgroundColor(color);
        addSubView(v, w, h, point);
    }

    protected void addTextView(int textColor, int resText, int w, int h, int sp, Point point) {
        addTextView(0, textColor, resText, w, h, sp, point);
    }

    /**
     * Until addExecute runs, the text is drawn at the unscaled design size. A back of 0, as the
     * shorter overload passes, clears the background.
     */
    protected TextView addTextView(int back,int textColor, int resText, int w, int h, int sp, Point point) {
        TextView view = new TextView(getContext());
        view.setBackgroundResource(back);
        view.setText(resText);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(textColor);
        view.setTag(sp);//设置tag，后面过程会知道这个textview是设定px的类型
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp);
        addSubView(view, w, h, point);
        return view;
    }

    /**
     * 記錄view與尺寸参数，等addExecute縮放後才加入view層級
     */
    protected void addSubView(@NonNull View view, int width, int height, @NonNull Point margin) {
        // The margins give the top-left position on the design canvas; -1 in either one tells
        // getScaleLayout to centre on that axis instead.
        LayoutParams lp = new LayoutParams(width, height);
        lp.leftMargin = margin.x;
        lp.topMargin = margin.y;
        view.setLayoutParams(lp);
        mViewInfos.add(view);
        // A copy is stored because getScaleLayout changes the view's own params in place.
        mViewLayouts.add(new LayoutParams(lp));
    }

    /**
     * 以圖片原尺寸建立view並縮放，但不加入view層級
     */
    protected View addSubViewVirtual(int resId, Point point) {
        View v = new View(getContext());
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds only the image size is read into outWidth and outHeight, and no
        // pixels are decoded. The view is scaled once with the current mScale, which is 1 before
        // the first layout, and is not queued, so later layouts do not rescale it.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resId, o);
        v.setBackgroundResource(resId);
        LayoutParams lp = new LayoutParams(o.outWidth, o.outHeight);
        lp.leftMargin = point.x;
        lp.topMargin = point.y;
        v.setLayoutParams(lp);
        getScaleLayout(v);//为了版面规划v都要做尺寸对位在这里不需要加进view层级
        return v;
    }

    /**
     * view set全部加完再按照螢幕尺寸比例縮放
     */
    public void addExecute() {
        // With an empty queue nothing happens, and listeners are not called either.
        if (mViewInfos.size() > 0) {
            int size = mViewInfos.size();
            for (int i = 0; i < size; i++) {
                View v = mViewInfos.get(i);
                // A layout at another size (e.g. after rotation) scales the design params again,
                // not the ones the last layout already scaled.
                v.setLayoutParams(new LayoutParams(mViewLayouts.get(i)));
                LayoutParams lp = getScaleLayout(v);
                //再縮放完成再addView或更新LayoutParams
                if (v.getParent() == null) {
                    this.addView(v, lp);
                } else {
                    v.setLayoutParams(lp);
                }
            }

            // Listeners fire with the scale just used and are then dropped; one added later waits
            // for the next addExecute that has queued views.
            if (mOnAddedListeners != null) {
                for (OnAddedListener listener : mOnAddedListeners) {
                    listener.onAdd(mScale);
                }
                mOnAddedListeners.clear();
                mOnAddedListeners = null;
            }
        }
    }

    /**
     * 縮放後計算結果
     */
    public int getScaleValue(float value) {
        // The cast truncates toward zero: 100 at a scale of 0.667 gives 66.
        return (int) (value * mScale);
    }

    public LayoutParams getScaleLayout(View v) {

        // Scales the view's own params in place, so each call multiplies the current values again.
        // The text size is scaled from the design size kept in the tag.
        LayoutParams lp = (LayoutParams) v.getLayoutParams();

        // Any view with a tag must be a TextView whose tag is an Integer, or the casts throw.
        if (v.getTag() != null) {//如果是textview设定再加入
            TextView text = (TextView) v;
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaleValue((Integer) v.getTag()));
        }

        // FILL_PARENT and WRAP_CONTENT are negative flags, not sizes, so they pass through
        // unscaled. At mScale 0.667 a design width of 300 becomes 200.
        if (lp.width != ViewGroup.LayoutParams.FILL_PARENT && lp.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
            lp.width = getScaleValue(lp.width);
        }

        if (lp.height != ViewGroup.LayoutParams.FILL_PARENT && lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            lp.height = getScaleValue(lp.height);
        }

        // A margin of -1 stays -1 and becomes gravity, so the check below still sees it: both -1
        // gives CENTER, only left gives CENTER_HORIZONTAL, only top gives CENTER_VERTICAL.
        if (lp.leftMargin == -1) {
            lp.gravity = Gravity.CENTER_HORIZONTAL;
        } else {
            lp.leftMargin = getScaleValue(lp.leftMargin);
        }

        if (lp.topMargin == -1) {
            lp.gravity = lp.leftMargin == -1 ? Gravity.CENTER : Gravity.CENTER_VERTICAL;
        } else {
            lp.topMargin = getScaleValue(lp.topMargin);
        }
        return lp;
    }

    public void addAddedListener(OnAddedListener listener) {
        if (mOnAddedListeners == null) {
            mOnAddedListeners = new ArrayList<>();
        }
        mOnAddedListeners.add(listener);
    }


    /**
     * Receives the scale after the queued views have been sized and added.
     */
    interface OnAddedListener {

        void onAdd(float scale);
    }

}
