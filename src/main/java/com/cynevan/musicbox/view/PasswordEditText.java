/*
 * Adds a tappable visibility toggle to an EditText. The constructor loads two end icons.
 * updatePasswordState applies the transformation and icon that match mPasswordVisible.
 * onTouchEvent flips that flag when a finger lifts over the icon.
 */
package com.cynevan.musicbox.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.cynevan.musicbox.R;

/**
 * Password field with an eye icon at the right end. The text starts hidden; tapping the icon
 * switches between hidden and plain text.
 */
public class PasswordEditText extends AppCompatEditText {

    private Drawable mHiddenDrawable;
    private Drawable mVisibleDrawable;
    /**
     * False at start, so the updatePasswordState call in the constructor masks the text.
     */
    private boolean mPasswordVisible = false;

    public PasswordEditText(Context context) {
        this(context, null);
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        // Passing editTextStyle keeps the standard EditText look for views inflated from XML.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public PasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mHiddenDrawable = loadIcon(R.drawable.ic_password_off);
        mVisibleDrawable = loadIcon(R.drawable.ic_password_on);
        updatePasswordState();
    }

    private Drawable loadIcon(int resId) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), resId);
        if (drawable != null) {
            // 没有固有尺寸的图形按文字大小显示
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : (int) getTextSize();
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : (int) getTextSize();
            // setCompoundDrawables draws with the bounds already on the drawable, so they must be
            // set here. A drawable with no intrinsic size at 42px text becomes 42x42.
            drawable.setBounds(0, 0, w, h);
        }
        return drawable;
    }

    /**
     * 切换明文/密文显示，光标保持在末尾
     */
    private void updatePasswordState() {
        setTransformationMethod(mPasswordVisible
                ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        Drawable[] drawables = getCompoundDrawables();
        // Only the right slot is replaced. Left, top and bottom drawables set elsewhere are kept.
        setCompoundDrawables(drawables[0], drawables[1],
                mPasswordVisible ? mVisibleDrawable : mHiddenDrawable, drawables[3]);
        if (getText() != null) {
            setSelection(getText().length());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable right = getCompoundDrawables()[2];
        // Only the lift event can toggle. Down and move events, and lifts outside the icon, still
        // reach the superclass.
        if (right != null && event.getAction() == MotionEvent.ACTION_UP) {
            // The hit zone is the icon's width measured in from the right padding. Width 600,
            // paddingRight 20 and a 48px icon give x from 532 to 580. The vertical position is not
            // checked.
            int iconLeft = getWidth() - getPaddingRight() - right.getBounds().width();
            if (event.getX() >= iconLeft && event.getX() <= getWidth() - getPaddingRight()) {
                mPasswordVisible = !mPasswordVisible;
                updatePasswordState();
                // Consuming the event keeps this lift from reaching the superclass.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
