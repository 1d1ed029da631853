/*
 * Builds the account settings screen: four rows for language, password, email and mobile, each
 * opening another screen when its right side is clicked. Language opens directly, while the other
 * three first ask the UserManager singleton whether a user is logged in and open LoginActivity if
 * not. Password leads to ForgotPasswordActivity, and email and mobile both lead to
 * BindPhoneActivity, told apart only by a "type" extra. onCreate runs initView and then initData.
 */
package com.cynevan.musicbox.ui.mine;

import android.content.Intent;
import android.os.Bundle;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.base.view.ModuleCommonTextText;
import com.cynevan.musicbox.manager.UserManager;

public class MineAppSettingActivity extends BaseActivity {
    private ModuleCommonTextText languageSet;
    private ModuleCommonTextText passwordSet;
    private ModuleCommonTextText emailSet;

    private ModuleCommonTextText mobileSet;

    @Override
    public void initData() {

    }

    @Override
    public int getLayoutID() {
        return R.layout.mine_app_setting_activity;
    }

    @Override
    public void initView() {
        // The title bar is looked up here before it is configured, and pressing its left side
        // closes this screen.
        titleBar = findViewById(R.id.titlebar);
        titleBar.setTitle(getString(R.string.mine_setting));
        titleBar.setRightIcon(null);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                MineAppSettingActivity.this.finish();
            }
        });

        // Each row gets a localized title, an empty value text and a visible arrow. Only the
        // right-side click is wired, through method references to the handlers below.
        languageSet  = this.findViewById(R.id.mine_language_set);
        languageSet.setTitle(getString(R.string.mine_language_setting));
        languageSet.setText("");
        languageSet.setArrowVisible(true);
        languageSet.setOnRightClickListener(this::languageSetClick);

        passwordSet  = this.findViewById(R.id.mine_password_set);
        passwordSet.setTitle(getString(R.string.mine_password_setting));
        passwordSet.setText("");
        passwordSet.setArrowVisible(true);
        passwordSet.setOnRightClickListener(this::passwordSetClick);

        emailSet  = this.findViewById(R.id.mine_email_set);
        emailSet.setTitle(getString(R.string.mine_email_setting));
        emailSet.setText("");
        emailSet.setArrowVisible(true);
        emailSet.setOnRightClickListener(this::emailSetClick);

        mobileSet  = this.findViewById(R.id.mine_mobile_set);
        mobileSet.setTitle(getString(R.string.mine_mobile_setting));
        mobileSet.setText("");
        mobileSet.setArrowVisible(true);
        mobileSet.setOnRightClickListener(this::mobileSetClick);
    }

    private void languageSetClick(){
        Intent intent = new Intent(this, LanguageSettingsActivity.class);
        startActivity(intent);
    }

    private void passwordSetClick(){
        // A logged-out user is sent to login instead, and nothing here reopens this flow
        // afterwards, so the row must be clicked again after logging in.
        if (!UserManager.getInstance().isUserLoggedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ForgotPasswordActivity.class);
            startActivity(intent);
        }
    }

    private void emailSetClick(){
        if (!UserManager.getInstance().isUserLoggedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, BindPhoneActivity.class);
            // This extra is the only difference from mobileSetClick, which sends "phone" to the
            // same activity.
            intent.putExtra("type", "email");
            startActivity(intent);
        }
    }

    private void mobileSetClick(){
        if (!UserManager.getInstance().isUserLoggedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, BindPhoneActivity.class);
            intent.putExtra("type", "phone");
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView runs first so the rows are set up before initData, which is empty here.
        initView();
        initData();
    }
}
