package com.cynevan.musicbox.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Button for sending a verification code. start() disables it and counts down once a second as
 * "60s", "59s" ... ; at the end the original text comes back and the button is enabled again.
 */
public class CountdownView extends AppCompatTextView implements Runnable {

    /** 倒计时总秒数 */
    private static final int TOTAL_SECONDS = 60;

    private int mCurrentSecond;
    private CharSequence mRecordText;

    public CountdownView(Context context) {
        this(context, null);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 开始倒计时；倒计时进行中再次调用会从头计时
     */
    public void start() {
        removeCallbacks(this);
        if (isEnabled()) {
            // 只在未计时的状态下记录原文字，避免把 "xxs" 当成原文字
            mRecordText = getText();
        }
        setEnabled(false);
        mCurrentSecond = TOTAL_SECONDS;
        run();
    }

    /**
     * 停止倒计时并恢复原文字
     */
    private void stop() {
        removeCallbacks(this);
        setText(mRecordText);
        setEnabled(true);
    }

    @Override
    public void run() {
        if (mCurrentSecond <= 0) {
            stop();
            return;
        }
        setText(mCurrentSecond + "s");
        mCurrentSecond--;
        postDelayed(this, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        // 界面销毁时不再继续计时
        removeCallbacks(this);
        super.onDetachedFromWindow();
    }
}
