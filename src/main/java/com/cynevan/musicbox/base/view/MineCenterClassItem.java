/*
 * Compound view that inflates item_mine_center_class into itself during construction and passes
 * its text and icon setters straight to its two children.
 */
package com.cynevan.musicbox.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynevan.musicbox.R;

/**
 * Shortcut on the Mine page: an icon above a label.
 */
public class MineCenterClassItem extends LinearLayout {

    private ImageView imageView;
    private TextView textView;

    public MineCenterClassItem(Context context) {
        this(context, null);
    }

    public MineCenterClassItem(Context context, AttributeSet attrs) {
        // Both shorter constructors chain here, so init runs once for instances created in code
        // and for those inflated from XML alike.
        this(context, attrs, 0);
    }

    public MineCenterClassItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // 加载自定义布局
        LayoutInflater.from(context).inflate(R.layout.item_mine_center_class, this, true);

        imageView = findViewById(R.id.mine_center_class_image);
        textView = findViewById(R.id.mine_center_class_text);
    }

    /**
     * 设置文字
     */
    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * 设置图标
     */
    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
    }
}
