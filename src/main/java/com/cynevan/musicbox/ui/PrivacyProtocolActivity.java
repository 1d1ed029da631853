/*
 * Shows the privacy policy as a web page in a WebView under a title bar whose left button closes
 * the screen. The WebView has JavaScript on, keeps navigation inside itself and is destroyed when
 * the activity is destroyed.
 */
package com.cynevan.musicbox.ui;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;

public class PrivacyProtocolActivity extends BaseActivity implements View.OnClickListener {

    private WebView webView;

    @Override
    public int getLayoutID() {
        return R.layout.activity_privacy_protocol;
    }

    @Override
    public void initView() {
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }
        });
        webView = findViewById(R.id.webView);

        // 配置 WebView
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // 设置在当前 WebView 中加载网页
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://docs.example/protocol/privacyPolicy.html");

    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Destroys the WebView before calling super.onDestroy, freeing it while the activity is still
     * being torn down; the null check covers initView never having run.
     */
    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
