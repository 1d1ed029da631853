package com.cynevan.musicbox.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cynevan.musicbox.R;

/**
 * 开关控件，用于设置开关的状态
 * <p>
 * 该控件包含一个标题和一个开关图像。开关状态可以通过点击区域进行切换。
 * </p>
 */
public class ModuleCommonSwitch extends ConstraintLayout {

    // UI组件
    private TextView switchTitle; // 标题文本视图
    private ImageView switchImageView; // 开关图像视图

    // 开关状态
    private boolean isOn = false; // 当前开关状态

    // 监听器
    private OnSwitchChangeListener onSwitchChangeListener; // 开关状态变化监听器

    /**
     * 开关状态变化监听器接口
     */
    public interface OnSwitchChangeListener {
        /**
         * 当开关状态改变时调用
         *
         * @param isOn 当前的开关状态，true 表示开，false 表示关
         */
        void onSwitchChanged(boolean isOn);
    }

    /**
     * 构造方法（默认）
     *
     * @param context 上下文
     */
    public ModuleCommonSwitch(Context context) {
        // All constructors funnel into the three-argument one, so init runs once per instance.
        this(context, null);
    }

    /**
     * 构造方法（带属性）
     *
     * @param context 上下文
     * @param attrs   属性集
     */
    public ModuleCommonSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 构造方法（带属性和默认样式）
     *
     * @param context      上下文
     * @param attrs        属性集
     * @param defStyleAttr 默认样式
     */
    public ModuleCommonSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * 初始化开关控件
     *
     * @param context 上下文
     */
    private void init(Context context) {
        // 加载布局文件
        LayoutInflater.from(context).inflate(R.layout.module_common_switch, this, true);

        // 初始化 UI 组件
        switchTitle = findViewById(R.id.switchTitle);
        // The image is not synced to isOn here. Until setSwitchState runs it shows what the layout
        // sets, while isOn starts as false.
        switchImageView = findViewById(R.id.switchImageView);

        // 设置点击事件
        findViewById(R.id.clickableArea).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are taken only from the clickableArea view, not from this layout itself.
                toggleSwitch(); // 处理开关点击事件
            }
        });
    }

    /**
     * 切换开关状态
     */
    private void toggleSwitch() {
        // The state flips before the image updates and before the listener is told, so the
        // listener sees the new value.
        isOn = !isOn; // 切换状态
        updateSwitchState(); // 更新 UI
        if (onSwitchChangeListener != null) {
            onSwitchChangeListener.onSwitchChanged(isOn); // 通知监听器
        }
    }

    /**
     * 更新开关图像状态
     */
    private void updateSwitchState() {
        int imageResId = isOn ? R.drawable.ic_switch_on : R.drawable.ic_switch_off; // 根据状态选择图像资源
        switchImageView.setImageResource(imageResId); // 设置图像资源
    }

    /**
     * 设置开关标题
     *
     * @param title 标题文本
     */
    public void setTitle(String title) {
        switchTitle.setText(title); // 更新标题
    }

    /**
     * 设置开关状态
     *
     * @param isOn 开关状态，true 表示开，false 表示关
     */
    public void setSwitchState(boolean isOn) {
        // Setting the state in code updates the image but never notifies the listener; only clicks
        // do.
        this.isOn = isOn; // 更新开关状态
        updateSwitchState(); // 更新 UI
    }

    /**
     * 获取当前开关状态
     *
     * @return 当前开关状态
     */
    public boolean getSwitchState() {
        return isOn; // 返回当前状态
    }

    /**
     * 设置开关状态变化监听器
     *
     * @param listener 监听器
     */
    public void setOnSwitchChangeListener(OnSwitchChangeListener listener) {
        this.onSwitchChangeListener = listener; // 设置监听器
    }
}
