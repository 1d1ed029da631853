/*
 * A settings-style row with a title, a right-hand value text and an arrow icon, inflated from a
 * layout into this ConstraintLayout. All constructors chain into init, which checks the view types
 * and fails fast if the layout does not match, then routes taps on the clickable area to a
 * listener. setIndex lets one listener tell several rows apart when that listener implements
 * IndexAwareClickListener.
 */
package com.cynevan.musicbox.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cynevan.musicbox.R;

public class ModuleCommonTextText extends ConstraintLayout {
    // UI组件
    private TextView tvTitle;
    private TextView tvText;
    private ImageView ivArrow;
    private View clickableArea;

    // 点击监听器
    private OnRightClickListener onRightClickListener;

    // 索引
    private int index;

    public interface OnRightClickListener {
        void onRightClick();
    }

    /**
     * A listener of this type gets both callbacks on every tap: onRightClick first, then
     * onRightClickWithIndex with the stored index.
     */
    public interface IndexAwareClickListener extends OnRightClickListener {
        void onRightClickWithIndex(int index);
    }

    public ModuleCommonTextText(Context context) {
        this(context, null);
    }

    public ModuleCommonTextText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ModuleCommonTextText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // 加载布局文件
        LayoutInflater.from(context).inflate(R.layout.module_common_text_text, this, true);

        // 初始化 UI 组件
        View titleView = findViewById(R.id.module_common_text_title);
        // Each lookup is type-checked so that a layout with the wrong kind of view fails at
        // construction with IllegalStateException rather than later. A missing view also fails
        // here, because instanceof is false for null.
        if (titleView instanceof TextView) {
            tvTitle = (TextView) titleView;
        } else {
            throw new IllegalStateException("module_common_text_title must be a TextView");
        }

        View textView = findViewById(R.id.module_common_text_right_text);
        if (textView instanceof TextView) {
            tvText = (TextView) textView;
        } else {
            throw new IllegalStateException("module_common_text_text must be a TextView");
        }

        View arrowView = findViewById(R.id.ivArrow);
        if (arrowView instanceof ImageView) {
            ivArrow = (ImageView) arrowView;
        } else {
            throw new IllegalStateException("ivArrow must be an ImageView");
        }

        clickableArea = findViewById(R.id.clickable_area);

        // 设置点击事件
        clickableArea.setOnClickListener(v -> {
            // With no listener, taps are ignored. index is 0 unless setIndex was called, so a row
            // that was never indexed reports 0.
            if (onRightClickListener != null) {
                onRightClickListener.onRightClick();
                if (onRightClickListener instanceof IndexAwareClickListener) {
                    ((IndexAwareClickListener) onRightClickListener).onRightClickWithIndex(index);
                }
            }
        });
    }

    /**
     * 设置标题
     *
     * @param title 标题文本
     */
    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    /**
     * 设置右侧文本
     *
     * @param text 右侧文本
     */
    public void setText(String text) {
        tvText.setText(text);
    }

    /**
     * 设置箭头显示状态
     *
     * @param isVisible 是否显示箭头
     */
    public void setArrowVisible(boolean isVisible) {
        ivArrow.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置点击监听器
     *
     * @param listener 点击监听器
     */
    public void setOnRightClickListener(OnRightClickListener listener) {
        this.onRightClickListener = listener;
    }

    /**
     * 设置索引
     *
     * @param index 索引值
     */
    public void setIndex(int index) {
        // The index is read only when a tap happens, so it can be set before or after the
        // listener.
        this.index = index;
    }
}
