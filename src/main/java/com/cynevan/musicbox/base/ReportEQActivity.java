/*
 * Lets the user report an EQ or a shared effect with a reason type and a description. initData
 * reads the id, name and two flags from the intent and loads the reason types. useEffectApi
 * selects CloudEffectAPI, otherwise CloudEQAPI is used with isAdc. Replies from the effect API are
 * converted into the EQ-side types so that one listener per step handles both sources. Submit is
 * enabled only while the description is longer than 20 characters. A successful report posts
 * ReportSuccessEvent with the id over EventBus.
 */
package com.cynevan.musicbox.base;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.hjq.shape.view.ShapeButton;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.model.ReportTypeRes;
import com.cynevan.musicbox.data.api.CloudEQAPI;
import com.cynevan.musicbox.data.api.CloudEffectAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.data.api.bean.effect.BaseEffectRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.ui.device.view.DynamicOptionLayout;
import com.cynevan.musicbox.util.ClicksUtil;
import com.cynevan.musicbox.view.ClearEditText;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ReportEQActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Stays 0 when the intent carries no eq_id extra.
     */
    private int eq_id = 0;
    private String eq_name;
    /**
     * Holds the key of the chosen reason, and reportEqSubmit sends whatever value it holds,
     * including null when no option was picked.
     */
    private String eq_type;
    private TextView reportEQName;
    private DynamicOptionLayout dynamicOption;
    private ClearEditText reportReasonDescription;
    private TextView reportReasonWordCount;
    /**
     * Mirrors the full description text, refreshed on every edit.
     */
    private String reportDescriptionContent = "";
    private ShapeButton submitBtn;
    private boolean useEffectApi = false;
    private boolean isAdc = false;

    @Override
    public int getLayoutID() {
        return R.layout.report_eq_activity;
    }

    @Override
    public void initView() {
        titleBar = findViewById(R.id.titlebar);
        // 隐藏标题栏右侧图标并设置返回监听
        titleBar.setRightIcon(null);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }
        });
        // eq 名称
        reportEQName = findViewById(R.id.report_eq_name);
        // 类型
        dynamicOption = findViewById(R.id.report_reason_type);
        dynamicOption.setTitle(getString(R.string.report_eq_type));

        // 提交按钮
        submitBtn = findViewById(R.id.report_submit_btn);
        // Stays disabled until the description passes 20 characters.
        submitBtn.setEnabled(false);
        submitBtn.setText(getString(R.string.submit_btn));
        submitBtn.setBackgroundResource(R.drawable.rounded_button_background);
        submitBtn.setOnClickListener(this);

        // 反馈描述
        reportReasonDescription = findViewById(R.id.report_reason_description);
        // 字数统计
        reportReasonWordCount = findViewById(R.id.report_reason_word_count);
        reportReasonDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                // Cutting to 1000 calls setText, which runs this watcher again: pasting 1005
                // characters leaves the first 1000 and shows 1000/1000字.
                if (length > 1000) {
                    reportReasonDescription.setText(s.subSequence(0, 1000));
                    length = 1000;
                }
                reportReasonWordCount.setText(length + "/1000字");
                // Needs at least 21 characters, so exactly 20 keeps submit disabled.
                if (length > 20) {
                    submitBtn.setEnabled(true);
                } else {
                    submitBtn.setEnabled(false);
                }
                reportDescriptionContent = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        eq_id = intent.getIntExtra("eq_id", 0);
        eq_name = intent.getStringExtra("eq_name");
        reportEQName.setText(eq_name);
        useEffectApi = intent.getBooleanExtra("use_effect_api", false);
        isAdc = intent.getBooleanExtra("isAdc", false);

        final OnCloudListener<ReportTypeRes> listener = new OnCloudListener<ReportTypeRes>() {
            @Override
            public void onCloudResponse(ReportTypeRes resp) {
                if (resp == null) {
                    return;
                }
                List<ReportTypeRes.ReportTypeItem> reportTypeList = resp.getReportTypeList();
                if (reportTypeList == null || reportTypeList.isEmpty()) {
                    return;
                }
                // Names and keys are filled in the same order, so an option position indexes the
                // matching key in idList.
                List<String> values = new ArrayList<>();
                for (ReportTypeRes.ReportTypeItem reportType : reportTypeList) {
                    values.add(reportType.getName());
                    idList.add(reportType.getKey());
                }
                // The selected position is turned back into its key through idList.
                dynamicOption.setOptions(values, 2, (position, value) -> eq_type = idList.get(position));
            }

            @Override
            public void onCloudError(int code, String msg) {
            }
        };
        if (useEffectApi) {
            CloudEffectAPI.getInstance().getReportType(new OnCloudListener<com.cynevan.musicbox.data.api.bean.effect.ReportTypeRes>() {
                @Override
                public void onCloudResponse(com.cynevan.musicbox.data.api.bean.effect.ReportTypeRes resp) {
                    // Serialising the effect reply to JSON and reading it back as the EQ-side
                    // ReportTypeRes maps fields by their JSON names, and fields with no
                    // counterpart are dropped.
                    Gson gson = new Gson();
                    listener.onCloudResponse(gson.fromJson(gson.toJson(resp), ReportTypeRes.class));
                }

                @Override
                public void onCloudError(int code, String msg) {
                    listener.onCloudError(code, msg);
                }
            });
            // Returning here keeps the CloudEQAPI request below from also being sent.
            return;
        }
        CloudEQAPI.getInstance().getReportType(isAdc, listener);
    }

    /**
     * Field initialisers run when the activity is constructed, before onCreate, so this list is
     * non-null before the reason types arrive.
     */
    List<String> idList = new ArrayList<>();

    @Override
    public void onClick(View v) {
        // Ignores clicks that come too soon after the previous one, so one tap sends one report.
        if (ClicksUtil.isFastClick()) {
            // 频繁点击，跳过处理
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.report_submit_btn) {
            reportEqSubmit();
        }
    }

    private void reportEqSubmit() {
        // Shared by both submit paths, and a null reply or a non-success code shows the error
        // dialog.
        final OnCloudListener<BaseRes> listener = new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes baseRes) {
                // A missing reply or a code other than success is a refused report.
                if (baseRes == null || !BaseEffectRes.isSuccessCode(baseRes.code)) {
                    TipDialog.show(getString(R.string.report_error), WaitDialog.TYPE.ERROR);
                    return;
                }
                // Posted only after a success code.
                EventBus.getDefault().post(new DeviceEvent.ReportSuccessEvent(eq_id));
                TipDialog.show(getString(R.string.report_success), WaitDialog.TYPE.SUCCESS);
            }

            @Override
            public void onCloudError(int i, String s) {
                TipDialog.show(getString(R.string.report_error), WaitDialog.TYPE.ERROR);
            }
        };
        if (useEffectApi) {
            CloudEffectAPI.getInstance().reportShareEffect(eq_id, eq_type, reportDescriptionContent, new OnCloudListener<BaseEffectRes>() {
                @Override
                public void onCloudResponse(BaseEffectRes baseRes) {
                    // A null effect reply becomes a BaseRes with code -1, so the shared listener
                    // sees an object rather than null.
                    listener.onCloudResponse(baseRes == null ? BaseRes.create(-1, "Empty response") : BaseRes.create(baseRes.getCode(), baseRes.getMsg()));
                }

                @Override
                public void onCloudError(int i, String s) {
                    listener.onCloudError(i, s);
                }
            });
            return;
        }
        // Passes isAdc to the EQ API along with the id, chosen key and description.
        CloudEQAPI.getInstance().submitReportEQ(isAdc, eq_id, eq_type, reportDescriptionContent, listener);
    }
}
