/*
 * Compound settings row that inflates item_general_cell into itself and keeps references to its
 * four children. It shows an arrow on the right unless a caller replaces it, and each setter
 * changes only one child.
 */
package com.cynevan.musicbox.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.cynevan.musicbox.R;

/**
 * Settings row: left icon and text, right text and right icon (an arrow by default).
 */
public class WPGeneralItem extends LinearLayout {

    private ImageView leftImageView;
    private TextView leftTextView;
    private TextView rightTextView;
    private ImageView rightImageView;

    public WPGeneralItem(Context context) {
        this(context, null);
    }

    public WPGeneralItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors chain here, so init, and with it the default arrow, applies to
     * every instance.
     */
    public WPGeneralItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // 加载自定义布局
        LayoutInflater.from(context).inflate(R.layout.item_general_cell, this, true);

        leftImageView = findViewById(R.id.left_image);
        leftTextView = findViewById(R.id.left_text);
        rightTextView = findViewById(R.id.right_text);
        rightImageView = findViewById(R.id.right_image);
        // 默认右侧显示箭头，setRightImage(0) 可去掉
        rightImageView.setImageResource(R.drawable.ic_mine_arrow);
    }

    /**
     * 设置左侧图标
     */
    public void setLeftImage(int resId) {
        leftImageView.setImageResource(resId);
        // Also forces the left icon visible, whatever visibility the layout gave it.
        leftImageView.setVisibility(View.VISIBLE);
    }

    /**
     * 左侧图标着色，参数为颜色资源 id
     */
    public void setLeftImageTint(int colorResId) {
        // Takes a color resource id, not a color value; the resource is resolved to a
        // ColorStateList against this view's context and applied as the image tint.
        ImageViewCompat.setImageTintList(leftImageView,
                ContextCompat.getColorStateList(getContext(), colorResId));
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
    }

    /**
     * 设置右侧图标，0 表示不显示图标
     */
    public void setRightImage(int resId) {
        // Passing 0 clears the drawable, which also removes the default arrow; the ImageView
        // itself keeps its visibility.
        rightImageView.setImageResource(resId);
    }
}
