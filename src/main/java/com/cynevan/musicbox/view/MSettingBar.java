/*
 * Provides a settings row made of a left and a right text plus a left and a right image, inflated
 * from the view_msettingbar layout into this LinearLayout. XML attributes prefixed mbar_ set the
 * texts, the images and whether the right image is hidden. The public setters change the same
 * views at run time. The bar consumes every touch event it receives.
 */
package com.cynevan.musicbox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cynevan.musicbox.R;

public class MSettingBar extends LinearLayout {

    private TextView mLeftTxtView;
    private TextView mRightTxtView;
    private ImageView mLeftImgView;
    private ImageView mRightImgView;

    public MSettingBar(Context context) {
        this(context, null);
    }

    public MSettingBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MSettingBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initViews must run first, because the setters called from initAttrs use the view fields
        // it fills.
        initViews(context);
        initAttrs(context, attrs, defStyleAttr);
    }

    public MSettingBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
        initAttrs(context, attrs, defStyleAttr);
    }

    /**
     * Each attribute is applied only when present, so absent ones leave the inflated layout's
     * defaults in place.
     */
    private void initAttrs(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MSettingBar);
        if (typedArray.hasValue(R.styleable.MSettingBar_mbar_leftText)) {
            setLeftText(typedArray.getString(R.styleable.MSettingBar_mbar_leftText));
        }
        if (typedArray.hasValue(R.styleable.MSettingBar_mbar_rightText)) {
            setRightText(typedArray.getString(R.styleable.MSettingBar_mbar_rightText));
        }
        if (typedArray.hasValue(R.styleable.MSettingBar_mbar_leftDrawable)) {
            setLeftDrawable(typedArray.getDrawable(R.styleable.MSettingBar_mbar_leftDrawable));
        }
        if (typedArray.hasValue(R.styleable.MSettingBar_mbar_rightDrawable)) {
            setRightDrawable(typedArray.getDrawable(R.styleable.MSettingBar_mbar_rightDrawable));
        }
        if (typedArray.hasValue(R.styleable.MSettingBar_mbar_rightDrawableHide)) {
            // The default of true is never used, since hasValue has already confirmed that a value
            // exists.
            setRightDrawableHide(typedArray.getBoolean(R.styleable.MSettingBar_mbar_rightDrawableHide, true));
        }
        typedArray.recycle();
    }

    /**
     * INVISIBLE rather than GONE keeps the image's space, so the right text does not shift when
     * the image is hidden.
     */
    public void setRightDrawableHide(boolean hide) {
        if (hide) {
            mRightImgView.setVisibility(INVISIBLE);
        } else {
            mRightImgView.setVisibility(VISIBLE);
        }
    }

    public void setRightDrawable(Drawable drawable) {
        mRightImgView.setImageDrawable(drawable);
    }

    public void setLeftDrawable(Drawable drawable) {
        mLeftImgView.setImageDrawable(drawable);
    }

    public void setRightText(String msg) {
        mRightTxtView.setText(msg);
    }

    public void setLeftText(String msg) {
        mLeftTxtView.setText(msg);
    }

    private void initViews(Context context) {
        // attachToRoot true adds the inflated children directly under this bar, so findViewById on
        // this view finds them.
        LayoutInflater.from(context).inflate(R.layout.view_msettingbar, this, true);

        mLeftTxtView = findViewById(R.id.txtview_left);
        mRightTxtView = findViewById(R.id.txtview_right);
        mLeftImgView = findViewById(R.id.imgview_left);
        mRightImgView = findViewById(R.id.imgview_right);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super still runs, so click handling and pressed state work. Returning true means touches
        // never pass to the parent, even when the bar is not clickable.
        super.onTouchEvent(event);
        // 始终消费触摸事件
        return true;
    }
}
