/*
 * Keeps the clear icon in the right compound slot in step with focus and text: focus changes and
 * text changes both call updateClearIcon, which adds or removes the icon. A tap released over the
 * icon's horizontal span clears the text, and clearing it hides the icon again through
 * onTextChanged.
 */
package com.cynevan.musicbox.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import com.cynevan.musicbox.R;

/**
 * RegexEditText with a clear icon at the right end. The icon shows while the field has focus and
 * holds text; tapping it empties the field.
 */
public class ClearEditText extends RegexEditText {

    private Drawable mClearDrawable;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // If the drawable cannot be loaded, the field still works, just without the icon.
        mClearDrawable = ContextCompat.getDrawable(context, R.drawable.ic_input_delete);
        if (mClearDrawable != null) {
            // 没有固有尺寸的图形按文字大小显示
            int w = mClearDrawable.getIntrinsicWidth() > 0 ? mClearDrawable.getIntrinsicWidth() : (int) getTextSize();
            int h = mClearDrawable.getIntrinsicHeight() > 0 ? mClearDrawable.getIntrinsicHeight() : (int) getTextSize();
            // Bounds must be set by hand because setCompoundDrawables, unlike the
            // WithIntrinsicBounds variant, draws with whatever bounds the drawable already has.
            mClearDrawable.setBounds(0, 0, w, h);
        }
        updateClearIcon();
    }

    /**
     * 有焦点且有内容时显示清除图标，保留左、上、下三侧原有的图标
     */
    private void updateClearIcon() {
        if (mClearDrawable == null) {
            return;
        }
        boolean show = isFocused() && getText() != null && getText().length() > 0;
        Drawable[] drawables = getCompoundDrawables();
        Drawable right = show ? mClearDrawable : null;
        // Replacing the drawables only on a real change avoids a relayout on every keystroke.
        if (drawables[2] != right) {
            setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // TextView 的构造过程中也会回调这里，此时图标尚未创建
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable right = getCompoundDrawables()[2];
        // Only the release is handled, and only while the icon is shown; the press goes to super
        // as usual.
        if (right != null && right == mClearDrawable && event.getAction() == MotionEvent.ACTION_UP) {
            // Example: with width 600, right padding 20 and an icon 40 wide, taps with x from 540
            // to 580 clear the text; y is not checked.
            int iconLeft = getWidth() - getPaddingRight() - right.getBounds().width();
            if (event.getX() >= iconLeft && event.getX() <= getWidth() - getPaddingRight()) {
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
