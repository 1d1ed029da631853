/*
 * Wraps an AccurateBalanceSeekBar from its inflated layout, along with a title and two side
 * labels, and exposes the bar's position as a whole number from -12 to 12. Values passed in are
 * converted to seek-bar progress. Progress coming out, from drags or tracking end, is converted
 * back before it reaches this control's own listeners. Drag updates are forwarded only when the
 * tick changes, which lastStepProgress records.
 */
package com.cynevan.musicbox.ui.device.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.manager.device.LogUtil;

public class SoundTrackControl extends ConstraintLayout {

    /**
     * The last progress / 4 * 4 value forwarded to the listener. It starts at -1 so the first drag
     * event always goes through, and only touches update it, not setProgress.
     */
    private int lastStepProgress = -1;
    private AccurateBalanceSeekBar seekBar;
    private TextView titleView;
    private TextView leftLabel;
    private TextView rightLabel;
    private static final int MIN_VALUE = -12;
    private static final int MAX_VALUE = 12;

    private OnProgressChangeListener progressChangeListener;


    private OnTrackingEndListener trackingEndListener;
    public interface OnTrackingEndListener {
        void onTrackingEnd(int progress);
    }

    public SoundTrackControl(Context context) {
        this(context, null);
    }

    public SoundTrackControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SoundTrackControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.sound_track_control, this, true);
        
        // 初始化视图
        titleView = findViewById(R.id.sound_track_title);
        seekBar = findViewById(R.id.sound_track_seekbar);
        leftLabel = findViewById(R.id.sound_track_left_label);
        rightLabel = findViewById(R.id.sound_track_right_label);

        // 设置seekBar监听器
        setSeekBarListenerOnce();

    }

    private void setSeekBarListenerOnce() {
        seekBar.setOnProgressChangeListener(new AccurateBalanceSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(int progress) {
                // Each tick of the seek bar gives its own step value; progress 70 gives 68, for
                // example. This drops repeated events within one tick and forwards one event per
                // tick change.
                int step = progress / 4 * 4;
                if (step != lastStepProgress) {
                    lastStepProgress = step;
                    int value = mapProgressToValue(progress);
                    if (progressChangeListener != null) {
                        progressChangeListener.onProgressChanged(value);
                    }
                    LogUtil.d("S setProgress " + progress);
                }
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setProgress(int value) {
        // 将-12~12的值映射到progress
        int progress = mapValueToProgress(value);
        // AccurateBalanceSeekBar.setProgress never notifies its progress listener, so this does
        // not reach progressChangeListener either.
        seekBar.setProgress(progress);
    }

    public int getProgress() {
        // 将progress映射回-12~12的值
        return mapProgressToValue(seekBar.getProgress());
    }

    public void setLeftLabel(String label) {
        leftLabel.setText(label);
    }

    public void setRightLabel(String label) {
        rightLabel.setText(label);
    }

    /**
     * 更新进度，不触发监听器
     */
    public void updateProgressWithoutCallback(int value) {
        // Takes the same path as setProgress; neither one fires the listener.
        seekBar.setProgress(mapValueToProgress(value));
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.progressChangeListener = listener;
    }

    public void setOnTrackingEndListener(OnTrackingEndListener listener) {
        this.trackingEndListener = listener;
        // 设置内部SeekBar的监听
        seekBar.setOnTrackingEndListener(progress -> {
            if (trackingEndListener != null) {
                trackingEndListener.onTrackingEnd(mapProgressToValue(progress));
            }
        });
    }

    /**
     * 将progress映射到-12~12的值
     */
    private int mapProgressToValue(int progress) {
        // Computes progress / 4 - 12, clamped. For example, 50 gives 0, 70 gives 5 and 4 gives
        // -11, while 100 gives 13, which the clamp cuts to 12. Every stored tick therefore maps to
        // tick - 12.
        return Math.max(MIN_VALUE, Math.min(MAX_VALUE, progress/4 + MIN_VALUE));
    }

    /**
     * 将-12~12的值映射到progress
     */
    private int mapValueToProgress(int value) {
        // Each value lands on its tick of the seek bar (100/24 apart): 0 maps to 50, 5 to 70, -12
        // to 0 and 12 to 100.
        return (Math.max(MIN_VALUE, Math.min(MAX_VALUE, value)) + 12) * AccurateBalanceSeekBar.MAX_PROGRESS / 24;
    }

    public interface OnProgressChangeListener {
        void onProgressChanged(int progress);
    }

}
