/*
 * Lets a user reset a forgotten password by email in two steps. Tapping the countdown view
 * requests a verification code for the typed email. The reset button then checks the email, the
 * code and both password fields before sending them all to the cloud API. Both steps go through
 * the shared onClick dispatcher and read the same email field, so the reset goes to whatever
 * address is in that field when the button is pressed. Cloud errors are wrapped as BaseRes and
 * passed to the same response handler, and the screen closes only on result code 0.
 */
package com.cynevan.musicbox.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.cynevan.musicbox.manager.device.LogUtil;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.hjq.shape.view.ShapeButton;
import com.cynevan.musicbox.App;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.view.CountdownView;
import com.cynevan.musicbox.view.PasswordEditText;
import com.cynevan.musicbox.view.RegexEditText;
import com.xuexiang.xutil.common.RegexUtils;

/**
 *
 * desc   : 找回密码
 */
public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {

    private CountdownView mCountdownView;

    private RegexEditText mEmailEditText;
    private RegexEditText mEmailValidCodeEditText;

    private PasswordEditText mPasswdEditText1;
    private PasswordEditText mPasswdEditText2;

    private ShapeButton mResetPasswdBtn;

    /**
     * A context that is not an Activity, such as the application context, needs
     * FLAG_ACTIVITY_NEW_TASK, because Android requires a task to start an activity from outside
     * one.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ForgotPasswordActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_forgot_password;
    }

    @Override
    public void initView() {
        // titleBar is inherited from BaseActivity, and its left action only closes this screen.
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }
        });

        // Only the countdown view and the reset button get click listeners. The text fields are
        // read on demand when one of those is pressed.
        mCountdownView = findViewById(R.id.cv_register_countdown);
        mCountdownView.setOnClickListener(this);

        mEmailEditText = findViewById(R.id.et_register_email);
        mEmailValidCodeEditText = findViewById(R.id.et_register_code);
        mPasswdEditText1 = findViewById(R.id.et_register_password1);
        mPasswdEditText2 = findViewById(R.id.et_register_password2);
        mResetPasswdBtn = findViewById(R.id.btn_reset_passwd);
        mResetPasswdBtn.setOnClickListener(this);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.cv_register_countdown) {
            requestValidCode();
        } else if (viewId == R.id.btn_reset_passwd) {
            resetPasswd();
        }
    }

    /**
     * The trimmed email is checked first. An invalid address shows a tip and returns before the
     * countdown starts or any request is made.
     */
    private void requestValidCode() {
        String email = mEmailEditText.getText().toString().trim();
        if (!RegexUtils.isEmail(email)) {
            showTips(getString(R.string.invalid_email));
            return;
        }

        // The countdown starts as soon as the request is sent, not when the reply arrives.
        mCountdownView.start();
        // The language is "cn" when App reports Chinese and "en" for every other locale.
        String lang = App.isChineseLang() ? "cn" : "en";
        // 验证码类型 2：找回密码
        CloudAPI.getInstance().getVerificationCode(email, lang, 2L, new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes res) {
                // Result code 0 means the code was sent. Any other code is formatted into the
                // error tip; for example, code 1003 fills the placeholder in
                // send_validcode_error_reason.
                if (res.code == 0) {
                    LogUtil.d("找回密码验证码已发送");
                    showTips(getString(R.string.common_code_send_hint));
                } else {
                    LogUtil.d("找回密码验证码请求失败， result=" + res.msg);
                    showTips(getString(R.string.send_validcode_error_reason, res.code));
                }
            }

            @Override
            public void onCloudError(int code, String msg) {
                // The transport error's code and message are turned into a BaseRes, so the single
                // handler above shows the tip.
                onCloudResponse(BaseRes.create(code, msg));
            }
        });
    }

    /**
     * The checks run in order and stop at the first failure, so only one tip appears: email
     * format, a code of at least 4 characters, each password 6 to 20 characters after trimming,
     * then equality. For example, "abc12" fails on length (5) before equality is checked.
     */
    private void resetPasswd() {
        String email = mEmailEditText.getText().toString().trim();
        String validCode = mEmailValidCodeEditText.getText().toString().trim();
        String passwd1 = mPasswdEditText1.getText().toString().trim();
        String passwd2 = mPasswdEditText2.getText().toString().trim();

        if (!RegexUtils.isEmail(email)) {
            showTips(getString(R.string.invalid_email));
            return;
        }

        if (validCode.length() < 4) {
            showTips(getString(R.string.invalid_email_validcode));
            return;
        }

        if (passwd1.length() < 6 || passwd1.length() > 20) {
            showTips(getString(R.string.invalid_passwd));
            return;
        }

        if (passwd2.length() < 6 || passwd2.length() > 20) {
            showTips(getString(R.string.invalid_passwd));
            return;
        }

        if (!passwd1.equals(passwd2)) {
            showTips(getString(R.string.invalid_passwd));
            return;
        }

        CloudAPI.getInstance().resetPasswdWithEmail(email, validCode, passwd1, passwd2, new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes result) {
                // On success the screen simply closes. A failure shows the server code through
                // signup_error_reason.
                if (result.code == 0) {
                    LogUtil.d("Email找回密码成功");
                    finish();
                } else {
                    LogUtil.d("Email找回密码失败， result=" + result.msg);
                    showTips(getString(R.string.signup_error_reason, result.code));
                }
            }

            @Override
            public void onCloudError(int code, String msg) {
                // Errors reuse the response handler so that failures show the same tip.
                onCloudResponse(BaseRes.create(code, msg));
            }
        });
    }
}
