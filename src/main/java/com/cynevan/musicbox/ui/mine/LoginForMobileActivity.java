/*
 * Signs a user in with a mobile number and an SMS code. The countdown view doubles as the
 * send-code button, and the login button is enabled only while both fields hold text. Both actions
 * check the number with RegexUtils.isMobileExact before any request, and login also requires the
 * code length set in resources. The sign-in result is posted as a DeviceEvent and handled by this
 * activity's own subscriber, which finishes on success or shows an error built from the event's
 * result field.
 */
package com.cynevan.musicbox.ui.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.cynevan.musicbox.data.api.bean.UserRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.view.ClearEditText;
import com.cynevan.musicbox.view.CountdownView;
import com.xuexiang.xutil.common.RegexUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LoginForMobileActivity extends BaseActivity implements View.OnClickListener {

    private ClearEditText mPhoneEditText;
    private ClearEditText mCodeEditText;
    private CountdownView mCountdownView;
    private ShapeButton mLoginBtn;

    /**
     * Non-Activity contexts need FLAG_ACTIVITY_NEW_TASK to start an activity, so the flag is added
     * only in that case.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LoginForMobileActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getLayoutID() {
        return R.layout.login_for_mobile_activity;
    }

    @Override
    public void initView() {
        titleBar.setRightIcon(null);
        titleBar.setTitle(getString(R.string.login_for_sms));
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }
        });
        mPhoneEditText = findViewById(R.id.et_register_email);
        mCodeEditText = findViewById(R.id.et_register_code);
        mCountdownView = findViewById(R.id.cv_register_countdown);
        mLoginBtn = findViewById(R.id.mobile_login_btn);
        mCountdownView.setOnClickListener(this);
        mLoginBtn.setOnClickListener(this);
        mLoginBtn.setEnabled(false);
        mLoginBtn.setBackgroundResource(R.drawable.rounded_button_background);
        mPhoneEditText.addTextChangedListener(loginTextWatcher);
        mCodeEditText.addTextChangedListener(loginTextWatcher);
        // Paired with the unregister in onDestroy; login results arrive through onDeviceEvent only
        // while registered.
        EventBus.getDefault().register(this);


    }

    /**
     * Recomputed on every change to either field, so a field holding only spaces counts as empty
     * and keeps the button disabled.
     */
    private TextWatcher loginTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String phone = mPhoneEditText.getText().toString().trim();
            String code = mCodeEditText.getText().toString().trim();
            if (!phone.isEmpty() && !code.isEmpty()) {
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
        int id = v.getId();
        if (id == R.id.cv_register_countdown) {
            sendCode();
        } else  if (id == R.id.mobile_login_btn) {
            doLogin();
        }
    }

    private void sendCode() {
        String phoneNumber = mPhoneEditText.getText().toString().trim();
        if (!RegexUtils.isMobileExact(phoneNumber)) {
            showTips(getString(R.string.invalid_phone));
            return;
        }
        // The countdown starts before the request and runs whatever the result. The phone number
        // is format-checked first, as in doLogin.
        mCountdownView.start();
        // The language code comes from the app language, 'cn' when Chinese and 'en' otherwise;
        // doLogin uses the same rule.
        String loc = App.isChineseLang() ? "cn" : "en";
        CloudAPI.getInstance().getVerificationCode(phoneNumber, loc, 3L, new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes baseRes) {
                // Code 0 means the code was sent; any other response code, or a transport error,
                // is shown formatted into send_validcode_error_reason.
                if (baseRes.code == 0) {
                    showTips(getString(R.string.common_code_send_hint));
                } else {
                    showTips(getString(R.string.send_validcode_error_reason, baseRes.code));
                }
            }

            @Override
            public void onCloudError(int code, String msg) {
                showTips(getString(R.string.send_validcode_error_reason, code));
            }
        });

    }

    private void doLogin() {
        String phoneNumber = mPhoneEditText.getText().toString().trim();
        String validCode = mCodeEditText.getText().toString().trim();
        String loc = App.isChineseLang() ? "cn" : "en";
        if (!RegexUtils.isMobileExact(phoneNumber)) {
            showTips(getString(R.string.invalid_phone));
            return;
        }
        // The required code length comes from an integer resource, so a code of any other length
        // is rejected before a request is made; with a length of 6, for example, a five-digit
        // entry shows the tip and stops here.
        int codeLen = getResources().getInteger(R.integer.sms_code_length);
        if (validCode.length() != codeLen) {
            showTips(getString(R.string.invalid_email_validcode));
            return;
        }
        // The sign-in response already carries the user, so it is saved directly with no separate
        // user-info call; both failure paths post the result code with a null message.
        CloudAPI.getInstance().signinWithSms(phoneNumber, loc, validCode, new OnCloudListener<UserRes>() {
            @Override
            public void onCloudResponse(UserRes userRes) {
                if (userRes.code == 0) {
                    UserManager.getInstance().saveUser(userRes);
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_SUCCESS));
                } else {
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_ERROR, userRes.code, null));
                }
            }

            @Override
            public void onCloudError(int code, String msg) {
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_ERROR, code, null));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles only login success and error; any other DeviceEvent kind falls through both checks
     * and is ignored.
     */
    @Subscribe
    public void onDeviceEvent(DeviceEvent deviceEvent) {
        // 200: 登录成功, 201: 登录失败
        if (deviceEvent.what == DeviceEvent.EVENT_MSG_LOGIN_SUCCESS) {
            finish();
        } else if (deviceEvent.what == DeviceEvent.EVENT_MSG_LOGIN_ERROR) {
            // The message is built from the event's result field, so failures show a numeric code
            // rather than server text.
            showTips(getString(R.string.login_error_reason, deviceEvent.result));
        }
    }
}
