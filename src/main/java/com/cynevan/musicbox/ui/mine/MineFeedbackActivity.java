/*
 * Shows a feedback contact page with a title bar whose left button closes the screen. Tapping the
 * QQ or email value copies its text to the system clipboard and shows a success tip.
 */
package com.cynevan.musicbox.ui.mine;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;

/**
 * 拷贝QQ号和邮箱
 */
public class MineFeedbackActivity extends BaseActivity implements View.OnClickListener {
    /**
     * All three views get this activity as their click listener, but onClick copies text only from
     * qq and email.
     */
    private TextView companyName, qq, email;

    @Override
    public int getLayoutID() {
        return R.layout.mine_feedback_activity;
    }

    @Override
    public void initView() {
        // 拿到XML布局的控件
        titleBar = findViewById(R.id.titlebar);

        // 隐藏右上角图标
        titleBar.setRightIcon(null);
        // The right icon is cleared above, so the left button is the title bar's only action here.
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                MineFeedbackActivity.this.finish();
            }
        });

        companyName = findViewById(R.id.feedback_company_name);
        qq = findViewById(R.id.feedback_qq_value);
        email = findViewById(R.id.feedback_email_value);

        companyName.setOnClickListener(this);
        qq.setOnClickListener(this);
        email.setOnClickListener(this);
    }

    @Override
    public void initData() {
    }

    @Override
    public void onClick(View view) {
        // Only the QQ and email views yield text; any other click, including the company name,
        // leaves this null and copies nothing.
        String contentToCopy = null;

        // 判断点击的控件并获取对应的文本内容
        if (view.getId() == R.id.feedback_qq_value) {
            contentToCopy = qq.getText().toString();
        } else if (view.getId() == R.id.feedback_email_value) {
            contentToCopy = email.getText().toString();
        }

        // 如果成功获取到内容，则执行复制操作
        if (contentToCopy != null) {
            copyToClipboard(contentToCopy);
        }
    }

    /**
     * 将指定文本复制到系统剪贴板并显示提示
     *
     * @param text 需要复制的文本
     */
    private void copyToClipboard(String text) {
        // If the clipboard service is unavailable, nothing is copied and no tip is shown.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // 创建剪贴板数据并设置为主剪贴
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
            // 显示复制成功提示
            TipDialog.show(getString(R.string.copy_message_success), WaitDialog.TYPE.SUCCESS);
        }
    }
}
