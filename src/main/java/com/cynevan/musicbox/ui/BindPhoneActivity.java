/*
 * Screen for binding a phone number with a verification code. Both buttons read the trimmed text
 * fields and act only on valid input: a phone of exactly 11 digits, plus a code of exactly 6
 * digits for binding. Invalid input is silently ignored.
 */
package com.cynevan.musicbox.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;

/**
 * @description: 绑定手机
 */
public class BindPhoneActivity extends BaseActivity {

    @Override
    public void initView() {
        EditText bindPhoneEt = findViewById(R.id.et_bind_phone);
        EditText bindCodeEt = findViewById(R.id.et_bind_code);
        Button bindCountdownBtn = findViewById(R.id.cv_bind_countdown);
        Button bindBtn = findViewById(R.id.btn_bind);
        //手机号合法时发送验证码
        bindCountdownBtn.setOnClickListener(v -> {
            String phoneNumber = bindPhoneEt.getText().toString().trim();
            if (isValidPhoneNumber(phoneNumber)) {
                sendVerificationCode(phoneNumber);
            }
        });
        //绑定手机
        bindBtn.setOnClickListener(v -> {
            String phoneNumber = bindPhoneEt.getText().toString().trim();
            String verificationCode = bindCodeEt.getText().toString().trim();
            if (isValidPhoneNumber(phoneNumber) && isValidVerificationCode(verificationCode)) {
                bindPhoneNumber(phoneNumber, verificationCode);
            }
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_bind_phone;
    }

    private boolean isValidPhoneNumber(String phoneNumber) {
        // Anchored, so the whole trimmed string must be eleven digits: 12345678901 passes, while
        // +8612345678901 or a number with spaces fails.
        String pattern = "^\\d{11}$";
        return phoneNumber.matches(pattern);
    }

    private void sendVerificationCode(String phoneNumber) {
    }

    private boolean isValidVerificationCode(String verificationCode) {
        // Exactly six digits: 123456 passes, 12345 fails.
        String pattern = "^\\d{6}$";
        return verificationCode.matches(pattern);
    }

    private void bindPhoneNumber(String phoneNumber, String verificationCode) {
    }
}
