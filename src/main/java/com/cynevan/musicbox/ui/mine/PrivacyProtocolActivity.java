/*
 * Shows the privacy policy page in a WebView with JavaScript enabled, and the back arrow closes
 * the screen. The current time in milliseconds is added as a query parameter on each open, so
 * every load requests a different URL and does not match an earlier cached copy.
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

public class PrivacyProtocolActivity extends BaseActivity implements View.OnClickListener {
    private WebView webView;

    @Override
    public int getLayoutID() {
        return R.layout.activity_privacy_protocol;
    }

    @Override
    public void initView() {
        titleBar.setRightIcon(null);
        titleBar.setTitle(getString(R.string.privacy_protocol));
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }
        });
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // A transparent background lets the layout background show through.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        String url = "https://soundly-oss.soundly.example/files/soundly/protocols/privacyPolicy-v2.html?s=" + System.currentTimeMillis();
        webView.loadUrl(url);
    }

    @Override
    public void initData() {

    }


    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy to release its resources. The null check
        // covers an activity destroyed before initView assigned it.
        if (webView != null)
            webView.destroy();
        super.onDestroy();
    }
}
