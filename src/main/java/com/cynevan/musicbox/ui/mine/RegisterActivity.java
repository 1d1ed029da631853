/*
 * Email registration screen. It collects an email, an emailed code and the password twice, plus an
 * agreement checkbox whose text links to the user agreement and privacy pages. One shared
 * TextWatcher and the checkbox clicks both call updateSignupButtonState. That method enables
 * sign-up only when all four trimmed fields are non-empty and the box is ticked. Requesting a code
 * starts the countdown and calls getVerificationCode. Sign-up checks lengths and the password
 * match locally, then calls signupWithEmail.
 */
package com.cynevan.musicbox.ui.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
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

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private RegexEditText mEmailEditText;
    private RegexEditText mEmailValidCodeEditText;
    private PasswordEditText mPasswdEditText1;
    private PasswordEditText mPasswdEditText2;
    private ShapeButton mSignupBtn;

    private CountdownView mCountdownView;

    // unchecked by default
    private boolean isAgreementChecked = false;
    private ImageView mAgreementCheckImageView;

    public static void start(Context context) {
        Intent intent = new Intent(context, RegisterActivity.class);
        if (!(context instanceof Activity)) { // 如果 context 不是来自 Activity 的实例，需要手动添加标志位（context.startActivity）
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getLayoutID() {
        return R.layout.mine_register_activity;
    }

    @Override
    public void initView() {
        TitleBar titleBar = findViewById(R.id.titlebar);
        titleBar.setTitle(getString(R.string.register_title));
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

        mSignupBtn = findViewById(R.id.btn_signup);
        mSignupBtn.setOnClickListener(this);
        // 初始状态按钮不可用，文字为灰色
        mSignupBtn.setEnabled(false);
        mSignupBtn.setTextColor(android.graphics.Color.parseColor("#333333"));

        // 同意协议复选框和文本
        mAgreementCheckImageView = findViewById(R.id.iv_agreement_check);
        TextView agreementTextView = findViewById(R.id.tv_agreement_text);

        // 设置复选框点击事件
        mAgreementCheckImageView.setOnClickListener(v -> {
            // Flips the state, swaps the icon and recomputes the button, because the agreement is
            // part of the enable rule.
            isAgreementChecked = !isAgreementChecked;
            mAgreementCheckImageView.setImageResource(isAgreementChecked ? R.mipmap.ic_checked2 : R.mipmap.ic_unchecked);
            updateSignupButtonState();
        });

        // 设置可点击的协议链接
        String agreementText = String.format(getString(R.string.agreement_text),
                getString(R.string.user_agreement), getString(R.string.privacy_policy));
        SpannableString spannableString = new SpannableString(agreementText);
        int blueColor = android.graphics.Color.parseColor("#5A8DDF");

        // 找到用户协议的位置
        String userAgreement = getString(R.string.user_agreement);
        // The formatted text has to contain each label. indexOf gives the first match, or -1 if
        // the label is missing, and setSpan rejects a negative start. For example, a label of
        // length 4 found at index 11 is styled over 11..15.
        int userAgreementStart = agreementText.indexOf(userAgreement);
        int userAgreementEnd = userAgreementStart + userAgreement.length();

        // 找到隐私政策的位置
        String privacyPolicy = getString(R.string.privacy_policy);
        int privacyPolicyStart = agreementText.indexOf(privacyPolicy);
        int privacyPolicyEnd = privacyPolicyStart + privacyPolicy.length();

        // 设置用户协议为蓝色且可点击
        spannableString.setSpan(new ForegroundColorSpan(blueColor), userAgreementStart, userAgreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A ClickableSpan draws in the link colour with an underline by default. updateDrawState
        // forces the same blue and drops the underline.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 跳转到用户协议页面
                gotoNewUI(UserProtocolActivity.class, false);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(blueColor);
                ds.setUnderlineText(false);
            }
        }, userAgreementStart, userAgreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 设置隐私政策为蓝色且可点击
        spannableString.setSpan(new ForegroundColorSpan(blueColor), privacyPolicyStart, privacyPolicyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 跳转到隐私政策页面
                gotoNewUI(PrivacyProtocolActivity.class, false);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(blueColor);
                ds.setUnderlineText(false);
            }
        }, privacyPolicyStart, privacyPolicyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        agreementTextView.setText(spannableString);
        // Without LinkMovementMethod the TextView does not deliver taps to the ClickableSpans.
        agreementTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Only onTextChanged does work: every edit in any of the four fields recomputes the button
        // state.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSignupButtonState();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };

        mEmailEditText.addTextChangedListener(textWatcher);
        mEmailValidCodeEditText.addTextChangedListener(textWatcher);
        mPasswdEditText1.addTextChangedListener(textWatcher);
        mPasswdEditText2.addTextChangedListener(textWatcher);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.cv_register_countdown) {
            requestValidCode();
        } else if (viewId == R.id.btn_signup) {
            // The button is already disabled while the box is unticked, so this dialog is a second
            // guard on the agreement.
            if (!isAgreementChecked) {
                showAgreementDialog();
                return;
            }
            signup();
        }
    }

    private void requestValidCode() {
        // The email is sent without a format check here, and the countdown starts before the
        // request returns, whatever its result.
        String email = Objects.requireNonNull(mEmailEditText.getText()).toString().trim();
        mCountdownView.start();
        String lang = App.isChineseLang() ? "cn" : "en";

        CloudAPI.getInstance().getVerificationCode(email, lang, 1L, new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes result) {
                // Only a zero result code shows its message; a response with any other code shows
                // nothing.
                if (result.code == 0) {
                    showTips(result.msg);
                }
            }

            @Override
            public void onCloudError(int code, String msg) {
                showTips(msg);
            }
        });
    }

    /**
     * Checks run in order: code length at least 4, each password 6 to 20 characters after
     * trimming, then equality. For example, abc12 fails on length (5), while abc123 and abc124
     * pass the length checks but fail the match.
     */
    private void signup() {
        String email = mEmailEditText.getText().toString().trim();
        String validCode = mEmailValidCodeEditText.getText().toString().trim();
        String passwd1 = mPasswdEditText1.getText().toString().trim();
        String passwd2 = mPasswdEditText2.getText().toString().trim();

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
            showTips(getString(R.string.different_passwd));
            return;
        }

        // Both password fields are sent. Any server response shows its message and closes the
        // screen without checking result.code; only an error keeps the screen open.
        CloudAPI.getInstance().signupWithEmail(email, validCode, passwd1, passwd2, new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes result) {
                showTips(result.msg);
                finish();
            }

            @Override
            public void onCloudError(int code, String msg) {
                showTips(msg);
            }
        });
    }

    /**
     * 根据邮箱、验证码、两次输入的密码是否为空以及协议是否勾选，实时更新注册按钮的状态和文字颜色
     */
    private void updateSignupButtonState() {
        String email = mEmailEditText.getText().toString().trim();
        String validCode = mEmailValidCodeEditText.getText().toString().trim();
        String passwd1 = mPasswdEditText1.getText().toString().trim();
        String passwd2 = mPasswdEditText2.getText().toString().trim();

        boolean isEnabled = !email.isEmpty() && !validCode.isEmpty()
                && !passwd1.isEmpty() && !passwd2.isEmpty()
                && isAgreementChecked;

        mSignupBtn.setEnabled(isEnabled);
        mSignupBtn.setTextColor(android.graphics.Color.parseColor(isEnabled ? "#FFFFFF" : "#333333"));
    }

    private void showAgreementDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.agreement_not_checked))
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss())
                .show();
    }
}
