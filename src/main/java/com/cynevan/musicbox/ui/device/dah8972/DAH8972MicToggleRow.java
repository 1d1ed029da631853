/*
 * Inflates a row layout with a title, a description and a switch image, and keeps one on/off flag
 * that the image mirrors. A click anywhere on the row flips the flag through the private
 * two-argument setter with notification on. The public one-argument setter uses the same path with
 * notification off, so syncing state from outside never calls the listener back.
 */
package com.cynevan.musicbox.ui.device.dah8972;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynevan.musicbox.R;

/**
 * 开关行组件：标题 + 说明 + 开关图标。
 *
 * <p>整行均可点击，点击后切换开关状态并触发 {@link OnSwitchChangeListener}。
 * 外部通过 {@link #setSwitchState(boolean)} 同步状态，不触发回调。
 */
public final class DAH8972MicToggleRow extends LinearLayout {

    /** 开关切换回调：isOn=true 表示开启，false 表示关闭。 */
    public interface OnSwitchChangeListener {
        void onSwitchChanged(boolean isOn);
    }

    private final ImageView switchImage;
    /**
     * Current switch state, read by the row's click handler to compute the flipped value.
     */
    private boolean isOn;
    private OnSwitchChangeListener listener;

    public DAH8972MicToggleRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attachToRoot true makes this row the parent of the layout's views, so the
        // findViewById calls here and in configure search inside it.
        LayoutInflater.from(context).inflate(R.layout.device_dah8972_mic_toggle_row, this, true);
        switchImage = findViewById(R.id.dah8972_toggle_image);

        // 整行点击均触发开关切换
        setOnClickListener(v -> setSwitchState(!isOn, true));
    }

    /**
     * 配置行的标题、描述和监听器。
     *
     * @param title       行标题
     * @param description 行描述
     * @param listener    开关切换回调
     */
    public void configure(String title, String description, OnSwitchChangeListener listener) {
        ((TextView) findViewById(R.id.dah8972_toggle_title)).setText(title);
        ((TextView) findViewById(R.id.dah8972_toggle_description)).setText(description);
        // The listener is replaced on each configure call; null is allowed and only turns off
        // notifications on click.
        this.listener = listener;
    }

    /**
     * 同步外部状态，不触发监听器。
     *
     * @param isOn 新状态
     */
    public void setSwitchState(boolean isOn) {
        setSwitchState(isOn, false);
    }

    /**
     * 内部方法：设置开关状态，并可选地通知监听器。
     *
     * @param isOn     新状态
     * @param notifyNow true=点击触发时通知，false=外部同步时不通知
     */
    private void setSwitchState(boolean isOn, boolean notifyNow) {
        this.isOn = isOn;
        // 开关图标通过图片替换实现，ON/OFF 各一张图
        switchImage.setImageResource(isOn ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
        // The listener is read when the state changes, so a click before configure still updates
        // the image but notifies nobody.
        if (notifyNow && this.listener != null) {
            this.listener.onSwitchChanged(isOn);
        }
    }
}
