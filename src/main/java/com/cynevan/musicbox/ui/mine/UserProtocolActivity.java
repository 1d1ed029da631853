/*
 * Shows the user terms page in a WebView beneath a title bar whose left button closes the screen.
 * initView sets up the title bar and loads the page, and onDestroy releases the WebView that
 * initView looked up.
 */
package com.cynevan.musicbox.ui.mine;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;

public class UserProtocolActivity extends BaseActivity implements View.OnClickListener {

    private WebView webView;

    @Override
    public int getLayoutID() {
        return R.layout.activity_user_protocol;
    }

    @Override
    public void initView() {
        titleBar.setRightIcon(null);
        titleBar.setTitle(getString(R.string.user_protocol));
        // Only the left click is handled, and it finishes the activity.
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }
        });
        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // Appending the current time in milliseconds gives each load a different query string, so
        // the page is requested again rather than matched by URL from a cache.
        String url = "https://oss.vendor.example/files/app/protocols/userTerms-v2.html.html?s=" + System.currentTimeMillis();
        webView.loadUrl(url);
    }

    @Override
    public void initData() {
    }

    @Override
    protected void onDestroy() {
        // webView stays null only if initView never ran; it is destroyed before the base class
        // cleanup runs.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
    }
}
