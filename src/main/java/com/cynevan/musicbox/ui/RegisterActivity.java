/*
 * Email sign-up screen. The countdown view requests a registration code: it checks the email,
 * starts the countdown, then asks CloudAPI to send the code in Chinese or English. The sign-up
 * button checks the email, code and both passwords locally before calling signupWithEmail, and it
 * closes the screen on success. Cloud errors are turned into a BaseRes and handled by the same
 * response path, so the user sees one kind of tip either way.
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

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private CountdownView mCountdownView;
    private PasswordEditText mPasswdEditText1;
    private PasswordEditText mPasswdEditText2;
    private RegexEditText mEmailEditText;
    private RegexEditText mEmailValidCodeEditText;
    private ShapeButton mSignupBtn;

    /**
     * Starting an activity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, so
     * the flag is added only in that case.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, RegisterActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_register;
    }

    @Override
    public void initView() {
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }
        });

        mCountdownView = findViewById(R.id.cv_register_countdown);
        mCountdownView.setOnClickListener(this);
        
        mEmailEditText = findViewById(R.id.et_register_email);
        mEmailValidCodeEditText = findViewById(R.id.et_register_code);

        mPasswdEditText1 = findViewById(R.id.et_register_password1);
        mPasswdEditText2 = findViewById(R.id.et_register_password2);

        mSignupBtn = findViewById(R.id.btn_signup);
        mSignupBtn.setOnClickListener(this);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_signup) {
            signup();

        } else if (id == R.id.cv_register_countdown) {
            requestValidCode();

        }
    }
    
    /**
     * An invalid email stops here before the countdown starts, so no code request is made. The
     * countdown starts before the reply arrives, whatever the result.
     */
    private void requestValidCode() {
        String email = mEmailEditText.getText().toString().trim();
        if (!RegexUtils.isEmail(email)) {
            showTips(getString(R.string.invalid_email));
            return;
        }
        
        // 启动倒计时
        mCountdownView.start();
        
        // Chooses the code email language: "cn" when the app language is Chinese, otherwise "en".
        boolean isChinese = App.isChineseLang();
        String lang = isChinese ? "cn" : "en";

        // 请求验证码
        // 验证码类型 1：注册
        CloudAPI.getInstance().getVerificationCode(email, lang, 1L, new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes res) {
                if (res.code == 0) {
                    LogUtil.d("注册验证码已发送");
                    showTips(getString(R.string.common_code_send_hint));
                } else {
                    LogUtil.d("注册验证码请求失败， result=" + res.msg);
                    showTips(getString(R.string.send_validcode_error_reason, res.code));
                }
            }

            @Override
            public void onCloudError(int code, String msg) {
                // Wraps the error code and message in a BaseRes so failures show the same tip as a
                // non-zero server code.
                onCloudResponse(BaseRes.create(code, msg));
            }
        });
    }

    /**
     * Checks run in order and the first failure shows a tip and returns. The email must match
     * RegexUtils, the code needs at least 4 characters, each trimmed password must be 6 to 20
     * characters, and the two must be equal; for example "abc" as the code is rejected. Both
     * passwords are sent, and a zero result code closes the screen.
     */
    private void signup() {
        String email = mEmailEditText.getText().toString().trim();
        String validcode = mEmailValidCodeEditText.getText().toString().trim();
        String passwd1  = mPasswdEditText1.getText().toString().trim();
        String passwd2  = mPasswdEditText2.getText().toString().trim();
        if (!RegexUtils.isEmail(email)) {
            showTips(getString(R.string.invalid_email));
            return;
        }
        
        if (validcode.length() < 4) {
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

        // 开始注册
        CloudAPI.getInstance().signupWithEmail(email, validcode, passwd1, passwd2, new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes result) {
                if (result.code == 0) {
                    LogUtil.d("Email注册成功");
                    finish();
                } else {
                    LogUtil.d("Email注册失败， result=" + result.msg);
                    showTips(getString(R.string.signup_error_reason, result.code));
                }
            }

            @Override
            public void onCloudError(int code, String msg) {
                onCloudResponse(BaseRes.create(code, msg));
            }
        });
    }

}
