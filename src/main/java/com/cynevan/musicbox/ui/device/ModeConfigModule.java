/*
 * Builds a standalone view with an on/off switch image, three mode buttons (Game, Music, Movie)
 * and a five-position gain slider, and reports user changes through three optional listeners. The
 * isEnabled flag drives every control: while it is off, the buttons and slider are disabled and
 * greyed, and the selected mode resets to 0. A switch click flips the flag, refreshes the icon and
 * controls, then notifies the switch listener; the public setters update the UI without notifying
 * any listener. Slider positions 0..4 are offset by 4 to give callers gain values -4..0, and
 * setGainValue applies the reverse offset.
 */
package com.cynevan.musicbox.ui.device;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.view.ModuleSeeBar;

import java.util.ArrayList;
import java.util.List;

public class ModeConfigModule {
    private View rootView;
    private ImageView switchImage;
    private LinearLayout optionLayout; // 模式按钮容器
    private LinearLayout gainSeekbarContainer;
    private ModuleSeeBar gainSeekBar;

    // 状态变量
    private boolean isEnabled = false;
    /**
     * Index into modeButtons, and a button is drawn as selected only while isEnabled is true.
     */
    private int selectedMode = 0; // 0,1,2对应三个模式
    private List<Button> modeButtons = new ArrayList<>();

    private Context context;
    private OnModeSwitchListener switchListener;
    private OnModeSelectListener selectListener;
    private OnGainChangeListener gainChangeListener;


    public interface OnModeSwitchListener {
        void onModeSwitchChanged(boolean enabled);
    }

    public interface OnModeSelectListener {
        void onModeSelected(int mode); // 0,1,2对应三个模式
    }

    public interface OnGainChangeListener {
        void onGainChanged(int gainValue); // 返回滑块值减4后的档位值
    }

    public ModeConfigModule(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        // Inflated with a null parent, so the view is not attached anywhere until a caller adds
        // getView() to a container.
        rootView = LayoutInflater.from(context).inflate(R.layout.module_mode_config, null);
        switchImage = rootView.findViewById(R.id.mode_switch_image);
        optionLayout = rootView.findViewById(R.id.button_container);
        gainSeekbarContainer = rootView.findViewById(R.id.gain_seekbar_container);

        // The buttons and slider must exist before updateUIState runs below, because it reads
        // modeButtons and gainSeekBar.
        initModeButtons();
        initGainSeekBar();

        // 开关点击事件
        switchImage.setOnClickListener(v -> {
            // The flag flips before the UI refresh and the listener call, so both see the new
            // state.
            isEnabled = !isEnabled;
            updateSwitchState(); // 更新开关状态图标
            updateUIState();     // 更新按钮和SeekBar状态
            if (switchListener != null) {
                switchListener.onModeSwitchChanged(isEnabled);
            }
        });

        // isEnabled starts false, so this leaves the buttons and slider disabled and grey.
        updateUIState(); // 初始化 UI 状态
    }

    private void initGainSeekBar() {
        gainSeekBar = new ModuleSeeBar(context, false);

        // 设置档位配置：0到4，步长1
        gainSeekBar.setMin(0.0f);
        gainSeekBar.setMax(4.0f);
        gainSeekBar.setStep(1.0f);
        gainSeekBar.setValueType(0);
        // Starting position 2 is reported as -2 once the offset in onProgressChanged applies.
        gainSeekBar.setProgress(2.0f); // 默认中间位置

        gainSeekBar.setTickMarkTextSpacing(30f);
        gainSeekBar.setPadding(30, 0, 30, 0);

        // 设置颜色
        gainSeekBar.setBackgroundColor(context.getResources().getColor(R.color.global_line_color));
        gainSeekBar.setProgressColor(context.getResources().getColor(R.color.login_privacy_color));

        // 初始为禁用状态
        gainSeekBar.setEnabled(false);

        // 监听滑块变化
        gainSeekBar.setOnProgressChangeListener(new ModuleSeeBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(float pointValue) {
                if (gainChangeListener != null) {
                    // Positions 0..4 map to -4..0, so position 3 sends -1; the int cast truncates
                    // any fraction toward zero.
                    int gainValue = (int)pointValue - 4; // 滑块位置减4得到档位值
                    gainChangeListener.onGainChanged(gainValue);
                }
            }
        });

        gainSeekbarContainer.addView(gainSeekBar);
    }

    private void initModeButtons() {
        modeButtons.clear();
        // Clearing both the list and the container keeps modeButtons indices matching the visible
        // buttons if this runs again.
        optionLayout.removeAllViews(); // 清空旧按钮，避免重复添加
        String[] modes = {"Game", "Music", "Movie"};
        // 创建横向布局容器
        LinearLayout horizontalLayout = new LinearLayout(context);
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams horizontalParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        horizontalLayout.setLayoutParams(horizontalParams);

        for (int i = 0; i < modes.length; i++) {
            Button button = new Button(context);
            button.setText(modes[i]);
            button.setTag(i); // 设置模式标签
            // 布局参数，每个按钮的权重为1
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.weight = 1.0f;

            // 添加边距以分开按钮
            if (i > 0) {
                // Only buttons after the first get a left gap, so the three weight-1 buttons share
                // the remaining width equally.
                params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.dp_10);
            }
            button.setLayoutParams(params);
            button.setBackground(ContextCompat.getDrawable(context, R.drawable.round_back_8dp)); // 默认背景
            button.setTextColor(Color.GRAY); // 默认文字颜色

            final int index = i;
            button.setOnClickListener(v -> {
                // Clicks while the switch is off are ignored here, and updateButtonStates also
                // disables the buttons.
                if (isEnabled) { // 只有开关打开时才能选择模式
                    selectedMode = index;
                    updateButtonStates();
                    if (selectListener != null) {
                        selectListener.onModeSelected(selectedMode);
                    }
                }
            });

            modeButtons.add(button);
            horizontalLayout.addView(button);
        }
        optionLayout.addView(horizontalLayout);
        updateButtonStates(); // 初始化选中状态
    }

    private void updateButtonStates() {
        for (int i = 0; i < modeButtons.size(); i++) {
            Button button = modeButtons.get(i);
            // Highlighting needs both the switch on and a matching index, so every button shows
            // grey while the switch is off.
            if (isEnabled && i == selectedMode) {
                // 选中状态背景
                button.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_back_purple_8dp));
                button.setTextColor(Color.WHITE);

            } else {
                // 未选中时的默认背景
                button.setBackground(ContextCompat.getDrawable(context, R.drawable.round_back_8dp));
                button.setTextColor(Color.GRAY);
            }
            // 禁用状态处理
            button.setEnabled(isEnabled);
        }
    }

    private void updateSwitchState() {
        int res = isEnabled ? R.drawable.ic_switch_on : R.drawable.ic_switch_off;
        switchImage.setImageResource(res);
    }

    /**
     * 更新UI状态（按钮和SeekBar）
     */
    private void updateUIState() {
        // 更新按钮状态
        updateButtonStates();
        // 更新SeekBar状态
        if (gainSeekBar != null) {
            // 控制SeekBar启用/禁用
            gainSeekBar.setEnabled(isEnabled);

            // 根据状态设置颜色
            if (isEnabled) {
                // 启用状态：正常颜色
                gainSeekBar.setProgressColor(context.getResources().getColor(R.color.login_privacy_color));
            } else {
                // 禁用状态：灰色
                gainSeekBar.setProgressColor(context.getResources().getColor(R.color.view_color));
            }
        }
        // 关闭时重置为第一个模式
        if (!isEnabled) {
            // The reset comes after updateButtonStates has drawn; no button is highlighted while
            // off, and the next switch-on highlights mode 0.
            selectedMode = 0;
        }
    }

    // === Getter & Setter 方法 ===
    public View getView() {
        // Callers add this inflated root to their own layout.
        return rootView;
    }

    public LinearLayout getGainSeekbarContainer() {
        return gainSeekbarContainer;
    }

    public void setOnModeSwitchListener(OnModeSwitchListener listener) {
        this.switchListener = listener;
    }

    public void setOnModeSelectListener(OnModeSelectListener listener) {
        this.selectListener = listener;
    }

    public void setOnGainChangeListener(OnGainChangeListener listener) {
        this.gainChangeListener = listener;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Does not notify switchListener; only a switch click does.
     */
    public void setModeSwitchState(boolean state) {
        this.isEnabled = state;
        updateSwitchState();
        updateUIState();
    }

    /**
     * Has no range check, so a value outside 0..2 leaves every button unhighlighted. It also does
     * not call selectListener, and the value is reset to 0 whenever updateUIState runs with the
     * switch off.
     */
    public void setSelectedMode(int mode) {
        this.selectedMode = mode;
        updateButtonStates();
    }


    public void setGainValue(int gainValue) {
        if (gainSeekBar != null) {
            // 档位值加4即为SeekBar位置
            float seekBarPosition = gainValue + 4;
            gainSeekBar.setProgress(seekBarPosition);
        }
    }

}
