/*
 * A compound view that inflates its own icon-and-text layout from every constructor. It forwards
 * each setter to one of its two child views and offers a click callback for the whole item.
 */
package com.cynevan.musicbox.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynevan.musicbox.R;

/**
 * Icon plus count, used for the browse, like, collect, comment and report actions of an EQ card.
 * The tag set by the caller tells the actions apart.
 */
public class EQOperationItem extends LinearLayout {

    /**
     * Single-method callback; setOnItemClickListener adapts it to the view's ordinary click
     * listener.
     */
    public interface OnItemClickListener {
        void onItemClick(View view);
    }

    private ImageView imageView;
    private TextView textView;

    public EQOperationItem(Context context) {
        // Every constructor chains to the three-argument one, so init runs exactly once per
        // instance, whether the item is built in code or inflated from XML.
        this(context, null);
    }

    public EQOperationItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EQOperationItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflating with attachToRoot true adds the layout's children directly under this
     * LinearLayout, which is why the findViewById calls below find them.
     */
    private void init(Context context) {
        // 加载自定义布局
        LayoutInflater.from(context).inflate(R.layout.item_eq_operation, this, true);

        imageView = findViewById(R.id.eq_operation_image);
        textView = findViewById(R.id.eq_operation_text);
    }

    /**
     * 设置文本（数量或文字）
     */
    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * 设置文本颜色
     */
    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    /**
     * 设置图标
     */
    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
    }

    /**
     * 整个条目的点击，回调参数是本条目
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Null clears any earlier listener. Otherwise a method reference adapts the callback, and
        // View passes this item as the argument.
        if (listener == null) {
            setOnClickListener(null);
            return;
        }
        setOnClickListener(listener::onItemClick);
    }
}
