/*
 * Shows the password sign-in screen and starts the other sign-in routes: WeChat, a QR-code dialog,
 * and links to registration and password recovery. The agreement checkbox gates every sign-in
 * route; until it is ticked, each route only shows a reminder dialog. Password sign-in runs two
 * chained cloud calls, sign-in then user info, and reports each outcome by posting a DeviceEvent
 * instead of touching the views directly. The activity subscribes to those events from initView
 * until onDestroy, showing the error text or announcing a user change and finishing.
 */
package com.cynevan.musicbox.ui.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.hjq.shape.view.ShapeButton;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.UserRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.ui.mine.model.LoginRes;
import com.cynevan.musicbox.util.ClicksUtil;
import com.cynevan.musicbox.view.ClearEditText;
import com.cynevan.musicbox.view.GeneralDialog;
import com.cynevan.musicbox.view.PasswordEditText;
import com.cynevan.musicbox.wxapi.WXEntryActivity;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    // 用户名编辑框
    private ClearEditText mUsernameEditText;
    // 密码编辑框
    private PasswordEditText mPasswdEditText;
    // 协议同意状态
    private ImageView mAgreementCheckImageView;
    /**
     * Toggled only by taps on the checkbox image and starting false, so each new screen needs a
     * fresh tick before wechatLogin, qrcodeLogin or doLogin go past their first check.
     */
    private boolean isAgreementChecked = false;
    /**
     * Kept in a field so the button callbacks built in showNoWechatDialog can reach and dismiss
     * the dialog they belong to.
     */
    private GeneralDialog generalDialog;
    /**
     * Remembered so a second QR dialog is not stacked on a visible one, and so onDestroy can
     * dismiss it.
     */
    private QRCodeAuthDialog qrCodeAuthDialog;
    private ShapeButton mLoginBtn;

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK when the caller is not an Activity, such as the application
     * context, because Android needs that flag to start an activity from outside an existing task.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getLayoutID() {
        return R.layout.mine_login_activity;
    }

    @Override
    public void initView() {
        // Turns the right side of the title bar into a text-only link to registration by setting
        // its text and clearing its icon.
        titleBar.setRightTitle(getString(R.string.register_title));
        titleBar.setRightIcon(null);
        titleBar.setRightTitleColor(getColor(R.color.link_text_color));
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }

            @Override
            public void onRightClick(TitleBar titleBar) {
                RegisterActivity.start(getBaseContext());
            }
        });
        mUsernameEditText = findViewById(R.id.et_login_username);
        mPasswdEditText = findViewById(R.id.et_login_password);
        findViewById(R.id.iv_login_wechat).setOnClickListener(this);
        findViewById(R.id.iv_login_qr).setOnClickListener(this);
        findViewById(R.id.tv_login_forget).setOnClickListener(this);
        mAgreementCheckImageView = findViewById(R.id.iv_agreement_check);
        TextView agreementText = findViewById(R.id.tv_agreement_text);
        mAgreementCheckImageView.setOnClickListener(v -> {
            isAgreementChecked = !isAgreementChecked;
            mAgreementCheckImageView.setImageResource(isAgreementChecked ? R.mipmap.ic_checked2 : R.mipmap.ic_unchecked);
        });
        // Builds the agreement sentence by inserting the two document names into the template,
        // then styles it by searching the finished text: any prefix before the first name becomes
        // white, the bracket characters and both names take the link color, and the first '和'
        // becomes white. Each search is guarded by an index check, so a translation lacking
        // brackets or that character simply skips the matching span.
        String part1 = getString(R.string.user_agreement);
        String part2 = getString(R.string.privacy_policy);
        String full = String.format(getString(R.string.agreement_text), part1, part2);
        SpannableString spannable = new SpannableString(full);
        int whiteColor = getResources().getColor(R.color.white);
        int idx1 = full.indexOf(part1);
        if (idx1 > 0) {
            spannable.setSpan(new ForegroundColorSpan(whiteColor), 0, idx1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int linkColor = Color.parseColor("#5A8DDF");
        // For a text such as ab《cd》和《ef》 the searches give b1=2, b1r=5, b2=7, b2r=10 and
        // andIndex=6; each bracket search starts from the previous hit, so the second pair is only
        // looked for after the first closing bracket.
        int b1 = full.indexOf("《");
        int b1r = full.indexOf("》", b1);
        int b2 = full.indexOf("《", b1r);
        int b2r = full.indexOf("》", b2);
        int andIndex = full.indexOf("和");
        // A missing opening bracket gives b1 = -1, and indexOf from -1 searches from the start, so
        // this check is what stops a stray closing bracket from being colored.
        if (b1 >= 0 && b1r > b1) {
            spannable.setSpan(new ForegroundColorSpan(linkColor), b1, b1 + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(linkColor), b1r, b1r + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (b2 >= 0 && b2r > b2) {
            spannable.setSpan(new ForegroundColorSpan(linkColor), b2, b2 + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(linkColor), b2r, b2r + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int s1 = full.indexOf(part1);
        int e1 = s1 + part1.length();
        // The name must be found and be non-empty; an empty name gives e1 == s1 and adds no span.
        if (s1 >= 0 && e1 > s1) {
            spannable.setSpan(new ForegroundColorSpan(linkColor), s1, e1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Clicking the name opens the user agreement screen; updateDrawState overrides the
            // default link look so the text keeps the link color without an underline.
            ClickableSpan userAgreementSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    gotoNewUI(UserProtocolActivity.class, false);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(linkColor);
                    ds.setUnderlineText(false);
                }
            };
            spannable.setSpan(userAgreementSpan, s1, e1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int s2 = full.indexOf(part2);
        int e2 = s2 + part2.length();
        if (s2 >= 0 && e2 > s2) {
            spannable.setSpan(new ForegroundColorSpan(linkColor), s2, e2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Same pattern as the user agreement link, leading to the privacy policy screen
            // instead.
            ClickableSpan privacyPolicySpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    gotoNewUI(PrivacyProtocolActivity.class, false);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(linkColor);
                    ds.setUnderlineText(false);
                }
            };
            spannable.setSpan(privacyPolicySpan, s2, e2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (andIndex >= 0) {
            spannable.setSpan(new ForegroundColorSpan(whiteColor), andIndex, andIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        agreementText.setText(spannable);
        // Without LinkMovementMethod the TextView would draw the ClickableSpans but never dispatch
        // their clicks.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        mUsernameEditText.addTextChangedListener(loginTextWatcher);
        mPasswdEditText.addTextChangedListener(loginTextWatcher);

        // Registered here and unregistered in onDestroy, so login results posted by doLogin reach
        // onDeviceEvent only while the activity exists.
        EventBus.getDefault().register(this);

        mLoginBtn = findViewById(R.id.btn_login);
        // Starts disabled; loginTextWatcher enables it once both fields hold text.
        mLoginBtn.setEnabled(false);
        mLoginBtn.setBackgroundResource(R.drawable.rounded_button_background);
        mLoginBtn.setOnClickListener(this);

        mUsernameEditText.addTextChangedListener(loginTextWatcher);
        mPasswdEditText.addTextChangedListener(loginTextWatcher);
    }

    /**
     * Re-evaluates both fields on every change in either one, so the button state follows the
     * current pair of values; input made only of spaces trims to empty and keeps the button
     * disabled.
     */
    private TextWatcher loginTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String tempUname = mUsernameEditText.getText().toString().trim();
            String tempPasswd = mPasswdEditText.getText().toString().trim();
            if (!tempUname.isEmpty() && !tempPasswd.isEmpty()) {
                mLoginBtn.setEnabled(true);
                mLoginBtn.setAlpha(1.0f);
                mLoginBtn.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                mLoginBtn.setEnabled(false);
                mLoginBtn.setTextColor(Color.parseColor("#333333"));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {
        // When ClicksUtil.isFastClick reports a rapid repeat, the tap is dropped before the id
        // dispatch, for every button handled here.
        if (ClicksUtil.isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_login_wechat) {
            wechatLogin();
        } else if (id == R.id.iv_login_qr) {
            qrcodeLogin();
        } else if (id == R.id.btn_login) {
            doLogin();
        } else if (id == R.id.tv_login_forget) {
            forgotPasswd();
        }
    }

    private void qrcodeLogin() {
        if (!isAgreementChecked) {
            showAgreementDialog();
            return;
        }
        if (qrCodeAuthDialog != null && qrCodeAuthDialog.isShowing()) {
            return;
        }
        qrCodeAuthDialog = new QRCodeAuthDialog(this);
        qrCodeAuthDialog.show();
    }

    private void forgotPasswd() {
        ForgotPasswordActivity.start(getBaseContext());
    }

    private void doLogin() {
        if (!isAgreementChecked) {
            showAgreementDialog();
            return;
        }
        String username = Objects.requireNonNull(mUsernameEditText.getText()).toString().trim();
        String passwd = Objects.requireNonNull(mPasswdEditText.getText()).toString().trim();
        // Only the password length is checked here, 6 to 20 inclusive after trimming: 5 characters
        // are rejected, 6 and 20 pass, 21 is rejected; the username is sent as typed, trimmed.
        if (passwd.length() < 6 || passwd.length() > 20) {
            showTips(getString(R.string.invalid_passwd));
            return;
        }
        // Two chained requests: sign-in with email and password, then, on code 0, a user-info
        // request. Every failure path, whether a non-zero code or a transport error from either
        // call, posts EVENT_MSG_LOGIN_ERROR with its code and message rather than updating the
        // screen here.
        CloudAPI.getInstance().signinWithEmail(username, passwd, new OnCloudListener<LoginRes>() {
            @Override
            public void onCloudResponse(LoginRes loginResult) {
                if (loginResult.code != 0) {
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_ERROR, loginResult.code, loginResult.msg));
                    return;
                }
                // The token is handed to CloudAPI and AppManager before getUserInfo is issued, so
                // the follow-up request starts only after the client holds the new token.
                String accessToken = loginResult.data.LoginAccessToken;
                CloudAPI.getInstance().setAccessToken(accessToken);
                AppManager.getInstance().setAccessToken(accessToken);
                CloudAPI.getInstance().getUserInfo(new OnCloudListener<UserRes>() {
                    @Override
                    public void onCloudResponse(UserRes userRes) {
                        if (userRes.code == 0) {
                            // The user is saved and the sign-in message shown before the success
                            // event is posted, whose handler then closes this screen.
                            UserManager.getInstance().saveUser(userRes);
                            showTips(loginResult.msg);
                            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_SUCCESS));
                        } else {
                            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_ERROR, userRes.code, userRes.msg));
                        }
                    }

                    @Override
                    public void onCloudError(int code, String msg) {
                        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_ERROR, code, msg));
                    }
                });
            }

            @Override
            public void onCloudError(int code, String msg) {
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_ERROR, code, msg));
            }
        });
    }

    private void wechatLogin() {
        if (!isAgreementChecked) {
            showAgreementDialog();
            return;
        }
        WXEntryActivity.login(new WXEntryActivity.WechatInstallListener() {
            @Override
            public void onWechatInstalled() {

            }

            @Override
            public void onWechatNotInstalled() {
                // Only the not-installed outcome leads to a dialog here.
                showNoWechatDialog();
            }
        });
    }

    /**
     * Shared by all three sign-in routes; it only informs and does not tick the checkbox.
     */
    private void showAgreementDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.agreement_not_checked))
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A QR dialog still showing is dismissed as the activity is destroyed, so it is not left
        // attached to a finished window.
        if (qrCodeAuthDialog != null && qrCodeAuthDialog.isShowing()) {
            qrCodeAuthDialog.dismiss();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * With no thread mode given, EventBus calls this on the thread that posted the event.
     */
    @Subscribe
    public void onDeviceEvent(DeviceEvent deviceEvent) {
        switch (deviceEvent.what) {
            // 登录失败
            case DeviceEvent.EVENT_MSG_LOGIN_ERROR:
                // The error text is read from data1 cast to String.
                showTips((String) deviceEvent.data1);
                break;
            // 登录成功
            case DeviceEvent.EVENT_MSG_LOGIN_SUCCESS:
                // Announces EVENT_USER_CHANGED to other subscribers before closing the screen.
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_USER_CHANGED));
                finish();
                break;
        }
    }

    private void showNoWechatDialog() {
        generalDialog = new GeneralDialog(this,
                getString(R.string.protocol_reminder_title),
                getString(R.string.login_no_wechat),
                getString(R.string.login_wechat_install),
                getString(R.string.login_wechat_cancel), v -> {
            if (generalDialog != null) {
                generalDialog.dismiss();
            }
            jumpToInstall();
        }, v -> {
            if (generalDialog != null) {
                generalDialog.dismiss();
            }
        });
        // Not cancelable, so the user must choose install or cancel; both buttons dismiss it, and
        // only install goes on to jumpToInstall.
        generalDialog.setCancelable(false);
        generalDialog.show();
    }

    private void jumpToInstall() {
        // First asks an app-store app for the WeChat listing; if no app can handle the market URI,
        // startActivity throws and the catch opens the WeChat website in a browser instead.
        try {
            Uri uri = Uri.parse("market://details?id=com.tencent.mm");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Uri uri = Uri.parse("https://weixin.qq.com/");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }


}
