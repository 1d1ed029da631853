/*
 * Account screen for the signed-in user: shows the stored user's nickname, with a logout button
 * and a delete-account button. Both actions remove the "login_user" entry from MMKV, post a
 * DeviceEvent with EVENT_MSG_LOGIN_SUCCESS so other screens can react to the changed login state,
 * and finish. Deletion first asks for confirmation in a ProtocolDialog and only clears local state
 * after the cloud call returns code 0. The dialog's links open the user-terms and privacy-policy
 * screens.
 */
package com.cynevan.musicbox.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynevan.musicbox.manager.device.LogUtil;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.tencent.mmkv.MMKV;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.data.api.bean.UserRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.view.ProtocolDialog;

import org.greenrobot.eventbus.EventBus;

public class UserAccountActivity extends BaseActivity implements View.OnClickListener {

    private TextView nicknameTxtView;
    /**
     * Copy of the saved login user read in initData; null when no user is stored.
     */
    private UserRes mLoginedUser;
    private ImageView mUserHeadIv;
    private View btnDeleteAccount;

    // 协议对话框
    private ProtocolDialog protocolDialog;

    // 是否是微信登录
    private boolean isWxLogined = false;

    @Override
    public int getLayoutID() {
        return R.layout.activity_user_account;
    }

    @Override
    public void initView() {
        nicknameTxtView = findViewById(R.id.tv_username);
        findViewById(R.id.btn_logout).setOnClickListener(this);

        mUserHeadIv = findViewById(R.id.user_head_iv);

        btnDeleteAccount = findViewById(R.id.btn_delete_account);
        // The delete button is made visible in code, whatever the layout sets.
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
        // Reads the parcelable saved under "login_user". When none is stored, the label shows the
        // login text; otherwise it shows the nickname, or the username if the nickname is empty.
        mLoginedUser = MMKV.defaultMMKV().decodeParcelable("login_user", UserRes.class);
        if (mLoginedUser == null) {
            nicknameTxtView.setText(getString(R.string.login));
        } else {
            String name = mLoginedUser.getNickname();
            if (TextUtils.isEmpty(name)) {
                name = mLoginedUser.getUsername();
            }
            nicknameTxtView.setText(name);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_delete_account) {
            // The id comes from UserManager, not from mLoginedUser read in initData.
            final String userid = String.valueOf(UserManager.getInstance().getUser().getUserId());
            doDeleteAccount(userid);

        } else if (id == R.id.btn_logout) {
            doLogout();

        }
    }

    /**
     * Builds the confirmation dialog on each tap; only onAgree starts the delete call.
     */
    private void doDeleteAccount(final String userid) {
        protocolDialog = new ProtocolDialog(UserAccountActivity.this,
                getString(R.string.device_factory_reset_tips),
                getString(R.string.delete_account_content),
                getString(R.string.device_factory_reset_yes),
                getString(R.string.device_factory_reset_no),
                new ProtocolDialog.ProtocolDialogListener() {
                    @Override
                    public void onAgree() {
                        CloudAPI.getInstance().deleteAccount(userid, "注销账号", new OnCloudListener<BaseRes>() {
                            @Override
                            public void onCloudError(int errcode, String reason) {
                                LogUtil.d("删除账号失败，code=" + errcode + ", msg=" + reason);
                                runOnUiThread(() -> {
                                    Toast.makeText(UserAccountActivity.this.getApplicationContext(), "删除失败：" + reason, Toast.LENGTH_SHORT).show();
                                });
                            }
                            @Override
                            public void onCloudResponse(BaseRes result) {
                                // deleteAccount 对任何服务器返回码都回调这里，非 0 按失败处理
                                if (result.code != 0) {
                                    // A non-zero server code is sent to onCloudError, so every
                                    // failure ends in the same "删除失败" toast with the server
                                    // message.
                                    onCloudError(result.code, result.msg);
                                    return;
                                }
                                LogUtil.d("删除账号成功，result=" + result.msg);
                                runOnUiThread(() -> {
                                    Toast.makeText(UserAccountActivity.this.getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
                                    // On success the stored user is removed and the login-state
                                    // event is posted before finishing, the same steps as
                                    // doLogout.
                                    MMKV.defaultMMKV().remove("login_user");
                                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_SUCCESS));
                                    finish();
                                });
                            }
                        });
                        // Dismissed right after the request is sent, without waiting for the
                        // reply.
                        protocolDialog.dismiss();
                    }

                    @Override
                    public void onDisagree() {
                        protocolDialog.dismiss();
                    }

                    @Override
                    public void onUserAgreementClick() {
                        gotoNewUI(UserProtocolActivity.class, false);
                    }

                    @Override
                    public void onPrivacyPolicyClick() {
                        gotoNewUI(PrivacyProtocolActivity.class, false);
                    }
                }
        );
        protocolDialog.show();
    }

    /**
     * Logout is local only: no cloud call is made.
     */
    private void doLogout() {
        // 删除保存的登录用户
        MMKV.defaultMMKV().remove("login_user");
        // 发送用户注销事件
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_SUCCESS));
        // 退出当前界面
        finish();
    }
}
