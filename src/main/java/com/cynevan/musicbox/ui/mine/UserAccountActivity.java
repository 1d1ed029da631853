/*
 * Shows the signed-in account name and offers log out and delete account. initData reads the
 * parcelable stored under login_user in the default MMKV. It shows the nickname, or the username
 * when the nickname is empty, or the login text when nothing is stored. Both buttons remove that
 * key, post a DeviceEvent with EVENT_MSG_LOGIN_SUCCESS and close the screen.
 */
package com.cynevan.musicbox.ui.mine;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.tencent.mmkv.MMKV;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.data.api.bean.UserRes;
import com.cynevan.musicbox.event.DeviceEvent;

import org.greenrobot.eventbus.EventBus;

public class UserAccountActivity extends BaseActivity implements View.OnClickListener {
    private TextView nicknameTxtView;
    private ImageView mUserHeadIv;
    private UserRes mLoginedUser;
    private boolean isWxLogined = false;
    private View btnDeleteAccount;

    @Override
    public int getLayoutID() {
        return R.layout.activity_user_account;
    }

    @Override
    public void initView() {
        nicknameTxtView = findViewById(R.id.tv_username);

        View logoutBtn = findViewById(R.id.btn_logout);
        logoutBtn.setOnClickListener(this);

        mUserHeadIv = findViewById(R.id.user_head_iv);

        btnDeleteAccount = findViewById(R.id.btn_delete_account);
        btnDeleteAccount.setVisibility(View.VISIBLE);
        btnDeleteAccount.setOnClickListener(this);

        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }
        });
    }

    @Override
    public void initData() {
        MMKV mmkv = MMKV.defaultMMKV();

        // Relies on initView having already set nicknameTxtView.
        mLoginedUser = mmkv.decodeParcelable("login_user", UserRes.class);

        if (mLoginedUser == null) {
            nicknameTxtView.setText(getString(R.string.login));

            return;
        }
        // 优先显示昵称，为空时显示用户名
        String showName = mLoginedUser.data.nickname;
        if (TextUtils.isEmpty(showName)) {
            showName = mLoginedUser.data.username;
        }

        nicknameTxtView.setText(showName);
    }

    @Override
    public void onClick(View v) {
        int viewid = v.getId();
        if (viewid == R.id.btn_logout) {
            doLogout();
        } else if (viewid == R.id.btn_delete_account) {
            doDeleteAccount();
        }
    }

    /**
     * 删除账号（本地清理）
     */
    private void doDeleteAccount() {
        MMKV mmkv = MMKV.defaultMMKV();
        mmkv.remove("login_user");

        // Listeners receive the same event type that is used for a successful login.
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_SUCCESS));

        finish();
    }

    private void doLogout() {
        MMKV mmkv = MMKV.defaultMMKV();
        mmkv.remove("login_user"); // 删除登录信息

        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_SUCCESS));

        finish();
    }
}
