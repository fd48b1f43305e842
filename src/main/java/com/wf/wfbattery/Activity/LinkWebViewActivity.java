/*
 * Shows the URL from the launching intent's "url" extra in a WhaffWebView, with a progress bar
 * that its started and finished callbacks show and hide. When the intent also carries "package",
 * the view gets that name to compare, and campaign state and sequence are read from the extras.
 * The serverSended flag lets only the first link success or failure callback through. onDestroy
 * clears the web view's callback.
 */
package com.wf.wfbattery.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.wf.wfbattery.R;
import com.wf.wfbattery.View.WhaffWebView;

public class LinkWebViewActivity extends Activity {

    WhaffWebView webView;
    int campaignState = 0;
    int campaignSeq = 0;

    boolean serverSended = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.linkwebview);
        Bundle bundle = getIntent().getExtras();

        // Expects the launching intent to carry extras with a "url" string.
        String url = bundle.getString("url");

        final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
        webView = (WhaffWebView) findViewById(R.id.webView);
        webView.setActivity(this);
        if(bundle.containsKey("package"))
        {
            webView.setComparePackageName(bundle.getString("package"));
            // Defaults to state 1 and sequence 0 when those extras are missing.
            campaignState = bundle.getInt("state", 1);
            campaignSeq = bundle.getInt("campaignSeq", 0);
        }

        webView.loadUrl(url);

        super.onCreate(savedInstanceState);
        webView.setOnWebviewListener(new WhaffWebView.OnWebviewListener() {
            @Override
            public void started() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void finished() {

                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void progress(int value) {

            }

            @Override
            public void linkFail() {
                // Whichever of linkFail or linkSuccess runs first sets serverSended, so any later
                // call to either returns early.
                if(serverSended)
                    return;

                serverSended = true;
                Log.d("khd", "link fail!");
            }

            @Override
            public void linkSuccess() {
                if(serverSended)
                    return;

                serverSended = true;
                Log.d("khd", "link success!");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy so the view no longer calls back into this activity.
        webView.clearCallback();
    }
}
