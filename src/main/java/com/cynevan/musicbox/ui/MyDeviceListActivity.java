/*
 * Screen for the user's device list; as shown it only loads its layout and closes when the title
 * bar's left button is tapped.
 */
package com.cynevan.musicbox.ui;

import android.view.View;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;

public class MyDeviceListActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public int getLayoutID() {
        return R.layout.activity_mydevicelist;
    }

    @Override
    public void initView() {
        // Back arrow simply finishes the activity; no data is loaded and clicks are not handled.
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }
        });

    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {

    }
}
