/*
 * Runs a full-screen overlay that steps through a list of apps, opening the system app-details
 * page of each in turn while it shows their icons in a carousel, a progress line, rotating tips
 * and a spinning image. init adds the overlay and, once its size is known, builds the carousel and
 * starts the first step with nextRun. Each step records the package and opens its details page; a
 * local broadcast with the getEndAction action schedules the next step 2 s later. The run ends in
 * removeSelf when the list runs out or on stop or Back, and mIsDetach halts timers and loops after
 * detach.
 */
package com.wf.wfbattery.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener;
import com.azoft.carousellayoutmanager.CenterScrollListener;
import com.wf.wfbattery.Activity.AdActivity;
import com.wf.wfbattery.Activity.OptimizationActivity;
import com.wf.wfbattery.BatteryData.BatteryData;
import com.wf.wfbattery.R;
import com.wf.wfbattery.Service.WhaffAccessibilityService;
import com.wf.wfbattery.Util.CommonUtil;
import com.wf.wfbattery.Util.EventUtil;
import com.wf.wfbattery.Util.ViewObserverUtil;
import com.wf.wfbattery.custom.MultiPulse;
import com.wf.wfbattery.database.BatteryDb;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;


public class RealKillView extends RelativeLayout {

    MultiPulse multiPulse;
    WindowManager mWindowManager;
    Context context;
    Context mContext;
    AppIconAdapter appIconAdapter;
    /**
     * Lets the delayed Runnable in removeSelf refer to this view, since this there means the
     * Runnable.
     */
    private RealKillView mRealKillView;
    CarouselLayoutManager mCarouselLayoutManager;
    RecyclerView recyclerView;
    /**
     * Index of the current step: -1 before the first nextRun, and equal to the list size once
     * every step has run.
     */
    private int mCurrentRunIndex = -1;
    private TextView mStateTxt;
    TextView txtTip;
    View mEarthView;
    /**
     * Set by the stop button or Back; after that nextRun and processPerfectKill do nothing.
     */
    private boolean mIsStopClick = false;
    /**
     * Makes removeSelf act only once.
     */
    private boolean mIsRemoved = false;
    private RealKillView.Listener mListener;
    private List<BatteryData> mPackageList;
    private ForceKillReceiver mForceKillReceiver;
    BatteryDb mBatteryDb;
    List<String> mTipArrList;
    /**
     * Starts at -1 so the first tipChange shows index 0.
     */
    int currentTipIndex = -1;
    /**
     * Each tick advances the tip unless the view has left its window; the timer starts at the end
     * of init and is cancelled on detach.
     */
    CountDownTimer countDownTimer = new CountDownTimer(Long.MAX_VALUE, 4000) {
        @Override
        public void onTick(long l) {
            if (mIsDetach)
                return;

            tipChange();
        }

        @Override
        public void onFinish() {

        }
    };
    /**
     * Passed through to AdActivity as the brightness extra.
     */
    int brightness;
    boolean mIsDetach = false;

    public RealKillView(Context context) {
        super(context);
        this.context = context;
    }

    public RealKillView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RealKillView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(List<BatteryData> packageList, int brightness) {


        mBatteryDb = new BatteryDb(getContext());

        this.brightness = brightness;

        EventUtil.selectContent(getContext(), getClass().getSimpleName());

        mRealKillView = this;

        mPackageList = packageList;
        mContext = getContext();

        int windowType = Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        // The overlay never takes focus, and FLAG_KEEP_SCREEN_ON keeps the display on while it is
        // shown.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, windowType,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        CommonUtil.getWindowManager(getContext()).addView(this, lp);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.cpu_real_kill, null);
        addView(view);

        multiPulse = new MultiPulse((RelativeLayout) view, getContext(), 0);

        txtTip = view.findViewById(R.id.txtTip);
        mEarthView = view.findViewById(R.id.earthView);
        recyclerView = view.findViewById(R.id.recyclerView);
        mStateTxt = view.findViewById(R.id.stateTxt);
        // A stop counts the step in progress in killCount.
        view.findViewById(R.id.stopBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsStopClick = true;
                removeSelf();
            }
        });

        ViewObserverUtil.getRealSize(this, new ViewObserverUtil.OnViewObservered() {
            @Override
            public void callback(int w, int h) {
                mCarouselLayoutManager = new CarouselLayoutManager(LinearLayoutManager.HORIZONTAL, false);
                mCarouselLayoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());

                // Consuming every touch stops the user from scrolling the carousel, so only the
                // delayed smoothScrollToPosition moves it.
                recyclerView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });

                // The adapter holds the same list as mPackageList, so item position i matches step
                // i.
                appIconAdapter = new AppIconAdapter(mPackageList);
                recyclerView.setAdapter(appIconAdapter);
                recyclerView.setLayoutManager(mCarouselLayoutManager);
                recyclerView.setHasFixedSize(true);
                recyclerView.addOnScrollListener(new CenterScrollListener());

                // The first step starts only in this callback, after the carousel is set up.
                nextRun();

                earthAnim();
            }
        });

        // The receiver is registered with the local broadcast manager for the getEndAction action
        // only, so a subclass that overrides that method waits for its own action.
        mForceKillReceiver = new ForceKillReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getEndAction());
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mForceKillReceiver,
                intentFilter);

        // Arrays.asList gives a fixed-size list backed by the array; shuffle only swaps elements,
        // so it works on it.
        mTipArrList = Arrays.asList(getResources().getStringArray(R.array.tip));

        Collections.shuffle(mTipArrList);

        countDownTimer.start();
    }

    private void tipChange(){
        // Wraps after the last tip: with 5 tips the index runs 0 to 4, then back to 0.
        currentTipIndex++;
        if (currentTipIndex > mTipArrList.size()-1)
            currentTipIndex = 0;

        txtTip.setText(mTipArrList.get(currentTipIndex));
    }

    /**
     * Each 30 s turn adds 360 degrees at constant speed, and its end starts the next turn, so the
     * image spins until the view is detached.
     */
    private void earthAnim() {
        if (mIsDetach)
            return;

        ViewCompat.animate(mEarthView).rotationBy(360).setDuration(30000)
                .setInterpolator(new LinearInterpolator())
                .setListener(new OptimizationActivity.SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(View view) {
                        earthAnim();
                    }
                }).start();
    }

    @Override
    protected void onDetachedFromWindow() {

        countDownTimer.cancel();

        // The flag stops tip changes, the spin loop, delayed scrolls and further steps.
        mIsDetach = true;

        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Back acts on release, stops the run like the stop button, and is consumed.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    mIsStopClick = true;
                    removeSelf();
                    return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    public void setOnCompleteListener(RealKillView.Listener listener) {
        mListener = listener;

    }

    /**
     * Ends the run. The receiver is unregistered at once so no later broadcast advances it, and
     * AdActivity starts now. The window is removed and the listener called 1 s later. Only the
     * first call counts, so a second stop tap or a stop after the run ended does nothing.
     */
    private void removeSelf() {
        if (mIsRemoved)
            return;
        mIsRemoved = true;

        // Any error from removeView is ignored, so onComplete still runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    CommonUtil.getWindowManager(getContext()).removeView(mRealKillView);
                } catch (Exception e) {

                }

                if (mListener != null)
                    mListener.onComplete();
            }
        }, 1000);

        // Pairs with the waitting call made before each details page opens.
        WhaffAccessibilityService.idle();


        if (mForceKillReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mForceKillReceiver);
        }

        Intent intent = new Intent(getContext(), AdActivity.class);
        // If AdActivity is already in the task, the activities above it are cleared and it
        // receives this intent instead of a new instance being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("brightness", brightness);
        // When stopped on the second package this is 2; a finished run gives the list size.
        intent.putExtra("killCount", Math.min(mCurrentRunIndex + 1, mPackageList.size()));
        mContext.startActivity(intent);
    }


    /**
     * Runs the next step. Each end broadcast posts its own message, so two broadcasts for one step
     * advance two steps.
     */
    Handler mKillEndHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            nextRun();
            return false;
        }
    });

    /**
     * Message 1 centres the carousel on the current step; it arrives 500 ms after each step starts
     * and is ignored once the view is detached.
     */
    Handler mDelayHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (mIsDetach)
                return false;

            switch (message.what) {

                case 1:
                    recyclerView.smoothScrollToPosition(mCurrentRunIndex);
                    break;
            }

            return false;
        }
    });

    public void nextRun() {

        if (mIsDetach)
            return;

        if (mIsStopClick)
            return;

        // With 3 packages the index goes 0, 1, 2; the call after the third step makes it 3, past
        // the last index, so the run ends.
        mCurrentRunIndex++;

        if (mCurrentRunIndex > mPackageList.size() - 1) {
            removeSelf();
            return;
        }

        // mCurrentRunIndex is read when the message runs, after this increment.
        mDelayHandler.sendEmptyMessageDelayed(1, 500);

        // The title gets the 1-based step and the total, such as 2 and 3 for the second of three.
        mStateTxt.setText(String.format(getResources().getString(R.string.real_kill_title),
                mCurrentRunIndex + 1, mPackageList.size()));

        String pkgName = mPackageList.get(mCurrentRunIndex).packageName;

        processPerfectKill(pkgName);

    }

    /**
     * The local broadcast that ends one step. UninstallView waits for another one.
     */
    protected String getEndAction() {
        return "force.kill.end";
    }

    public void processPerfectKill(String pkgName) {
        //已按停止时不再打开应用详情页
        if (mIsStopClick)
            return;

        // The package is recorded before its details page is opened. Here rather than in nextRun,
        // so UninstallView (which overrides this) keeps removed apps out of the force-stop list.
        mBatteryDb.insert(pkgName);

        WhaffAccessibilityService.waitting();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // NO_HISTORY drops the details page from the back stack once it is left, and
        // EXCLUDE_FROM_RECENTS keeps it out of the recent tasks list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The package: URI chooses which app's details page opens.
        Uri uri = Uri.fromParts("package", pkgName, null);
        intent.setData(uri);
        mContext.startActivity(intent);
    }

    public interface Listener {

        void onComplete();
    }

    /**
     * Shows one icon per package, from each entry's icon drawable.
     */
    class AppIconAdapter extends RecyclerView.Adapter<AppIconAdapter.IconViewHolder> {
        private List<BatteryData> appInfos;

        public AppIconAdapter(List<BatteryData> appInfos) {
            this.appInfos = appInfos;
        }

        @Override
        public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.app_icon_item, parent, false);
            return new IconViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final IconViewHolder holder, int position) {
            final BatteryData appInfo = appInfos.get(position);
            holder.iv.setImageDrawable(appInfo.icon);
        }

        @Override
        public int getItemCount() {
            return appInfos.size();
        }

        public class IconViewHolder extends RecyclerView.ViewHolder {
            ImageView iv;

            IconViewHolder(View itemView) {
                super(itemView);

                iv = itemView.findViewById(R.id.appIcon);
            }
        }
    }

    /**
     * The intent's contents are not read; any broadcast with the registered action ends the
     * current step.
     */
    class ForceKillReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            mKillEndHandler.sendEmptyMessageDelayed(0, 2000);
        }
    }

}
