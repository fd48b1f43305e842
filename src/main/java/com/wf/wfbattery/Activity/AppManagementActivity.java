/*
 * Lists installed launcher apps, suggests up to eight unused ones for removal, and ranks the rest
 * by their share of foreground time. After usage-access permission is confirmed, two background
 * tasks run in parallel: one gathers foreground time per package, the other gathers user apps with
 * their network totals. Each task calls dataComplete when it finishes, and only the second call
 * merges, filters, samples and builds the grid and the usage rows. Selections live in mNoChecked
 * (unused-grid positions left out) and deleteCheck (used apps added). The delete buttons turn
 * these into an uninstall list through a static reference to the live activity, and need this
 * app's accessibility service enabled first.
 */
package com.wf.wfbattery.Activity;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewCompat;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wf.wfbattery.Adapter.UninstallAdapter;
import com.wf.wfbattery.BatteryData.AppSimpleData;
import com.wf.wfbattery.BatteryData.BatteryData;
import com.wf.wfbattery.R;
import com.wf.wfbattery.Receiver.AlarmReceiver;
import com.wf.wfbattery.Util.CommonUtil;
import com.wf.wfbattery.Util.EventUtil;
import com.wf.wfbattery.Util.IgnorUtil;
import com.wf.wfbattery.Util.ViewObserverUtil;
import com.wf.wfbattery.View.ExpandableHeightGridView;
import com.wf.wfbattery.View.PermissionAccess;
import com.wf.wfbattery.View.UninstallView;
import com.wf.wfbattery.config.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class AppManagementActivity extends BaseActivity {
	/**
	 * Set in onCreate and cleared in onDestroy, so startRunUninstall finds null whenever no
	 * instance is alive.
	 */
	public static AppManagementActivity appManagementActivity;

	View.OnClickListener mDeleteClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Removal needs this app's accessibility service enabled; without it the user is sent
			// to the settings screen and nothing is removed.
			if (!checkAccessibilityPermissions()) {
				setAccessibilityPermissions();
				return;
			}

			// Same count as btnTextChange: for example, 5 unused apps with 3 left unselected plus
			// 2 ticked used apps gives 5 - 3 + 2 = 4, so the uninstall starts.
			if (unUsedList.size() - mNoChecked.size() + deleteCheck.size() > 0) {
				startRunUninstall();
			}
		}
	};

	ExpandableHeightGridView mGridView;
	RelativeLayout mAdContainer;
	RelativeLayout mNoDataContainer;
	ScrollView mScrollView;
	LinearLayout mUsageContainer;
	FrameLayout mStickyContainer;
	UninstallAdapter mUninstallAdapter;
	View mProgressContainerView;
	TextView mDelete;
	TextView mStickyDelete;

	/**
	 * Positions in unUsedList that are left out of removal; a grid tile counts as selected exactly
	 * when its position is absent here.
	 */
	List<Integer> mNoChecked;
	List<AppSimpleData> usageList;
	List<BatteryData> installApps;
	List<BatteryData> unUsedList;
	List<BatteryData> useList;
	/**
	 * Apps from the usage rows that the user ticked for removal; they join the selected unused
	 * apps in the uninstall list.
	 */
	List<BatteryData> deleteCheck;
	List<Integer> randomHistory;

	/**
	 * Number of background loads still running; each task decrements it, and dataComplete proceeds
	 * only when it reaches 0.
	 */
	AtomicInteger dataCompleteChecker = new AtomicInteger(2);
	/**
	 * Sum of all collected foreground times, used as the denominator for every usage percentage.
	 */
	long mTotalTime = 0;
	boolean mIsStickyOn = false;
	/**
	 * Scroll offset at which the sticky button appears; it stays 0 until the grid is measured, and
	 * the scroll listener ignores scrolling until then.
	 */
	int mDeleteYPosition;
	/**
	 * Network total over every installed app before any filtering; it is passed to the detail
	 * screen.
	 */
	float totalData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appManagementActivity = this;

		setContentView(R.layout.activity_app_management);

		// The lists are created before the tasks start, because both tasks and dataComplete write
		// into them.
		mNoChecked = new ArrayList<>();
		usageList = new ArrayList<>();
		installApps = new ArrayList<>();
		unUsedList = new ArrayList<>();
		useList = new ArrayList<>();
		deleteCheck = new ArrayList<>();

		initUI();

		// Loading starts only in onSuccess; onPermissionGrant relaunches this activity with
		// CLEAR_TOP, and cancelling the settings prompt closes the screen.
		CommonUtil.runtimePermissionDetect(this, AppOpsManager.OPSTR_GET_USAGE_STATS, Settings.ACTION_USAGE_ACCESS_SETTINGS, new CommonUtil.OnPersissionListener() {
			@Override
			public void onPermissionGrant() {
				Intent intent = new Intent(AppManagementActivity.this, AppManagementActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}

			@Override
			public void onSuccess() {
				// The two tasks may finish in either order; the shared counter makes dataComplete
				// wait for both.
				new UseStateAsync().execute();
				new InstallAppAsync().execute();
			}

			@Override
			public void onGoSettingCancel() {
				finish();
			}

			@Override
			public void onGoSetting() {
			}
		});

		EventUtil.selectContent(getApplicationContext(), getClass().getSimpleName());

		mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				if (mDeleteYPosition == 0) return;

				int scrollY = mScrollView.getScrollY();

				// Shows the sticky copy once the original button scrolls past and hides it on
				// scrolling back; mIsStickyOn stops visibility from being reset on every scroll
				// event.
				if (!mIsStickyOn && scrollY >= mDeleteYPosition) {
					mIsStickyOn = true;
					mStickyContainer.setVisibility(View.VISIBLE);
				} else if (mIsStickyOn && scrollY <= mDeleteYPosition) {
					mIsStickyOn = false;
					mStickyContainer.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	public void mOnClick(View view) {
		finish();
	}

	private void initUI() {
		mStickyContainer = (FrameLayout) findViewById(R.id.stickyContainer);

		mProgressContainerView = findViewById(R.id.progressContainer);
		mScrollView = (ScrollView) findViewById(R.id.scroll);
		mGridView = (ExpandableHeightGridView) findViewById(R.id.gridView);
		mGridView.setExpanded(true);
		mUsageContainer = (LinearLayout) findViewById(R.id.usageContainer);
		mDelete = (TextView) findViewById(R.id.btnDelete);
		mStickyDelete = (TextView) findViewById(R.id.btnDelete2);
		mNoDataContainer = (RelativeLayout) findViewById(R.id.noDataContainer);


		mDelete.setOnClickListener(mDeleteClick);
		mStickyDelete.setOnClickListener(mDeleteClick);

		mAdContainer = (RelativeLayout) getLayoutInflater().inflate(R.layout.banner_ad, null, false);
	}

	/**
	 * Static so it can be triggered from outside the activity; it works only through the live
	 * instance's lists and returns at once if none exists.
	 */
	public static void startRunUninstall() {
		if (appManagementActivity == null) return;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appManagementActivity);
		pref.edit().putLong("install_noti_check", System.currentTimeMillis()).apply();
		// Next install check is scheduled 24 h from now.
		long timeInMillis = System.currentTimeMillis() + Config.NOTI_INSTALL;
		CommonUtil.setAlarmReceiver(appManagementActivity, timeInMillis, AlarmReceiver.ACTION_INSTALL_CHECK, PendingIntent.FLAG_UPDATE_CURRENT);

		ArrayList<BatteryData> uninstallList = new ArrayList<>();

		// mNoChecked holds positions, so index i itself is tested; every position not left out is
		// uninstalled.
		for (int i = 0; i < appManagementActivity.unUsedList.size(); i++) {
			if (!appManagementActivity.mNoChecked.contains(i)) {
				uninstallList.add(appManagementActivity.unUsedList.get(i));
			}
		}

		uninstallList.addAll(appManagementActivity.deleteCheck);

		UninstallView uninstallView = new UninstallView(appManagementActivity);
		// UninstallView receives a copy of the list, so later changes to uninstallList do not
		// reach it.
		uninstallView.init((ArrayList<BatteryData>) uninstallList.clone(), -100);

		Intent intent = new Intent(appManagementActivity, MainActivity.class);
		// SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward, and the "uninstall"
		// extra tells it why.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("uninstall", true);
		appManagementActivity.startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		appManagementActivity = null;
	}

	public boolean checkAccessibilityPermissions() {
		AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
		// Only enabled services with spoken feedback are listed, so the result is true only if one
		// of those belongs to this app's package.
		List<AccessibilityServiceInfo> accessibilityServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
		for (int i = 0; i < accessibilityServices.size(); i++) {
			if (accessibilityServices.get(i).getResolveInfo().serviceInfo.packageName.equals(getApplication().getPackageName())) {
				return true;
			}
		}
		return false;
	}

	public void setAccessibilityPermissions() {
		Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		startActivity(intent);
		PermissionAccess permissionAccess = new PermissionAccess(getApplicationContext());
		permissionAccess.init(R.string.acces_permission_descipt);
	}

	/**
	 * 通过 UsageStatsManager 统计各应用的前台使用时间（Android 5.0 及以上）。
	 */
	@SuppressLint("NewApi")
	private void getNewVersionStats() {
		Map<String, UsageStats> map = null;
		try {
			UsageStatsManager usageStatsManager = (UsageStatsManager) getApplicationContext().
					getSystemService(Context.USAGE_STATS_SERVICE);
			// Aggregates from time 0 to now, so all retained history counts; any failure is
			// swallowed and leaves map unset.
			map = usageStatsManager.queryAndAggregateUsageStats(0,
					System.currentTimeMillis());
		} catch (Exception ignore) {
		}

		PackageManager packageManager = getApplicationContext().getPackageManager();
		// Fixed package names that are never listed.
		Set<String> whaffApps = new HashSet<String>();
		whaffApps.add("com.whaff.whaffapp");
		whaffApps.add("com.whaff.avoidwall");
		whaffApps.add("com.wf.savanaalarm");
		whaffApps.add("com.whaflash.whaflash");
		whaffApps.add("com.whaff.whafflock");

		Set<String> mustIgnore = IgnorUtil.getMustIgnoreSysPkg(); // 没有用户界面的系统应用，不显示。
		Set<String> ignoreNoShow =  IgnorUtil.getIgnore_NoShow_Pkg(); // 放置误伤的应用列表

		for (String packageName : map.keySet()) {
			UsageStats stats = map.get(packageName);
			long usageTime = stats.getTotalTimeInForeground();

			try {
				// Packages for which checkSystemApp returns false are skipped, and any exception
				// during these checks drops only that package.
				if (!CommonUtil.checkSystemApp(packageManager, packageName)) continue;

				PackageInfo tempPackageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
				if (CommonUtil.isThisASystemPackage(packageManager, tempPackageInfo)) continue;
				if ( mustIgnore.contains(packageName) ) continue;	// 没有用户界面的系统应用，不显示。
				if ( ignoreNoShow.contains(packageName) )  continue;	// 放置误伤的应用列表
				if ( whaffApps.contains(packageName) ) continue;	// 隐藏自家的app

				// Packages with no foreground time add nothing to usageList or mTotalTime.
				if (usageTime <= 0) continue;

				mTotalTime += stats.getTotalTimeInForeground();
				AppSimpleData data = new AppSimpleData();
				data.useTime = stats.getTotalTimeInForeground();
				data.packageName = packageName;

				usageList.add(data);
			} catch (Exception ignored) {
			}
		}
	}

	private boolean packageContains(String packageName, String... words) {
		// The dot is escaped because split takes a regex; an unescaped "." would match every
		// character.
		String[] split = packageName.split("\\.");
		if(split == null) return false;

		for (String p : words) {
			for (String s : split) {
				// Whole segments must match: "com.example.android" matches "android", but
				// "com.androidx.app" does not.
				if (s.equals(p)) return true;
			}
		}
		return false;
	}


	synchronized public void dataComplete() {
		// The first call only decrements 2 to 1 and returns; the second reaches 0 and runs the
		// rest. The method is synchronized, and the tasks call it from onPostExecute.
		if (dataCompleteChecker.decrementAndGet() != 0) return;

		// Copies foreground time onto the installed app with the same package; installed apps
		// without a usage entry keep their existing useTime.
		for (AppSimpleData data : usageList) {
			for (BatteryData installApp : installApps) {
				if (data.packageName.equals(installApp.packageName)) {
					installApp.useTime = data.useTime;
					break;
				}
			}
		}

		// 0. 从网络运营商取名称
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only the first word of the operator name is kept, lowercased; for example "Some Carrier"
		// becomes "some".
		String carrier = telephonyManager.getNetworkOperatorName().toLowerCase().split(" ")[0];

		// 1. 手机厂商取名称
		String brand = Build.BRAND.toLowerCase();
		String manufacturer = Build.MANUFACTURER.toLowerCase();

		Set<String> notVisible = new HashSet<>();
		notVisible.add("com.whaff.whaffapp");
		notVisible.add("com.whaff.avoidwall");
		notVisible.add("com.wf.savanaalarm");
		notVisible.add("com.whaflash.whaflash");
		notVisible.add("com.whaff.whafflock");

		totalData = 0F;
		// 2. 列表进行筛选
		for (BatteryData data : installApps) {
			// Every installed app is added here, before the filters below skip any.
			totalData += data.useNetwork;

			if (packageContains(data.packageName, brand, manufacturer, carrier, "android", "google")) continue;
			if (notVisible.contains(data.packageName)) continue;
			// An app counts as unused only with zero foreground time and a useNetwork value below
			// 1.
			if (data.useTime != 0) continue;
			if (!(data.useNetwork < 1)) continue;
			unUsedList.add(data);
		}

		// 3. 随机取未使用的应用，最多8个
		randomHistory = new ArrayList<>();
		// For example, 12 unused apps give count 8, and randomHistory gets 8 distinct indices out
		// of 0 to 11.
		int count = Math.min(8, unUsedList.size());
		for (int i = 0; i < count; i++) {
			randomPosition(unUsedList.size());
			// Positions 0 to count-1 cover the whole list once it is trimmed to count items, so
			// every shown tile starts unselected and the button count starts at 0.
			mNoChecked.add(i);
		}

		// 4. 未使用的、不显示的名单删除
		List<BatteryData> deleteList = new ArrayList<>();
		for (int i = 0; i < unUsedList.size(); i++) {
			if (!randomHistory.contains(i)) {
				deleteList.add(unUsedList.get(i));
			}
		}
		// removeAll keeps the sampled apps in their original relative order; their new positions 0
		// to count-1 are what mNoChecked refers to.
		unUsedList.removeAll(deleteList);
		// Only sampled apps leave installApps, so unused apps that were not sampled still appear
		// as usage rows at 0%.
		installApps.removeAll(unUsedList);

		// 5. 列表进行排序
		Collections.sort(installApps, new Comparator<BatteryData>() {
			@Override
			public int compare(BatteryData lhs, BatteryData rhs) {
				long l = lhs.useTime;
				long r = rhs.useTime;
				// Sorts by useTime in descending order using comparisons rather than subtraction,
				// which avoids long overflow.
				return l > r ? -1 : l == r ? 0 : 1;
			}
		});

		// Tile size is column width minus spacing: for example, 1000 px width with 20 px padding
		// and 4 columns gives 980 / 4 = 245, minus the spacing in pixels.
		int gridWidth = mGridView.getWidth() - mGridView.getPaddingLeft() - mGridView.getPaddingRight();
		int gridSpacing = (int) CommonUtil.pixelFromDp(2.85F);
		int columns = mGridView.getNumColumns();
		int size = gridWidth / columns - gridSpacing;
		mUninstallAdapter = new UninstallAdapter(getApplicationContext(), unUsedList, size, mNoChecked);

		mGridView.setAdapter(mUninstallAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mNoChecked.contains(position)) {
					// Boxing to Integer makes remove match by value; a plain int would remove by
					// index instead.
					mNoChecked.remove(new Integer(position));
					mUninstallAdapter.notifyDataSetChanged();
				} else {
					mNoChecked.add(position);
					mUninstallAdapter.notifyDataSetChanged();
				}

				btnTextChange();
			}
		});

		if (unUsedList.size() == 0) {
			mNoDataContainer.setVisibility(View.VISIBLE);
		}

		btnTextChange();

		mProgressContainerView.setVisibility(View.GONE);
		mScrollView.setVisibility(View.VISIBLE);

		ViewObserverUtil.getRealSize(mGridView, new ViewObserverUtil.OnViewObservered() {
			@Override
			public void callback(int width, int height) {
				// Runs once the grid has real size; the button's y minus 13 dp becomes the sticky
				// threshold, so the copy appears slightly before the button leaves view.
				mDeleteYPosition = (int) ViewCompat.getY(mDelete);
				mDeleteYPosition -= CommonUtil.pixelFromDp(13F);
			}
		});

		LayoutInflater inflater = getLayoutInflater();

		// Rows are built in sorted order, and each row's tag and detail tag hold its index in
		// installApps for the listeners.
		for (int i = 0; i < installApps.size(); i++) {
			View view = inflater.inflate(R.layout.ad_management_item, null, false);
			ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
			TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
			TextView txtDescription = (TextView) view.findViewById(R.id.txtDescription);
			ProgressBar progressUsage = (ProgressBar) view.findViewById(R.id.progressUsage);
			TextView detailBtn = (TextView) view.findViewById(R.id.detailBtn);
			View checkItemView = view.findViewById(R.id.checkItem);

			BatteryData data = installApps.get(i);
			// Check state lives in the tag: 0 means unticked and 1 means ticked.
			checkItemView.setTag(0);

			double useTime = data.useTime;
			double totalTime = mTotalTime;
			// Share of mTotalTime as a percent. For example, 1234 of 10000 gives 12.34: the bar
			// shows ceil 13, the text shows ceil(1234)/100 = 12.34. A total of 0 gives 0.
			double sum = totalTime == 0 ? 0 : useTime / totalTime * 100;

			double rounding = Math.ceil(sum);
			progressUsage.setProgress((int) rounding);

			double txt = Math.ceil(sum * 100) / 100;
			txtDescription.setText(txt + getResources().getString(R.string.percent));
			imgIcon.setImageDrawable(data.icon);
			txtTitle.setText(data.appName);
			detailBtn.setTag(i);
			detailBtn.setOnClickListener(mDetailClickListener);
			view.setTag(i);
			view.setOnClickListener(mItemClickListener);
			mUsageContainer.addView(view);

			// The LinearLayout params exist only after addView, which is why the margin is set
			// afterwards.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
			params.topMargin = (int) CommonUtil.pixelFromDp(4F);
			view.setLayoutParams(params);
		}
	}

	View.OnClickListener mDetailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Integer pos = (Integer) v.getTag();
			startDetail(pos);
		}
	};

	View.OnClickListener mItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int tagPos = (Integer) v.getTag();
			ViewGroup vg = (ViewGroup) v;
			// The check view is found as the row's last child, so the row layout must keep it in
			// that position.
			View checkItem = vg.getChildAt(vg.getChildCount() - 1);

			int select = (Integer) checkItem.getTag();

			// A tag of -1 makes the row ignore clicks.
			if (select == -1) return;

			if (select == 0) {
				checkItem.setTag(1);
				checkItem.setBackgroundResource(R.drawable.checkbox_on);
				deleteCheck.add(installApps.get(tagPos));
			} else {
				checkItem.setTag(0);

				BatteryData data = installApps.get(tagPos);
				// Removes by equals, taking out the same BatteryData object that the tick added.
				deleteCheck.remove(data);

				checkItem.setBackgroundResource(R.drawable.checkbox_off);
			}

			btnTextChange();
		}
	};

	/**
	 * Sends both the totals and this app's figures, so the detail screen can compute its shares.
	 */
	private void startDetail(int pos) {
		Intent intent = new Intent(this, BatteryUsageDetailActivity.class);
		BatteryData data = installApps.get(pos);

		intent.putExtra("totalTime", mTotalTime);
		intent.putExtra("useTime", data.useTime);
		intent.putExtra("packageName", data.packageName);
		intent.putExtra("totalData", totalData);
		intent.putExtra("useData", data.useNetwork);
		intent.putExtra("uid", data.uid);

		startActivity(intent);
	}

	private void btnTextChange() {
		// Unused apps selected for removal plus used apps ticked for removal; this count starts at
		// 0, since every tile starts unselected.
		int canDelete = unUsedList.size() - mNoChecked.size() + deleteCheck.size();
		mDelete.setText(String.format("%s (%d)", getString(R.string.un_use_app_delete), canDelete));
		mStickyDelete.setText(String.format("%s (%d)", getString(R.string.un_use_app_delete), canDelete));
	}

	private void randomPosition(int size) {
		// Picks a uniform index in the range 0 to size-1.
		int val = (int) (Math.random() * size);
		// Redraws on a repeat; calls never exceed size, so an unused index always remains.
		if (randomHistory.contains(val)) {
			randomPosition(size);
		} else {
			randomHistory.add(val);
		}
	}


	/**
	 * Reads per-uid TCP counters from /proc/uid_stat and returns received plus sent bytes, or 0
	 * when the directory or this uid's entry is absent.
	 */
	private Long getTotalBytesManual(int uid) {
		final String UID_STAT_PATH = "/proc/uid_stat/";
		final String UID_STAT_TCP_RCV = "tcp_rcv";
		final String UID_STAT_TCP_SND = "tcp_snd";
		String uidStatLocation = UID_STAT_PATH + uid;
		File rootDir = new File(UID_STAT_PATH);
		File uidDir = new File(uidStatLocation);
		File tcpRcv, tcpSnd;
		String statRcv = "0";
		String statSnd = "0";
		String[] files;

		// Fetch list of directories
		files = rootDir.list();
		if (files == null) {
			return 0L;
		}

		// here we see if we have a directory labeled w/ our UID
		if (!Arrays.asList(files).contains(String.valueOf(uid))) {
			return 0L;
		}

		// we have it, get our tcp_rcv/tcp_snd files ready
		tcpRcv = new File(uidDir, UID_STAT_TCP_RCV);
		tcpSnd = new File(uidDir, UID_STAT_TCP_SND);

		// Try-with-resources closes both readers; on an IOException both values stay "0".
		try (BufferedReader brTcpRcv = new BufferedReader(new FileReader(tcpRcv));
			 BufferedReader brTcpSnd = new BufferedReader(new FileReader(tcpSnd))) {
			String rcvLine = brTcpRcv.readLine();
			String sndLine = brTcpSnd.readLine();
			if (rcvLine != null) {
				statRcv = rcvLine;
			}

			if (sndLine != null) {
				statSnd = sndLine;
			}
		} catch (IOException e) {
		}

		// Sums the first line of each counter file; a missing line counts as 0.
		return Long.valueOf(statRcv) + Long.valueOf(statSnd);
	}

	/**
	 * Before Lollipop, running services stand in for usage. The time since activeSince is taken as
	 * the use time.
	 */
	public void getOldVersionStats() {
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, not just the first few.
		List<ActivityManager.RunningServiceInfo> appTaskList = activityManager.getRunningServices(Integer.MAX_VALUE);
		long inMillis = Calendar.getInstance().getTimeInMillis();
		Calendar calendar = Calendar.getInstance();
		PackageManager packageManager = getApplicationContext().getPackageManager();
		Set<String> whaffApps = new HashSet<String>();
		whaffApps.add("com.whaff.whaffapp");
		whaffApps.add("com.wf.wfbattery");
		whaffApps.add("com.whaff.whafflock");
		Set<String> mustIgnore = IgnorUtil.getMustIgnoreSysPkg();
		Set<String> ignoreNoShow =  IgnorUtil.getIgnore_NoShow_Pkg();
		for (ActivityManager.RunningServiceInfo task : appTaskList) {
			String packageName = task.service.getPackageName();
			try {
				if (!CommonUtil.checkSystemApp(packageManager, packageName)) continue;
				PackageInfo tempPackageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
				if (CommonUtil.isThisASystemPackage(packageManager, tempPackageInfo)) continue;
				if ( mustIgnore.contains(packageName) ) continue;	// 没有用户界面的系统应用，不显示。
				if ( ignoreNoShow.contains(packageName) )  continue;	// 放置误伤的应用列表
				if ( whaffApps.contains(packageName) ) continue;	// 隐藏自家的app及已统计过的app

				calendar.setTimeInMillis(inMillis - task.activeSince);
				// activeSince shares the elapsedRealtime clock, so this is the time since the
				// service started.
				long useTime = SystemClock.elapsedRealtime() - task.activeSince;
				mTotalTime += useTime;
				// Adding the package to the set makes later services from the same package get
				// skipped, so each package is counted once.
				whaffApps.add(packageName);
				AppSimpleData data = new AppSimpleData();
				data.useTime = useTime;
				data.packageName = packageName;
				usageList.add(data);
			} catch (Exception ignored) {
			}
		}
	}

	class UseStateAsync extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Running services stand in for usage below Lollipop; UsageStatsManager is used
			// otherwise.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				getOldVersionStats();
			} else {
				getNewVersionStats();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			dataComplete();
		}
	}

	class InstallAppAsync extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			PackageManager packageManager = getPackageManager();

			Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
			launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> allLauncherApps = packageManager.queryIntentActivities(launcherIntent, 0);
			// Packages with a launcher entry; only these are listed.
			Set<String> launcherApps = new HashSet<String>();
			for (ResolveInfo app : allLauncherApps) {
				launcherApps.add(app.activityInfo.packageName);
			}

			List<ApplicationInfo> allApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

			Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
			homeIntent.addCategory(Intent.CATEGORY_HOME);

			List<ResolveInfo> allHomeApps = packageManager.queryIntentActivities(homeIntent, 0);
			Set<String> homeApps = new HashSet<String>();
			// This app is added to the home set so that the check below excludes it along with the
			// home apps.
			homeApps.add(getPackageName());
			for (ResolveInfo app : allHomeApps) {
				homeApps.add(app.activityInfo.packageName);
			}

			for (ApplicationInfo appInfo : allApps) {
				String packageName = appInfo.packageName;
				// Apps flagged as system are skipped, leaving user-installed ones.
				if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
				if (homeApps.contains(packageName)) continue;

				if (launcherApps.contains(packageName)) {
					BatteryData data = new BatteryData();

					// The byte count is divided by 0x100000 as a float; dataComplete treats values
					// below 1 as no network use.
					data.useNetwork = getTotalBytesManual(appInfo.uid) / (float) 0x100000;
					data.uid = appInfo.uid;
					// Line breaks are removed from labels so that each title fits on one line.
					data.appName = appInfo.loadLabel(packageManager).toString().replace("\n", "").replace("\r", "");
					data.icon = appInfo.loadIcon(packageManager);
					data.pid = 0;
					data.packageName = packageName;
					installApps.add(data);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			dataComplete();
		}
	}
}
