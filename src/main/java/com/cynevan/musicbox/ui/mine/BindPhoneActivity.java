/*
 * Screen for binding or changing the account's email or phone, chosen by the "type" intent extra
 * ("email" or "phone"). initData uses that extra and the user's emailIsSet/phoneIsSet flags to
 * pick the title, input hint and button text. The send-code button asks CloudAPI for a
 * verification code for the typed value and starts the countdown once the server answers. The bind
 * button checks the code format and then calls changeMobileOrEmail with a numeric type derived
 * from the same stored extra, closing the screen on success.
 */
package com.cynevan.musicbox.ui.mine;

import android.widget.Button;
import android.widget.EditText;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.cynevan.musicbox.App;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.view.CountdownView;

import java.util.Objects;

public class BindPhoneActivity extends BaseActivity {

    private EditText editTextPhone;
    private EditText editTextCode;
    private CountdownView buttonSendCode;
    private Button buttonBind;

    /**
     * Raw "type" extra, kept for the bind click; null or any value other than "email"/"phone"
     * leaves the labels unchanged and maps to 0 in bindPhoneNumber.
     */
    private String type;

    @Override
    public int getLayoutID() {
        return R.layout.mine_bind_phone_activity;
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
        editTextPhone = findViewById(R.id.et_bind_phone);
        editTextCode = findViewById(R.id.et_bind_code);
        buttonSendCode = findViewById(R.id.cv_bind_countdown);
        buttonBind = findViewById(R.id.btn_bind);

        // The one input field holds either an email or a phone number, so it is only trimmed here,
        // not format-checked, before the request.
        buttonSendCode.setOnClickListener(v -> {
            String phoneNumber = editTextPhone.getText().toString().trim();
            sendVerificationCode(phoneNumber);
        });

        buttonBind.setBackgroundResource(R.drawable.rounded_button_background);
        buttonBind.setOnClickListener(v -> {
            String phoneNumber = editTextPhone.getText().toString().trim();
            String verificationCode = editTextCode.getText().toString().trim();

            // A code that is not exactly six digits, e.g. "12345", makes the click do nothing and
            // shows no tip.
            if (isValidVerificationCode(verificationCode)) {
                bindPhoneNumber(phoneNumber, verificationCode, type);
            }
        });
    }

    @Override
    public void initData() {
        type = getIntent().getStringExtra("type");
        // Both lines dereference the current user's data, so a user must already be loaded in
        // UserManager when this runs; a flag of 1 selects the "change" wording, anything else the
        // "bind" wording.
        int emailIsSet = UserManager.getInstance().getUser().getData().emailIsSet;
        int phoneIsSet = UserManager.getInstance().getUser().getData().phoneIsSet;

        if (Objects.equals(type, "email")) {
            titleBar.setTitle(getString(emailIsSet == 1 ? R.string.mine_change_email : R.string.mine_bind_email));
            editTextPhone.setHint(getString(R.string.common_email_input_hint));
            buttonBind.setText(getString(emailIsSet == 1 ? R.string.mine_sure_change : R.string.mine_sure_bind));
        } else if (Objects.equals(type, "phone")) {
            titleBar.setTitle(getString(phoneIsSet == 1 ? R.string.mine_change_phone : R.string.mine_bind_phone));
            editTextPhone.setHint(getString(R.string.common_phone_input_hint));
            buttonBind.setText(getString(phoneIsSet == 1 ? R.string.mine_sure_change : R.string.mine_sure_bind));
        }
    }

    /**
     * Accepts exactly eleven digits: "13800138000" matches, "+8613800138000" or a ten-digit string
     * does not.
     */
    private boolean isValidPhoneNumber(String phoneNumber) {
        String phoneRegex = "^\\d{11}$";
        return phoneNumber.matches(phoneRegex);
    }

    /**
     * Exactly six digits; the caller trims first, so " 123456 " still passes as "123456".
     */
    private boolean isValidVerificationCode(String verificationCode) {
        String codeRegex = "^\\d{6}$";
        return verificationCode.matches(codeRegex);
    }

    private void sendVerificationCode(String phoneNumber) {
        // Language code sent with the request: "cn" when App.isChineseLang() is true, otherwise
        // "en".
        String LANG = "en";
        if (App.isChineseLang()) {
            LANG = "cn";
        }

        CloudAPI.getInstance().getVerificationCode(phoneNumber, LANG, 4L, new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes result) {
                showTips(result.msg);
                // The countdown starts only on a successful response, so after an error the button
                // can be tapped again at once.
                buttonSendCode.start();
            }

            @Override
            public void onCloudError(int code, String msg) {
                showTips(msg);
            }
        });
    }

    private void bindPhoneNumber(String phoneNumber, String verificationCode, String type) {
        // Maps the extra to the server's numeric type: "email" to 1, "phone" to 2, anything else
        // stays 0 and is sent as is.
        int tmpType = 0;
        if(Objects.equals(type, "email")) tmpType = 1;
        if(Objects.equals(type, "phone")) tmpType = 2;

        // The listener is raw, so the result arrives as Object and the tip shows its toString();
        // on error the screen stays open for a retry.
        CloudAPI.getInstance().changeMobileOrEmail(phoneNumber, verificationCode, tmpType, new OnCloudListener() {
            @Override
            public void onCloudResponse(Object result) {
                showTips(result.toString());
                finish();
            }

            @Override
            public void onCloudError(int code, String msg) {
                showTips(msg);
            }
        });
    }
}
