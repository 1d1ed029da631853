package com.cynevan.musicbox.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

/**
 * The settings row of the older screens. It is the same row as MSettingBar.
 */
public class SettingBar extends MSettingBar {

    public SettingBar(Context context) {
        super(context);
    }

    public SettingBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
