/*
 * A BaseActivity whose layout ID is 0 and whose initView and initData do nothing.
 */
package com.cynevan.musicbox.ui.mine;

import com.cynevan.musicbox.base.BaseActivity;

public class MineReportActivity extends BaseActivity {
    @Override
    public int getLayoutID() {
        return 0;
    }

    @Override
    public void initView() {
    }

    @Override
    public void initData() {

    }
}
