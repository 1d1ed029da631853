/*
 * A non-cancelable dialog, styled by GeneralLoadingStyle, that shows a loading layout on a
 * transparent window. The constructor inflates and configures everything, and setLoadingText can
 * then change the message at any time.
 */
package com.cynevan.musicbox.base.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynevan.musicbox.R;

public class GeneralLoadingDialog extends Dialog {

    private TextView loadingText;

    public GeneralLoadingDialog(Context context) {
        super(context, R.style.GeneralLoadingStyle);
        init(context);
    }

    private void init(Context context) {
        // 加载布局
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_general_loading, null);
        // The view is inflated with no parent and then set as the content, so the dialog window
        // becomes its container.
        setContentView(view);

        loadingText = view.findViewById(R.id.loading_text);
        ImageView loadingImage = view.findViewById(R.id.loading_image);

        // 更改对话框背景为透明
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // 设置不可取消
        setCancelable(false);
    }

    // 设置加载文本
    public void setLoadingText(String text) {
        loadingText.setText(text);
    }


}
