/*
 * Builds the device screen's settings rows from plain data. Each add method inflates a row layout,
 * wires its controls, appends the row to the container and returns a handle or view. StepperRow
 * holds a numeric value snapped to its step and clamped to its range, and mirrors that value to
 * its text and, when attached, a slider; SegmentRow and the switch row hold a boolean. Listeners
 * fire only on user actions or when setValue is asked to emit, so code can refresh a row without
 * the change echoing back.
 */
package com.cynevan.musicbox.ui.device.kt1213;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.view.NumberDialog;

import java.util.Locale;

/**
 * 通用设置行（开关行 / 分段行 / 步进行 / 滑块行）的统一入口，只需描述数据，
 * 避免重复 inflate 布局、写控件样板。
 */
public final class KT1213RowFactory {

    private KT1213RowFactory() {
    }

    public static StepperRow addStepperRow(Context context, ViewGroup container, String title,
                                           double value, double min, double max, double step, String unit,
                                           OnValueChangedListener listener) {
        // The row is inflated without attaching, so the StepperRow is fully bound before it is
        // added to the container.
        View view = LayoutInflater.from(context).inflate(R.layout.device_kt1213_row_stepper, container, false);
        StepperRow row = new StepperRow(context, view, title, value, min, max, step, unit, listener);
        container.addView(view);
        return row;
    }

    /**
     * 步进器 + 紧贴在下方的滑块，同步调节同一参数。
     * 滑块仅调节步进能达到的值，令拖动与 ± 按钮保持一致；更高精度请用值框的键盘输入。
     *
     * @return {@link StepperRow}，后续调用 {@link StepperRow#setValue} 会同步回显到两个控件。
     */
    public static StepperRow addStepperSliderRow(Context context, ViewGroup container, String title,
                                                 double value, double min, double max, double step,
                                                 String unit, OnValueChangedListener listener) {
        // The stepper is added first, so the slider row sits directly beneath it in the container.
        StepperRow stepperRow = addStepperRow(context, container, title, value, min, max, step, unit, listener);

        View sliderView = LayoutInflater.from(context).inflate(R.layout.device_kt1213_row_slider, container, false);
        SeekBar seekBar = sliderView.findViewById(R.id.kt1213_row_slider);
        ((TextView) sliderView.findViewById(R.id.kt1213_row_slider_min)).setText(stepperRow.format(min));
        ((TextView) sliderView.findViewById(R.id.kt1213_row_slider_max)).setText(stepperRow.format(max));

        // The slider counts in whole steps from min. For example, min -12, max 12 and step 0.5
        // give 48 positions, and progress 30 maps to -12 + 30 × 0.5 = 3.0. The max of at least 1
        // keeps a zero-width range usable.
        int stepCount = (int) Math.round((max - min) / step);
        seekBar.setMax(Math.max(1, stepCount));
        stepperRow.attachSlider(seekBar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setValue moves the slider through syncSlider, which fires this callback again
                // with fromUser false; the guard keeps that from looping back.
                if (fromUser) {
                    // 拖动中只同步回显，不通知监听器
                    stepperRow.setValue(min + progress * step, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The listener is notified once, on release, with the final step value.
                stepperRow.setValue(min + seekBar.getProgress() * step, true);
            }
        });

        container.addView(sliderView);
        return stepperRow;
    }

    public static View addSwitchRow(Context context, ViewGroup container, String title,
                                    boolean checked, OnCheckedChangedListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.device_kt1213_row_switch, container, false);
        TextView label = view.findViewById(R.id.kt1213_row_label);
        ImageView switchImage = view.findViewById(R.id.kt1213_row_switch_image);

        label.setText(title);
        switchImage.setTag(checked);
        updateSwitchImage(switchImage, checked);

        switchImage.setOnClickListener(v -> {
            // The state lives in the view's tag; a missing tag reads as off, so the first tap
            // turns the switch on.
            boolean newChecked = !Boolean.TRUE.equals(switchImage.getTag());
            switchImage.setTag(newChecked);
            updateSwitchImage(switchImage, newChecked);
            // Only taps notify the listener; the initial state set above does not.
            if (listener != null) listener.onCheckedChanged(newChecked);
        });

        container.addView(view);
        return view;
    }

    private static void updateSwitchImage(ImageView imageView, boolean checked) {
        imageView.setImageResource(checked ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
    }

    /**
     * 两值互斥选项行，渲染为分段胶囊。点任一侧直接切换。
     *
     * @return {@link SegmentRow}，后续调用 {@link SegmentRow#setChecked} 可程序化同步状态。
     */
    public static SegmentRow addSegmentRow(Context context, ViewGroup container, String leftText,
                                           String rightText, boolean defaultLeftSelected,
                                           OnCheckedChangedListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.device_kt1213_row_segment, container, false);
        SegmentRow row = new SegmentRow(context, view, leftText, rightText, defaultLeftSelected, listener);
        container.addView(view);
        return row;
    }

    public interface OnValueChangedListener {
        void onValueChanged(double value);
    }

    public interface OnCheckedChangedListener {
        void onCheckedChanged(boolean checked);
    }

    /**
     * 值可步进的行。点 − / +（按住可连续）改一步；点中间值会弹出数值键盘输入精确值。
     */
    public static final class StepperRow {
        public final View view;
        private final TextView valueView;
        private final double min;
        private final double max;
        private final double step;
        private final String unit;
        private final int decimals;
        private final OnValueChangedListener listener;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private double value;
        /**
         * Null until addStepperSliderRow attaches a slider; plain stepper rows never sync one.
         */
        private SeekBar syncedSlider;

        /**
         * A held button makes one step on press, waits this long, then repeats every
         * REPEAT_INTERVAL_MS until release.
         */
        private static final long REPEAT_INITIAL_DELAY_MS = 400;
        private static final long REPEAT_INTERVAL_MS = 80;

        private StepperRow(Context context, View view, String title, double value, double min,
                           double max, double step, String unit,
                           OnValueChangedListener listener) {
            this.view = view;
            this.min = min;
            this.max = max;
            this.step = step;
            this.unit = unit == null ? "" : unit;
            // 根据步进自适应小数位数，例如 0.01 -> 2 位
            this.decimals = step < 0.05 ? 2 : (step < 1 ? 1 : 0);
            this.listener = listener;

            TextView labelView = view.findViewById(R.id.kt1213_row_label);
            TextView minusView = view.findViewById(R.id.kt1213_row_minus);
            TextView plusView = view.findViewById(R.id.kt1213_row_plus);
            this.valueView = view.findViewById(R.id.kt1213_row_value);

            labelView.setText(title);
            // Emit is false, so building the row never notifies the listener; the slider is not
            // attached yet, so only the text updates.
            setValue(value, false);

            bindRepeatButton(minusView, -1);
            bindRepeatButton(plusView, 1);

            // 中间值：点一下弹出数值键盘输入精确值
            valueView.setOnClickListener(v -> showNumberDialog(context));
        }

        private void attachSlider(SeekBar seekBar) {
            this.syncedSlider = seekBar;
            syncSlider();
        }

        private void syncSlider() {
            SeekBar s = syncedSlider;
            if (s != null) {
                s.setProgress((int) Math.round((value - min) / step));
            }
        }

        public double getValue() {
            return value;
        }

        public void setValue(double newValue, boolean emit) {
            // Every path, whether buttons, slider, dialog or code, goes through clamp, so the
            // stored value is always a step multiple within the range.
            this.value = clamp(newValue);
            valueView.setText(format(value));
            syncSlider();
            if (emit && listener != null) listener.onValueChanged(value);
        }

        private void showNumberDialog(Context context) {
            NumberDialog dialog = new RowNumberDialog(context);
            dialog.setText(formatPlain(value));
            // 根据取值范围与精度选择键盘类型
            if (min < 0) {
                dialog.setType(2);
            } else if (decimals == 0) {
                dialog.setType(0);
            } else {
                dialog.setType(1);
            }
            dialog.setValueRange((float) max, (float) min);
            // A typed value is snapped and clamped like any other and then emitted, so an exact
            // entry off the step grid is rounded.
            dialog.setOnNumberDialogListener(num -> setValue(num, true));
            dialog.show();
        }

        // 行内数值输入用的对话框
        private static final class RowNumberDialog extends NumberDialog {
            private RowNumberDialog(Context context) {
                super(context);
            }
        }

        // 长按时快速连续递增 / 递减
        private void bindRepeatButton(View button, int direction) {
            // The runnable reposts itself after each step until ACTION_UP or ACTION_CANCEL removes
            // it; it runs on the main looper, the same thread the views are used on.
            Runnable repeat = new Runnable() {
                @Override
                public void run() {
                    setValue(value + direction * step, true);
                    handler.postDelayed(this, REPEAT_INTERVAL_MS);
                }
            };
            button.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setValue(value + direction * step, true);
                        handler.postDelayed(repeat, REPEAT_INITIAL_DELAY_MS);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(repeat);
                        // The press is reported as a click once the touch ends, since this
                        // listener consumes the events itself.
                        v.performClick();
                        return true;
                    default:
                        return false;
                }
            });
        }

        private double clamp(double candidate) {
            // Snapping rounds to a multiple of step counted from zero, not from min, before range
            // clamping. For example, step 0.5 turns 1.3 into 1.5, and a value above max is then
            // pulled down to max.
            double snapped = Math.round(candidate / step) * step;
            if (snapped < min) snapped = min;
            if (snapped > max) snapped = max;
            return snapped;
        }

        private String format(double v) {
            String num;
            if (decimals == 0) {
                num = String.valueOf((int) Math.round(v));
            } else {
                num = String.format(Locale.US, "%." + decimals + "f", v);
            }
            // The unit is appended directly with no space, so "3.0" with unit "dB" shows "3.0dB".
            return unit.isEmpty() ? num : num + unit;
        }

        // 填入数值框用的文本：不带单位，键盘输入干净数字
        private String formatPlain(double v) {
            if (decimals == 0) {
                return String.valueOf((int) Math.round(v));
            }
            return String.format(Locale.US, "%." + decimals + "f", v);
        }
    }

    /**
     * 两值互斥行——胶囊风格。
     * 点任一侧直接切换选中；无需独立的关闭态。
     */
    public static final class SegmentRow {
        public final View view;
        private final TextView leftButton;
        private final TextView rightButton;
        private final int selectedTextColor;
        private final int unselectedTextColor;
        private boolean checked;

        private SegmentRow(Context context, View view, String leftText, String rightText,
                           boolean defaultLeftSelected, OnCheckedChangedListener listener) {
            this.view = view;
            this.selectedTextColor = ContextCompat.getColor(context, R.color.white);
            this.unselectedTextColor = ContextCompat.getColor(context, R.color.white70);

            leftButton = view.findViewById(R.id.kt1213_row_segment_left);
            rightButton = view.findViewById(R.id.kt1213_row_segment_right);
            leftButton.setText(leftText);
            rightButton.setText(rightText);

            // Tapping the side that is already selected does nothing, so the listener fires only
            // on an actual change.
            leftButton.setOnClickListener(v -> {
                if (!checked) {
                    setChecked(true);
                    if (listener != null) listener.onCheckedChanged(true);
                }
            });
            rightButton.setOnClickListener(v -> {
                if (checked) {
                    setChecked(false);
                    if (listener != null) listener.onCheckedChanged(false);
                }
            });

            // Applied after the click handlers are set, and without calling the listener, so the
            // default selection is not reported as a user change.
            setChecked(defaultLeftSelected);
        }

        public boolean isChecked() {
            return checked;
        }

        /**
         * @param checked true 表示选中左侧，false 表示选中右侧。
         */
        public void setChecked(boolean checked) {
            // Calling this from code only updates the two buttons' backgrounds and text colours;
            // the listener is not called.
            this.checked = checked;
            leftButton.setBackgroundResource(checked
                    ? R.drawable.bg_kt1213_segment_selected
                    : R.drawable.bg_kt1213_segment_unselected);
            leftButton.setTextColor(checked ? selectedTextColor : unselectedTextColor);
            rightButton.setBackgroundResource(checked
                    ? R.drawable.bg_kt1213_segment_unselected
                    : R.drawable.bg_kt1213_segment_selected);
            rightButton.setTextColor(checked ? unselectedTextColor : selectedTextColor);
        }
    }
}
