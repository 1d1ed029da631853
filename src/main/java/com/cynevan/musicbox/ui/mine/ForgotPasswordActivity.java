/*
 * Password reset by email: the user requests an emailed code, then enters it with a new password
 * twice. The activity is the single click listener for the countdown view and the reset button,
 * and onClick dispatches on the view id. A code request goes through CloudAPI and starts the
 * countdown only on success. A reset is checked locally for code length, password length and
 * matching passwords before resetPasswdWithEmail is called, and the screen closes when the server
 * accepts it.
 */
package com.cynevan.musicbox.ui.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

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

import java.util.Objects;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {

    private CountdownView mCountdownView;
    private RegexEditText mEmailEditText;
    private RegexEditText mEmailValidCodeEditText;
    private PasswordEditText mPasswdEditText1;
    private PasswordEditText mPasswdEditText2;

    private ShapeButton mResetPasswdBtn;

    /**
     * FLAG_ACTIVITY_NEW_TASK is added only for non-Activity contexts such as the application
     * context, which cannot start an activity into an existing task.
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
        return R.layout.mine_forgot_password_activity;
    }

    @Override
    public void initView() {
        titleBar.setRightIcon(null);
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

        mResetPasswdBtn = findViewById(R.id.btn_reset_passwd);
        mResetPasswdBtn.setOnClickListener(this);
        // Enabled from the start; all input checks run when it is clicked.
        mResetPasswdBtn.setEnabled(true);
        mResetPasswdBtn.setBackgroundResource(R.drawable.rounded_button_background);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {
        // Only two views register this listener, so any id other than the countdown means the
        // reset button.
        if(v.getId() == R.id.cv_register_countdown) {
            requestValidCode();
        }
        else {
            resetPasswd();
        }
    }

    private void requestValidCode() {
        // The email is trimmed but not format-checked here; requireNonNull throws if the field
        // returns no text.
        String email = Objects.requireNonNull(mEmailEditText.getText()).toString().trim();
        // Language code sent with the request: "cn" when App.isChineseLang() is true, otherwise
        // "en".
        String LANG = "en";
        if(App.isChineseLang())
            LANG = "cn";
        CloudAPI.getInstance().getVerificationCode(email, LANG, 2L, new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes result) {
                showTips(result.msg);
                // The countdown starts only on success, so a failed request can be retried
                // immediately.
                mCountdownView.start();
            }

            @Override
            public void onCloudError(int code, String msg) {
                showTips(msg);
            }
        });
    }

    private void resetPasswd() {
        String email = Objects.requireNonNull(mEmailEditText.getText()).toString().trim();
        String validCode = Objects.requireNonNull(mEmailValidCodeEditText.getText()).toString().trim();
        String passwd1 = Objects.requireNonNull(mPasswdEditText1.getText()).toString().trim();
        String passwd2 = Objects.requireNonNull(mPasswdEditText2.getText()).toString().trim();

        // Only a minimum length is enforced: "123" is rejected, while "1234" and longer codes
        // pass.
        if(validCode.length() < 4) {
            showTips(getString(R.string.invalid_email_validcode));
            return;
        }
        // Length is measured after trimming and must be 6 to 20: "abc12" (5) and a 21-character
        // password both fail.
        if(passwd1.length() < 6 || passwd1.length() > 20) {
            showTips(getString(R.string.invalid_passwd));
            return;
        }
        if(passwd2.length() < 6 || passwd2.length() > 20) {
            showTips(getString(R.string.invalid_passwd));
            return;
        }
        // A mismatch shows the same message as a bad length, so the tip does not say which rule
        // failed.
        if(!passwd1.equals(passwd2)) {
            showTips(getString(R.string.invalid_passwd));
            return;
        }

        // Both passwords are sent even though they have just been checked to be equal.
        CloudAPI.getInstance().resetPasswdWithEmail(email, validCode, passwd1, passwd2, new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes result) {
                showTips(result.msg);
                // The screen closes only on success; on error the tip is shown and all input stays
                // for another try.
                finish();
            }

            @Override
            public void onCloudError(int code, String msg) {
                showTips(msg);
            }
        });
    }
}
