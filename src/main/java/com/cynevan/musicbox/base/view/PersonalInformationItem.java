/*
 * A horizontal profile row with a left label, a right text and a right image, inflated from
 * item_personal_information into this LinearLayout by the shared init. The setters write straight
 * to the cached child views.
 */
package com.cynevan.musicbox.base.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynevan.musicbox.R;

public class PersonalInformationItem extends LinearLayout {

    private TextView leftTextView;
    private TextView rightTextView;
    private ImageView rightImageView;

    public PersonalInformationItem(Context context) {
        this(context, null);
    }

    public PersonalInformationItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PersonalInformationItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // 加载自定义布局
        LayoutInflater.from(context).inflate(R.layout.item_personal_information, this, true);

        // 初始化组件
        leftTextView = findViewById(R.id.personal_left_text);
        rightTextView = findViewById(R.id.personal_right_text);
        rightImageView = findViewById(R.id.personal_right_image);
    }

    /**
     * 设置左侧文本
     */
    public void setLeftText(String text) {
        leftTextView.setText(text);
    }

    /**
     * 设置右侧文本
     */
    public void setRightText(String text) {
        rightTextView.setText(text);
        // Setting content always makes the view visible, and no method here hides it again. A
        // right text shown once therefore stays visible even if it is later set to an empty
        // string.
        rightTextView.setVisibility(View.VISIBLE); // 确保右侧文本可见
    }

    /**
     * 设置右侧图片
     */
    public void setRightImage(int resId) {
        // The image view is made visible the same way, so a row that has received an image keeps
        // showing the image view from then on.
        rightImageView.setImageResource(resId);
        rightImageView.setVisibility(View.VISIBLE); // 确保图片可见
    }

    /**
     * 设置右侧图片（通过 Drawable）
     */
    public void setRightImage(Drawable drawable) {
        // Same visibility rule as the resource overload; passing a null drawable leaves an empty
        // but visible image view.
        rightImageView.setImageDrawable(drawable);
        rightImageView.setVisibility(View.VISIBLE); // 确保图片可见
    }
}
