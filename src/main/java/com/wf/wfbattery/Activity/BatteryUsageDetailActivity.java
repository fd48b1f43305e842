/*
 * Shows a detail screen for one app's usage. onCreate reads the time, data, package and uid
 * extras. initUI then binds the views, wires the uninstall and launch buttons, animates a usage
 * bar and waits for the radar chart to be measured. Once it is, the UsageData task runs getData
 * off the main thread, which fills the shared mRadarEntries list and returns a four-value summary.
 * onPostExecute then writes the texts and hands those entries to the chart; AsyncTask runs it only
 * after getData has finished.
 */
package com.wf.wfbattery.Activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.wf.wfbattery.R;
import com.wf.wfbattery.Util.CommonUtil;
import com.wf.wfbattery.Util.EventUtil;
import com.wf.wfbattery.Util.ViewObserverUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * 배터리 사용량 상세 화면
 */
@SuppressLint("NewApi")
public class BatteryUsageDetailActivity extends BaseActivity {

    /**
     * Kept invisible by initUI and shown only at the end of onPostExecute, when the loading
     * spinner is hidden.
     */
    RadarChart mRadarChart;
    ProgressBar mLoadingProgressBar;
    TextView mTvCpuUsage;
    TextView mTvDataUsage;
    TextView mTvHeatingFrequency;
    TextView mTvPowerUsageTime;

    /**
     * onPostExecute treats the value derived from mUseTime as milliseconds when it converts it to
     * hours and minutes.
     */
    long mUseTime;
    long mTotalTime;

    /**
     * The ratio mUseData / mTotalData gives the data axis, while mUseData alone is shown in the
     * data text.
     */
    float mUseData;
    float mTotalData;

    String mPackageName;
    int mUid = 0;


    /**
     * Built in getData on the background thread and read in onPostExecute on the main thread. Its
     * order (power, CPU, data, heating, time) is paired by index with the labels in
     * radar_chart_item.
     */
    ArrayList<RadarEntry> mRadarEntries;

    // GraphView
    ImageView mIcon;
    TextView mTitle;
    ProgressBar mProgressBar;
    TextView mUsagePercent;
    TextView mDelete;
    TextView mForceStop;

    /**
     * 화면 생성
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mTotalTime = extras.getLong("totalTime");
            // A zero total is replaced by 1 so the later divisions by mTotalTime stay finite;
            // mTotalData gets the same guard below.
            if (mTotalTime == 0) {
                mTotalTime = 1;
            }
            mUseTime   = extras.getLong("useTime");
            mPackageName = extras.getString("packageName");

            mTotalData   = extras.getFloat("totalData");
            if (mTotalData == 0) {
                mTotalData = 1;
            }
            mUseData     = extras.getFloat("useData");
            mUid         = extras.getInt("uid");
        }
        // The layout is set after the extras are read because initUI uses them at once to fill the
        // title, icon and usage bar.
        setContentView(R.layout.activity_battery_usage_detail);

        initUI();

        EventUtil.selectContent(getApplicationContext(), this.getClass().getSimpleName());
    }

    /**
     * UI 초기화
     */
    private void initUI() {

        mTvCpuUsage = (TextView) findViewById(R.id.tvCpuUsage);
        mTvDataUsage = (TextView) findViewById(R.id.tvDataUsage);
        mTvHeatingFrequency = (TextView) findViewById(R.id.tvHeatingFrequency);
        mTvPowerUsageTime = (TextView) findViewById(R.id.tvPowerUsageTime);

        mRadarChart = (RadarChart) findViewById(R.id.radarChart);
        mRadarChart.setVisibility(View.INVISIBLE);

        mLoadingProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mLoadingProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // Share of total time as a percent; for example, 30 out of 120 gives 25.
        final float usagePercent = (float)mUseTime / mTotalTime * 100f;

        mDelete = (TextView)findViewById(R.id.deleteBtn);
        mForceStop = (TextView)findViewById(R.id.forceStopBtn);
        mDelete.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The package: scheme URI makes ACTION_DELETE target this package, which opens the
                // system uninstall prompt.
                Uri packageUri = Uri.parse("package:" + mPackageName);
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                startActivity(uninstallIntent);
            }
        });
        mForceStop.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                PackageManager packageManager = getPackageManager();
                // Looks up the package's launch intent and starts it.
                Intent intent = packageManager.getLaunchIntentForPackage(mPackageName);
                // 실행 가능한 화면이 없는 패키지는 무시
                if (intent != null) {
                    startActivity(intent);
                }
            }
        });

        mIcon = (ImageView)findViewById(R.id.icon);
        mIcon.setImageDrawable(CommonUtil.getPackageIcon(getApplicationContext(), mPackageName));

        mTitle = (TextView)findViewById(R.id.name);
        mProgressBar = (ProgressBar)findViewById(R.id.progressUsage);
        mUsagePercent = (TextView)findViewById(R.id.usage);
        // Rounds the percent up to two decimals before formatting: 12.341 becomes ceil(1234.1) /
        // 100 = 12.35.
        mUsagePercent.setText(String.format(
            getResources().getString(R.string.usage_graph_title), (float) Math.ceil(usagePercent * 100f) / 100f, getResources().getString(R.string.percent)));

        mTitle.setText(CommonUtil.getPackageAppName(BatteryUsageDetailActivity.this, mPackageName).replace("\n", "").replace("\r", ""));
        // A max of 10000 lets the bar show hundredths of a percent, because the animator below
        // targets usagePercent × 100; 25% ends at 2500.
        mProgressBar.setMax(10000);

        ValueAnimator animator = ValueAnimator.ofFloat(0, usagePercent * 100f);
        animator.setDuration(1500L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float progress = (Float) animation.getAnimatedValue();
                // The animated Float is unboxed and truncated to an int progress step.
                mProgressBar.setProgress((int) (float) progress);
            }
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setStartDelay(300);
        animator.start();

        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // A Korean locale gets a 250dp chart and every other language gets 320dp; the height is
        // set before the size callback below is registered.
        if(Locale.KOREAN.toString().equals(language)) {
            ((RelativeLayout.LayoutParams)mRadarChart.getLayoutParams()).height = (int) CommonUtil.pixelFromDp(250);
        } else {
            ((RelativeLayout.LayoutParams)mRadarChart.getLayoutParams()).height = (int) CommonUtil.pixelFromDp(320);
        }

        // 그래프 내부 사용량 계산 동작 처리 (비동기 처리) 사이즈가 정해질때까지 기다렸다가 실행.
        ViewObserverUtil.getRealSize(mRadarChart, new ViewObserverUtil.OnViewObservered() {

            @Override
            public void callback(int w, int h) {
                // Started only after the chart reports a real width and height.
                new UsageData().execute();
            }
        });
    }

    /**
     * 화면 닫기 버튼
     * @param v
     */
    public void mOnClick(View v) {
        // Closes the screen by finishing the activity.
        finish();
    }

    /**
     * 사용률 계산하기
     * @return float[]
     */
    public float[] getData() {
        // The slots hold 0 use time, 1 the CPU figure, 2 used data and 3 the heating bucket; this
        // method never writes the fifth slot, so it stays 0.
        float[] data = new float[5];

        // 사용가능 메모리 체크
        Context context = getApplicationContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getRunningServices(Integer.MAX_VALUE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        // On API 16 and above this reads total memory, and below that available memory. Both are
        // in bytes and are converted to KB next.
        float availableInternalMemorySize = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? mi.totalMem : mi.availMem;

        // 단위 KB
        availableInternalMemorySize /= 1024;
        // Guards the divisions by this size in appCpuUsage and data[1].
        if (availableInternalMemorySize == 0)
            availableInternalMemorySize = 1;

        int usedProcess = 0;
        int usedApp = 0;


        // The tripled use time drives usageTime; a use of 10 out of a total of 100 gives 30 on the
        // time axis.
        long tripledUseTime = (long)(mUseTime * 3f);
        float usageTime = (float) tripledUseTime / mTotalTime * 100f;

        // CPU 사용량
        float cpuUsage = (usedProcess + usedApp) * 100;
        float appCpuUsage =  (cpuUsage / availableInternalMemorySize * 100f);

        // 데이터 사용량
        float dataUsage = (mUseData / mTotalData) * 100f;

        // CPU 사용량이 0이면 사용시간과 데이터 사용으로 계산
        float adjustedCpuUsage = appCpuUsage;
        if (appCpuUsage == 0) {
            // For example, a usageTime of 30 and a dataUsage of 20 give (30 + 20) / 4 = 12.5.
            adjustedCpuUsage = (usageTime + dataUsage) / 4f;
        }

        // 레이더 차트 생성을 위한 계산
        mRadarEntries = new ArrayList<>();

        // 전력 소비량 계산
        float powerUsage = (usageTime + adjustedCpuUsage + dataUsage) / 3f;
        // The power axis averages time, adjusted CPU and data: (30 + 12.5 + 20) / 3 ≈ 20.8.
        mRadarEntries.add(new RadarEntry(powerUsage));

        mRadarEntries.add(new RadarEntry(appCpuUsage));
        mRadarEntries.add(new RadarEntry(dataUsage));

        // 발열 빈도 계산
        float heatingFrequency = adjustedCpuUsage + dataUsage / 2f;
        // Only dataUsage is halved, so 12.5 + 20 / 2 = 22.5, which is below 33 and snaps to 0. The
        // buckets 0, 33, 66 and 100 are what onPostExecute later maps to its texts.
        if (heatingFrequency < 33f) {
            heatingFrequency = 0f;
        } else if (heatingFrequency >= 33f && heatingFrequency < 66f) {
            heatingFrequency = 33f;
        } else if (heatingFrequency >= 66f && heatingFrequency < 85f) {
            heatingFrequency = 66f;
        } else if (heatingFrequency >= 85f) {
            heatingFrequency = 100f;
        }
        mRadarEntries.add(new RadarEntry(heatingFrequency));

        mRadarEntries.add(new RadarEntry(usageTime));

        // 차트 값 보정: 40을 더하고 100 이상이면 85~100 사이 임의 값으로 설정
        Random r = new Random();
        // Lifts every axis by 40 before capping, so even a zero value plots at 40.
        for (RadarEntry entry : mRadarEntries) {
            float val = entry.getValue();
            val += 40;
            if (val >= 100) {
                // nextInt(15) returns 0 to 14, so a capped value lands between 86 and 100. For
                // example, 20.8 becomes 60.8 and is kept, while 75 becomes 115 and is replaced.
                val = 100 - r.nextInt(15);
            }
            entry.setY(val);
        }

        // Dividing the tripled value by 3 gives back the use time, less any fraction dropped by
        // the long cast.
        data[0] = (tripledUseTime / 3f);
        data[1] = (cpuUsage / 100 / availableInternalMemorySize) * 100f * 10;
        // Rounds to two decimals: 3.14159 × 100 = 314.159, which rounds to 314 and gives 3.14.
        data[1] = Math.round(data[1] * 100) / 100f;
        data[2] = mUseData;
        data[3] = heatingFrequency;

        return data;
    }

    /**
     * 사용률 계산 비동기 처리 클래스
     */
    class UsageData extends AsyncTask<Void, Void, float[]> {
        @Override
        protected float[] doInBackground(Void... params) {
            // Runs off the main thread; it writes mRadarEntries, which onPostExecute reads after
            // this returns.
            return getData();
        }

        @Override
        protected void onPostExecute(float[] data) {

            // Treats data[0] as milliseconds: 5,400,000 gives 90 minutes, shown as 1 hour and 30
            // minutes.
            long powerUsageTime        = (long)(data[0] / 1000f / 60f);
            float appCpuUsage        = data[1];

            mTvPowerUsageTime.setText(String.format(getString(R.string.usage_item_content1),
                String.valueOf(powerUsageTime / 60), String.valueOf(powerUsageTime % 60)));
            mTvCpuUsage.setText(String.format(getString(R.string.usage_item_content3), String.valueOf(appCpuUsage) + getResources().getString(R.string.percent)));
            // Rounds used data to two decimals through doubles, so 7.256 is shown as 7.26.
            mTvDataUsage.setText(String.format(getString(R.string.usage_item_content4), String.valueOf(Math.round(data[2] * 100.0d) / 100.0d)));

            String heatingFrequency = getResources().getString(R.string.mid);

            // The text starts at mid and is overwritten by the matching band. Since data[3] is
            // always 0, 33, 66 or 100, the result is low, mid, mid or high.
            if (data[3] < 33) {
                heatingFrequency = getResources().getString(R.string.low);
            } else if (data[3] >= 33 && data[3] < 66) {
                heatingFrequency = getResources().getString(R.string.mid);
            } else if (data[3] >= 66 && data[3] < 85) {
                heatingFrequency = getResources().getString(R.string.mid);
            } else if (data[3] >= 85) {
                heatingFrequency = getResources().getString(R.string.high);
            }

            mTvHeatingFrequency.setText(heatingFrequency);

            // With touch turned off, the chart is display-only.
            mRadarChart.setTouchEnabled(false);

            mRadarChart.getDescription().setEnabled(false);
            mRadarChart.setWebLineWidth(1f);
            mRadarChart.setWebColor(Color.WHITE);
            mRadarChart.setWebLineWidthInner(1f);
            mRadarChart.setWebColorInner(Color.WHITE);
            mRadarChart.setWebAlpha(100);

            // Takes the entries adjusted in getData; the set label is not drawn because the legend
            // is disabled below.
            RadarDataSet set1 = new RadarDataSet(mRadarEntries, "Usage");
            set1.setColor(Color.WHITE);
            set1.setFillColor(Color.WHITE);
            set1.setDrawFilled(true);
            set1.setFillAlpha(180);
            set1.setLineWidth(1f);
            set1.setDrawHighlightCircleEnabled(true);
            set1.setDrawHighlightIndicators(false);

            ArrayList<IRadarDataSet> sets = new ArrayList<>();
            sets.add(set1);

            RadarData radarData = new RadarData(sets);
            radarData.setValueTextSize(8f);
            radarData.setDrawValues(false);
            radarData.setValueTextColor(Color.WHITE);

            // Animates both axes over 1400 ms with ease-in-out.
            mRadarChart.animateXY(1400, 1400, Easing.EasingOption.EaseInOutQuad, Easing.EasingOption.EaseInOutQuad);

            XAxis xAxis = mRadarChart.getXAxis();
            xAxis.setTextSize(9f);
            xAxis.setYOffset(0f);
            xAxis.setXOffset(0f);
            xAxis.setValueFormatter(new IAxisValueFormatter() {

                private String[] chartItems = getResources().getStringArray(R.array.radar_chart_item);

                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // Each X value is an entry index, so indexes 0 to 4 pick the label at the same
                    // position, wrapping by modulo past the array's end.
                    return chartItems[(int) value % chartItems.length];
                }
            });
            xAxis.setTextColor(Color.WHITE);

            YAxis yAxis = mRadarChart.getYAxis();
            yAxis.setLabelCount(5, false);
            yAxis.setTextSize(9f);
            yAxis.setAxisMinimum(0f);
            // A fixed scale of 0 to 80 with no labels, so every chart is drawn on the same web.
            yAxis.setAxisMaximum(80f);
            yAxis.setDrawLabels(false);

            mRadarChart.getLegend().setEnabled(false);
            mRadarChart.setData(radarData);
            // The chart is shown only after its data is set, and the spinner visible since initUI
            // is removed below.
            mRadarChart.setVisibility(View.VISIBLE);
            mRadarChart.invalidate();

            mLoadingProgressBar.setVisibility(View.GONE);
        }
    }
}
