/*
 * Screen with a value field, a code field, a send-code countdown and a save button, configured
 * from intent extras. initView sets the title from the "title" extra and wires both click
 * listeners; initData picks the value field's hint from the "type" extra, letting a "placeholder"
 * extra replace the default text. Each click handler reads the typed field text as entered,
 * without trimming.
 */
package com.cynevan.musicbox.ui.mine;

import android.content.Intent;
import android.view.View;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.hjq.shape.view.ShapeButton;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.view.CountdownView;
import com.cynevan.musicbox.view.RegexEditText;

public class EmailAndMobileSetActivity extends BaseActivity {

    private RegexEditText emailMobileNumber;
    private RegexEditText emailMobileCode;
    private ShapeButton emailMobileBtnSave;
    private CountdownView emailMobileCountdown;
    /**
     * Looked up from R.id.titlebar in initView before the title and back-click listener are
     * applied.
     */
    private TitleBar titleBar;

    @Override
    public int getLayoutID() {
        return R.layout.mine_set_email_mobile_activity;
    }

    @Override
    public void initView() {
        titleBar = findViewById(R.id.titlebar);

        Intent intent = getIntent();
        // With no intent or no "title" extra, the title defined by the layout stays.
        if (intent != null) {
            String title = intent.getStringExtra("title");
            if (title != null) {
                titleBar.setTitle(title);
            }
        }

        titleBar.setRightIcon(null);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }
        });

        emailMobileNumber = findViewById(R.id.email_mobile_number);
        emailMobileCode = findViewById(R.id.email_mobile_code);
        emailMobileCountdown = findViewById(R.id.email_mobile_countdown);
        emailMobileBtnSave = findViewById(R.id.email_mobile_btn_save);

        // Save starts disabled; the countdown view stays clickable from the start.
        emailMobileBtnSave.setEnabled(false);
        emailMobileBtnSave.setBackgroundResource(R.drawable.rounded_button_background);

        setListeners();
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            String placeholder = intent.getStringExtra("placeholder");
            String type = intent.getStringExtra("type");

            // Type keys here are upper case ("EMAIL", "PHONE"); null or any other value leaves the
            // hint as the layout defines it.
            if("EMAIL".equals(type)) {
                // A non-null placeholder wins, so an empty "placeholder" extra gives an empty hint
                // rather than the default.
                emailMobileNumber.setHint(placeholder == null? getString(R.string.common_email_input_hint) : placeholder);
            }
            else if("PHONE".equals(type)) {
                emailMobileNumber.setHint(placeholder == null? getString(R.string.common_phone_input_hint) : placeholder);
            }
        }
    }

    /**
     * Save goes to saveMobileDetails and the countdown view to sendVerificationCode.
     */
    private void setListeners() {
        emailMobileBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMobileDetails();
            }
        });

        emailMobileCountdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerificationCode();
            }
        });
    }

    private void saveMobileDetails() {
        String number = emailMobileNumber.getText().toString();
        String code = emailMobileCode.getText().toString();

    }

    private void sendVerificationCode() {
        String number = emailMobileNumber.getText().toString();

    }
}
