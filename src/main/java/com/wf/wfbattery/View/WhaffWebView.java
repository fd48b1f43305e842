package com.wf.wfbattery.View;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;

public class WhaffWebView extends WebView{

    protected Activity activity;
    public boolean mIsFirstLoad;
    OnWebviewListener mOnWebviewListener;
    boolean mLoadStarted=false;
    String packageName=null;
    /**
     * What codes for mHandler: SUCCESS reports linkSuccess, FAIL reports linkFail.
     */
    final int SUCCESS=0;
    final int FAIL=1;
    /**
     * Set once a store link has been opened and never cleared here, so later page finishes
     * schedule no FAIL message.
     */
    boolean isIntentRun=false;
    /**
     * Messages are acted on only while a compare package name is set; with no name, SUCCESS and
     * FAIL are dropped.
     */
    Handler mHandler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if(packageName==null)
                return false;
            switch (message.what){
                case SUCCESS:
                    mOnWebviewListener.linkSuccess();
                    break;
                case FAIL:
                    mOnWebviewListener.linkFail();
                    break;
            }
            return false;
        }
    });

    public WhaffWebView(Context context) {
        super(context);
        init();
    }

    public WhaffWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WhaffWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Activity that holds this WebView
     */
    public void setActivity(Activity act) {
        activity = act;
    }

    /**
     * set package name to compare when app start Google Store
     *
     * @param packageName
     */
    public void setComparePackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * load callback
     *
     * @param listener
     */
    public void setOnWebviewListener(OnWebviewListener listener) {
        mOnWebviewListener = listener;
    }

    public class WhaffClient extends WebViewClient {

        /**
         * Returning true keeps the WebView from loading the URL, because interceptUrl has already
         * started an activity for it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (interceptUrl(url))
                return true;
            else return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mLoadStarted = true;
            if(mOnWebviewListener!=null)
                mOnWebviewListener.started();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("khd","page finish!"+url);
            super.onPageFinished(view,url);
            if(mOnWebviewListener!=null)
                mOnWebviewListener.finished();
            // Schedules FAIL 5000 ms after each page finishes; any later interceptUrl call removes
            // it, so following a store link within five seconds replaces it with that link's own
            // result.
            if((packageName!=null&&!isIntentRun)) {
                mHandler.sendEmptyMessageDelayed(FAIL, 5000);
            }
        }
    }

    /**
     * Found by reflection; where the platform has no such class or field, the lookup fails
     * quietly, the field stays null, and destroy skips the reset.
     */
    private static Field sConfigCallback;
    static {
        try {
            sConfigCallback = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sConfigCallback");
            sConfigCallback.setAccessible(true);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        try {
            // Passing null as the target sets the static field, so the reference it held is
            // dropped once this view is destroyed.
            if (sConfigCallback != null) sConfigCallback.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public class WhaffChromClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

    }

    /**
     * Run by each constructor, so every instance gets these clients and settings.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi", "InlinedApi"})
    private void init() {
        setHorizontalScrollBarEnabled(false);
        setWebViewClient(new WhaffClient());
        setWebChromeClient(new WhaffChromClient());
        WebSettings webSettings = getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(this, true);
        }
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true); // allow javascript to run
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
    }

    /**
     * Check Url scheme then start new activity by given url
     *
     * @param url
     */
    private boolean interceptUrl(String url) {
        try{
            // Drops a FAIL still pending from the last page finish, so each navigation restarts
            // the five-second wait.
            mHandler.removeCallbacksAndMessages(null);
            Log.d("khd", "shouldOverrideUrlLoading:" + url);
            // The lowercase copy is used only to test schemes; the original url is parsed so its
            // case is kept.
            String lowerUrl = url.toLowerCase();
            if (lowerUrl.startsWith("intent://")) {
                Intent i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // A link from a web page may open only browsable activities, as a browser allows.
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                // With no component or selector, the intent is resolved only by its action, data
                // and categories, not by a target named inside the link.
                i.setComponent(null);
                i.setSelector(null);
                getContext().startActivity(i);
                // Success only once the target has opened: a failed start reports none.
                mHandler.sendEmptyMessage(SUCCESS);
                // The host activity closes with no transition animation once the target activity
                // has been started.
                if (activity != null) {
                    activity.overridePendingTransition(0, 0);
                    activity.finish();
                }
                return true;
            }
            else if (lowerUrl.startsWith("market://") || lowerUrl.contains("play.google.com/store/apps/details")) {
                if (packageName != null) {
                    String[] queryArr = url.split("\\?");
                    String[] mQueryStr = queryArr[1].split("&");
                    String mPackageName = "";
                    for (int i = 0; i < mQueryStr.length; i++) {
                        String[] mKeyValue = mQueryStr[i].split("=");
                        if (mKeyValue[0].equals("id")) {
                            mPackageName = mKeyValue[1];
                            break;
                        }
                    }
                    if (packageName.equals(mPackageName)) {
                        mHandler.sendEmptyMessage(SUCCESS);
                    } else {
                        mHandler.sendEmptyMessage(FAIL);
                    }
                }
                // The store link opens whether or not the package matched.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getContext().startActivity(i);
                if (activity != null) {
                    activity.overridePendingTransition(0, 0);
                    activity.finish();
                }
                isIntentRun=true;
                return true;
            }
            else if(lowerUrl.startsWith("http")||lowerUrl.startsWith("https")){
                // web links are loaded by the WebView itself
            }
        }catch (Exception e){
            Log.e("khd","start intent error:"+e.toString());
        }

        // http, https and any other scheme fall through to here, so the WebView loads them.
        return false;
    }

    /**
     * Removes any pending SUCCESS or FAIL so the listener is not called afterward.
     */
    public void clearCallback() {
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void loadUrl(String url) {
        // Set on every call and never cleared in this class.
        mIsFirstLoad = true;
        if (!interceptUrl(url))
            super.loadUrl(url);
    }

    public interface OnWebviewListener {
        void linkSuccess();

        void linkFail();

        void started();

        void progress(int progress);

        void finished();
    }
}
