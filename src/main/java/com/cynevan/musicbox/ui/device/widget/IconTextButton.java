/*
 * Builds a horizontal or vertical LinearLayout that holds one ImageView and one TextView, set up
 * from the IconTextButton styled attributes when inflated. initView reads the attributes into the
 * size, gap and position fields. It then sizes the icon, styles the text and calls
 * updateViewLayout, the one place that orders the two children and places the gap. The public
 * setters either change a child directly or update a field and rebuild the layout. setTextSize and
 * setIconSize share the icon size fields, so whichever runs last decides the icon's size.
 */
package com.cynevan.musicbox.ui.device.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynevan.musicbox.R;

/**
 * 带图标和文本的按钮组件
 */
public class IconTextButton extends LinearLayout {

    // 图标位置
    public static final int ICON_POSITION_LEFT = 0;
    public static final int ICON_POSITION_TOP = 1;
    public static final int ICON_POSITION_RIGHT = 2;
    public static final int ICON_POSITION_BOTTOM = 3;

    /**
     * Both children are created once in initView and then reused; updateViewLayout only detaches
     * and re-adds them, so styling already set on them survives a position or gap change.
     */
    private ImageView mIconView;
    private TextView mTextView;

    /**
     * Icon size in pixels. The value -1 from the attribute read means no size was given, and it is
     * replaced by the truncated text size before use.
     */
    private int mIconWidth;
    private int mIconHeight;
    private float mTextSize;
    private int mIconPosition;
    private int mIconTextGap;

    public IconTextButton(Context context) {
        this(context, null);
    }

    public IconTextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // 创建图标视图
        mIconView = new ImageView(context);

        // 创建文本视图
        mTextView = new TextView(context);

        // 应用属性
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconTextButton);

        Drawable iconDrawable = a.getDrawable(R.styleable.IconTextButton_itb_icon);
        mIconWidth = a.getDimensionPixelSize(R.styleable.IconTextButton_itb_iconWidth, -1);
        mIconHeight = a.getDimensionPixelSize(R.styleable.IconTextButton_itb_iconHeight, -1);

        String text = a.getString(R.styleable.IconTextButton_itb_text);
        int textColor = a.getColor(R.styleable.IconTextButton_itb_textColor, getResources().getColor(android.R.color.primary_text_light));
        mTextSize = a.getDimension(R.styleable.IconTextButton_itb_textSize,
                getResources().getDimension(R.dimen.default_text_size));

        mIconPosition = a.getInt(R.styleable.IconTextButton_itb_iconPosition, ICON_POSITION_LEFT);
        mIconTextGap = a.getDimensionPixelSize(R.styleable.IconTextButton_itb_iconTextGap,
                getResources().getDimensionPixelSize(R.dimen.default_icon_text_gap));

        int padding = a.getDimensionPixelSize(R.styleable.IconTextButton_itb_padding, 0);
        a.recycle();

        // 设置图标
        mIconView.setImageDrawable(iconDrawable);

        // 未指定图标尺寸时使用文本大小
        if (mIconWidth == -1) mIconWidth = (int) mTextSize;
        // Example: a text size of 14.7px with no icon size attributes gives a 14 by 14 pixel icon.
        // setTextSize later relies on this equality to tell an automatic icon size from an
        // explicit one.
        if (mIconHeight == -1) mIconHeight = (int) mTextSize;

        LinearLayout.LayoutParams iconParams = new LayoutParams(mIconWidth, mIconHeight);

        mIconView.setLayoutParams(iconParams);

        // 设置文本
        mTextView.setText(text);
        mTextView.setTextColor(textColor);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);

        // 设置内边距
        setPadding(padding, padding, padding, padding);

        // 应用图标位置和间隔
        updateViewLayout();
    }

    /**
     * 更新视图布局，使图标和文本按照设置的位置和间隔排列
     */
    private void updateViewLayout() {
        // Children are removed first so the switch can add them back in the order the position
        // needs. Any position value other than the four constants adds nothing back and leaves the
        // button empty.
        removeAllViews();

        switch (mIconPosition) {
            // The gap is always padding on whichever child comes first, on the side facing the
            // second child. The other child's padding is zeroed so a gap from an earlier position
            // does not linger.
            case ICON_POSITION_LEFT:
                setOrientation(LinearLayout.HORIZONTAL);
                addView(mIconView);
                addView(mTextView);

                // 设置间距
                mIconView.setPadding(0, 0, mIconTextGap, 0);
                mTextView.setPadding(0, 0, 0, 0);
                break;

            case ICON_POSITION_TOP:
                setOrientation(LinearLayout.VERTICAL);
                addView(mIconView);
                addView(mTextView);

                // 设置间距
                mIconView.setPadding(0, 0, 0, mIconTextGap);
                mTextView.setPadding(0, 0, 0, 0);
                break;

            case ICON_POSITION_RIGHT:
                setOrientation(LinearLayout.HORIZONTAL);
                addView(mTextView);
                addView(mIconView);

                // 设置间距
                mTextView.setPadding(0, 0, mIconTextGap, 0);
                mIconView.setPadding(0, 0, 0, 0);
                break;

            case ICON_POSITION_BOTTOM:
                setOrientation(LinearLayout.VERTICAL);
                addView(mTextView);
                addView(mIconView);

                // 设置间距
                mTextView.setPadding(0, 0, 0, mIconTextGap);
                mIconView.setPadding(0, 0, 0, 0);
                break;
        }
    }

    /**
     * 设置图标
     */
    public void setIcon(Drawable iconDrawable) {
        mIconView.setImageDrawable(iconDrawable);
    }

    /**
     * 设置文本
     */
    public void setText(String text) {
        mTextView.setText(text);
    }

    /**
     * 设置文本颜色
     */
    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    /**
     * 设置文本大小
     */
    public void setTextSize(float textSize) {
        // Example: with text at 14px and an automatic 14 by 14 icon, setTextSize(20f) resizes the
        // icon to 20 by 20. After setIconSize(24, 24) the sizes no longer match oldSize, so the
        // icon stays 24 by 24. An explicit icon size that happens to equal the old truncated text
        // size is also treated as automatic.
        int oldSize = (int) mTextSize;
        mTextSize = textSize;
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // 如果没有明确设置图标大小，则根据文本大小自动调整
        if (mIconWidth == oldSize && mIconHeight == oldSize) {
            int iconSize = (int) textSize;
            mIconWidth = iconSize;
            mIconHeight = iconSize;
            LinearLayout.LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
            mIconView.setLayoutParams(iconParams);
        }
    }

    /**
     * 设置图标大小
     */
    public void setIconSize(int width, int height) {
        mIconWidth = width;
        mIconHeight = height;

        // New params replace the old ones, so the icon keeps these dimensions until the next
        // setIconSize call or an automatic resize in setTextSize.
        LinearLayout.LayoutParams iconParams = new LayoutParams(width, height);
        mIconView.setLayoutParams(iconParams);
    }

    /**
     * 设置图标位置
     */
    public void setIconPosition(int position) {
        // The rebuild is skipped when the value is unchanged. The value is not checked against the
        // four position constants.
        if (mIconPosition != position) {
            mIconPosition = position;
            updateViewLayout();
        }
    }

    /**
     * 设置图标和文本之间的距离
     */
    public void setIconTextGap(int gap) {
        if (mIconTextGap != gap) {
            mIconTextGap = gap;
            updateViewLayout();
        }
    }

    /**
     * 设置可见性
     */
    public void setVisible(boolean visible) {
        // Uses GONE rather than INVISIBLE, so a hidden button also takes no space in its parent.
        setVisibility(visible ? VISIBLE : GONE);
    }
}
