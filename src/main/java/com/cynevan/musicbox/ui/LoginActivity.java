/*
 * Email and password login screen with a required agreement checkbox and agreement text whose
 * titles are styled as links. It also offers entries to registration, password recovery and WeChat
 * login. The login button stays disabled until both fields are non-empty, and both login paths
 * first require the checkbox to be ticked. Email login chains two cloud calls, sign-in and then
 * user info. The outcome is posted as a DeviceEvent on EventBus, and this activity receives it in
 * onDeviceEvent to finish or show an error. Registration happens in initView and unregistration in
 * onDestroy.
 */
package com.cynevan.musicbox.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cynevan.musicbox.manager.device.LogUtil;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.hjq.shape.view.ShapeButton;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.UserRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.ui.mine.model.LoginRes;
import com.cynevan.musicbox.view.ClearEditText;
import com.cynevan.musicbox.view.GeneralDialog;
import com.cynevan.musicbox.view.PasswordEditText;
import com.cynevan.musicbox.wxapi.WXEntryActivity;
import com.xuexiang.xutil.common.RegexUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 *
 * desc   : 登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private ClearEditText mUsernameEditText;
    private PasswordEditText mPasswdEditText;

    private ImageView mAgreementCheckImageView;
    private ShapeButton mLoginBtn;

    /**
     * This flag starts false each time the activity is created and changes only when the check
     * icon is tapped, so the user must tick it again for every new screen.
     */
    private boolean isAgreementChecked = false;
    /**
     * Kept as a field so the dialog's own button lambdas can reach and dismiss it.
     */
    private GeneralDialog generalDialog;

    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_login;
    }

    @Override
    public void initView() {
        // This local title bar adds a right action that opens the registration screen.
        TitleBar titleBar = findViewById(R.id.titlebar);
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
        findViewById(R.id.tv_login_forget).setOnClickListener(this);

        mAgreementCheckImageView = findViewById(R.id.iv_agreement_check);
        TextView agreementTextView = findViewById(R.id.tv_agreement_text);
        // Each tap flips the flag and swaps the icon to match the new state.
        mAgreementCheckImageView.setOnClickListener(v -> {
            isAgreementChecked = !isAgreementChecked;
            mAgreementCheckImageView.setImageResource(isAgreementChecked ? R.mipmap.ic_checked2 : R.mipmap.ic_unchecked);
        });

        final String userAgr = getString(R.string.user_agreement);
        final String privacy = getString(R.string.privacy_policy);
        // agreement_text is a format string whose two %s slots are filled with the two document
        // titles.
        String fullText = String.format(getString(R.string.agreement_text), userAgr, privacy);
        SpannableString textStyle = new SpannableString(fullText);

        int portionColor = getResources().getColor(R.color.common_text_color);
        // The text before the first title gets the normal color. No span is added if the title is
        // at index 0 or missing (-1).
        int startIndex = fullText.indexOf(userAgr);
        if (startIndex > 0) {
            textStyle.setSpan(new ForegroundColorSpan(portionColor), 0, startIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        final int linkColor = Color.parseColor("#5A8DDF");
        // Each search starts from the previous index, so index3 and index4 find the second pair of
        // 《》 brackets after the first. For example, in "同意《A》和《B》", index1=2, index2=4,
        // andIndex=5, index3=6 and index4=8.
        int index1 = fullText.indexOf("《");
        int index2 = fullText.indexOf("》", index1);

        int index3 = fullText.indexOf("《", index2);
        int index4 = fullText.indexOf("》", index3);

        int andIndex = fullText.indexOf("和");

        if (index1 >= 0 && index2 > index1) {
            // Only the bracket characters themselves are colored here. The titles between them are
            // colored below.
            textStyle.setSpan(new ForegroundColorSpan(linkColor), index1, index1 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textStyle.setSpan(new ForegroundColorSpan(linkColor), index2, index2 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (index3 >= 0 && index4 > index3) {
            textStyle.setSpan(new ForegroundColorSpan(linkColor), index3, index3 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textStyle.setSpan(new ForegroundColorSpan(linkColor), index4, index4 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        // The title range is found by searching the formatted text. If the title is missing,
        // index1 is -1 and the check skips both spans.
        index1 = fullText.indexOf(userAgr);
        index2 = index1 + userAgr.length();
        if (index1 >= 0 && index2 > index1) {
            textStyle.setSpan(new ForegroundColorSpan(linkColor), index1, index2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Tapping the user agreement title opens its screen. updateDrawState replaces the
            // default link look with the fixed color and no underline.
            textStyle.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    LoginActivity.this.gotoNewUI(UserProtocolActivity.class, false);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(linkColor);
                    ds.setUnderlineText(false);
                }
            }, index1, index2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        index1 = fullText.indexOf(privacy);
        index2 = index1 + privacy.length();
        if (index1 >= 0 && index2 > index1) {
            textStyle.setSpan(new ForegroundColorSpan(linkColor), index1, index2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // This does the same for the privacy policy title, opening the privacy screen.
            textStyle.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    LoginActivity.this.gotoNewUI(PrivacyProtocolActivity.class, false);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(linkColor);
                    ds.setUnderlineText(false);
                }
            }, index1, index2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The first "和" ("and") between the titles is set back to the normal color. Text without
        // it, such as English, is left unchanged.
        if (andIndex >= 0) {
            textStyle.setSpan(new ForegroundColorSpan(portionColor), andIndex, andIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        agreementTextView.setText(textStyle);
        // Without LinkMovementMethod, the ClickableSpans above would never receive taps.
        agreementTextView.setMovementMethod(LinkMovementMethod.getInstance());//开始响应点击事件

        mUsernameEditText.addTextChangedListener(loginTextWatcher);
        mPasswdEditText.addTextChangedListener(loginTextWatcher);

        // The @Subscribe method only gets events after this registration, and onDestroy undoes it.
        EventBus.getDefault().register(this);

        mLoginBtn = findViewById(R.id.btn_login);
        mLoginBtn.setOnClickListener(this);
        // The button starts disabled and waits for the watcher to see text in both fields.
        mLoginBtn.setEnabled(false);
        mLoginBtn.setTextColor(Color.parseColor("#333333"));

        mUsernameEditText.addTextChangedListener(loginTextWatcher);
        mPasswdEditText.addTextChangedListener(loginTextWatcher);

    }

    @Override
    public void initData() {

    }

    /**
     * The watcher is created in an instance initializer, so it already exists when initView
     * attaches it. On every change in either field, it re-reads both trimmed values. If both are
     * non-empty, it enables the button with white text; otherwise it disables it with dark text.
     * Whitespace-only input therefore counts as empty, and only presence is checked here, because
     * format and length are validated in doLogin.
     */
    private TextWatcher loginTextWatcher;

    {
        loginTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String email = mUsernameEditText.getText().toString().trim();
                String passwd = mPasswdEditText.getText().toString().trim();
                if (!email.isEmpty() && !passwd.isEmpty()) {
                    mLoginBtn.setEnabled(true);
                    mLoginBtn.setAlpha(1f);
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
    }

    @Override
    public void onClick(View view) {

        // One dispatcher serves the forgot-password link, the login button and the WeChat icon.
        int viewId = view.getId();
        if (viewId == R.id.tv_login_forget) {

            forgotPasswd();

        } else if (viewId == R.id.btn_login) {

            doLogin();

        } else if (viewId == R.id.iv_login_wechat) {

            wechatLogin();
        }
    }

    private void forgotPasswd() {
        ForgotPasswordActivity.start(getBaseContext());
    }

    /**
     * The checks run in order: agreement, email format, then a password of 6 to 20 characters
     * after trimming. Any failure shows a dialog or tip and returns before anything is sent.
     */
    private void doLogin() {

        if (!isAgreementChecked) {
            showAgreementDialog();
            return;
        }

        String email = mUsernameEditText.getText().toString().trim();
        String passwd = mPasswdEditText.getText().toString().trim();

        if (!RegexUtils.isEmail(email)) {
            showTips(getString(R.string.invalid_email));
            return;
        }

        if (passwd.length() < 6 || passwd.length() > 20) {
            showTips(getString(R.string.invalid_passwd));
            return;
        }

        // This listener handles the second step. Success saves the user through UserManager and
        // posts LOGIN_SUCCESS. A server failure or error posts LOGIN_ERROR with its code, so
        // onDeviceEvent decides what the screen does.
        OnCloudListener<UserRes> userListener = new OnCloudListener<UserRes>() {
            @Override
            public void onCloudResponse(UserRes result) {
                if (result.code == 0) {

                    LogUtil.d("Email登录成功， result=" + result.getUsername());

                    UserManager.getInstance().saveUser(result);
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_SUCCESS));

                } else {

                    LogUtil.d("Email登录失败， result=" + result.msg);
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_ERROR, result.code, null));
                }
            }

            @Override
            public void onCloudError(int code, String msg) {
                LogUtil.d("Email登录失败， result=" + msg);
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_ERROR, code, null));
            }
        };
        // 登录成功（令牌已保存）后再取用户信息
        CloudAPI.getInstance().signinWithEmail(email, passwd, new OnCloudListener<LoginRes>() {
            @Override
            public void onCloudResponse(LoginRes res) {
                // The sign-in response body is not inspected here. Every response moves on to
                // getUserInfo, whose result decides success or failure.
                CloudAPI.getInstance().getUserInfo(userListener);
            }

            @Override
            public void onCloudError(int code, String msg) {
                // Sign-in errors reuse userListener, so they produce the same LOGIN_ERROR event as
                // user-info errors.
                userListener.onCloudError(code, msg);
            }
        });
    }

    private void wechatLogin() {

        if (!isAgreementChecked) {
            showAgreementDialog();
            return;
        }

        // WXEntryActivity reports through this callback whether the WeChat app is installed. Only
        // the not-installed case is handled, by offering to install it.
        WXEntryActivity.login(new WXEntryActivity.WechatInstallListener() {
            @Override
            public void onWechatNotInstalled() {
                showNoWechatDialog();
            }

            @Override
            public void onWechatInstalled() {

            }
        });
    }

    /**
     * The OK button only dismisses the dialog. The login attempt is not resumed afterwards, so the
     * user must tick the box and tap again.
     */
    private void showAgreementDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.agreement_not_checked))
                .setPositiveButton(getString(R.string.ok), (di, i) -> di.dismiss())
                .show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * This receives the events posted by the login listeners. With EventBus's default threading,
     * it runs on the posting thread. Success broadcasts EVENT_USER_CHANGED so other subscribers
     * can refresh, then closes the screen. An error shows its e.result code in the
     * login_error_reason tip, and other event types are ignored.
     */
    @Subscribe
    public void onDeviceEvent(DeviceEvent e) {

        switch (e.what) {
            case DeviceEvent.EVENT_MSG_LOGIN_SUCCESS:

                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_USER_CHANGED));

                finish();

                break;
            case DeviceEvent.EVENT_MSG_LOGIN_ERROR:

                showTips(getString(R.string.login_error_reason, e.result));
                break;
        }
    }

    private void showNoWechatDialog() {

        // The confirm button dismisses the dialog and opens the install flow, and cancel only
        // dismisses it.
        generalDialog = new GeneralDialog(this, getString(R.string.protocol_reminder_title)
                , getString(R.string.login_no_wechat)
                , getString(R.string.login_wechat_install)
                , getString(R.string.login_wechat_cancel)
                , v -> {
            //确定
            if (generalDialog != null) {
                generalDialog.dismiss();
            }
            jumpToInstall();

        }, v -> {
            //取消
            if (generalDialog != null) {
                generalDialog.dismiss();
            }
        });
        // The dialog cannot be cancelled with back or an outside tap, so the user must pick one of
        // its two buttons.
        generalDialog.setCancelable(false);
        generalDialog.show();
    }

    private void jumpToInstall() {
        // First the app store details page is tried through the market scheme. If no activity
        // handles it, startActivity throws and the catch opens the service's website in a browser
        // instead.
        try {
            final Uri uri = Uri.parse("market://details?id=" + "com.tencent.mm");
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            final Uri uri = Uri.parse("https://weixin.qq.com/");
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
