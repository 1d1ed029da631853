/*
 * Shows a web page inside the app. initView sets up the title bar and a WebView with JavaScript, a
 * transparent background and in-app link handling; initData loads the URL passed in the intent;
 * onDestroy releases the WebView.
 */
package com.cynevan.musicbox.base;

import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.cynevan.musicbox.R;

/**
 * 通用网页页面：标题取 extra "title"，WebView 加载 extra "url"。
 */
public class WPWebViewActivity extends BaseActivity {
    private WebView webView;

    @Override
    public int getLayoutID() {
        return R.layout.main_web_activity;
    }

    @Override
    public void initView() {
        String title = getIntent().getStringExtra("title");
        titleBar.setRightIcon(null);
        // A missing title extra gives an empty title instead of passing null to the title bar.
        titleBar.setTitle(title != null ? title : "");
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }
        });
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // 透明背景，显示页面底图
        webView.setBackgroundColor(0);
        // 页面内链接仍在本页打开
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    public void initData() {
        String url = getIntent().getStringExtra("url");
        // An absent or empty url extra leaves the WebView blank; webView must already have been
        // assigned by initView, or loadUrl would hit null.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        // Guarded because webView is only assigned in initView.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
