/*
 * Builds a vertical column of white 12 sp text labels, one per gain value, each given an equal
 * share of the view's height. The float overload formats each value in dB and does the layout
 * work. The int overload widens its values and passes them on, and the String overload lays out
 * ready-made text the same way. setGainLabelsByRange computes a descending series from a range and
 * step and hands it to the float overload. Each overload given a non-null array replaces the
 * existing labels.
 */
package com.cynevan.musicbox.ui.device.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cynevan.musicbox.R;

public class WPDACGainLabelsView extends LinearLayout {
    
    public WPDACGainLabelsView(Context context) {
        super(context);
        init();
    }
    
    public WPDACGainLabelsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public WPDACGainLabelsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.START);
    }
    
    /**
     * 设置增益标签（使用float数组）
     * @param gainValues 增益值数组（单位dB）
     */
    public void setGainLabels(float[] gainValues) {
        removeAllViews();
        if (gainValues == null || gainValues.length == 0) {
            return;
        }
        
        for (float value : gainValues) {
            TextView textView = new TextView(getContext());
            // Height 0 with weight 1 spreads the labels evenly from top to bottom, so the first
            // value sits at the top.
            LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                0,
                1
            );
            textView.setLayoutParams(params);
            textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            
            // 格式化显示：正数显示+号，负数显示-号，0显示0.0
            String displayValue;
            // Values within 0.05 of zero would print as 0.0 or -0.0, so they are shown as 0.0
            // without a sign. For example, 3 gives +3.0dB, -6.5 gives -6.5dB and 0.04 gives 0.0dB.
            // String.format uses the default locale, so the decimal separator follows it.
            if (Math.abs(value) < 0.05f) {
                displayValue = "0.0";
            } else if (value > 0) {
                displayValue = String.format("+%.1f", value);
            } else {
                displayValue = String.format("%.1f", value);
            }
            
            textView.setText(displayValue + "dB");
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            textView.setTextSize(12); // 12sp，根据实际需要调整
            
            addView(textView);
        }
    }
    
    /**
     * 设置增益标签（使用int数组）
     * @param gainValues 增益值数组（单位dB）
     */
    public void setGainLabels(int[] gainValues) {
        // A null array returns without removing the current labels, unlike the float and String
        // overloads. An empty array reaches the float overload, which clears them.
        if (gainValues == null) {
            return;
        }
        // 转换为float数组
        float[] floatValues = new float[gainValues.length];
        for (int i = 0; i < gainValues.length; i++) {
            floatValues[i] = gainValues[i];
        }
        setGainLabels(floatValues);
    }
    
    /**
     * 设置增益标签（使用String数组，已格式化）
     * @param labels 标签文本数组
     */
    public void setGainLabels(String[] labels) {
        removeAllViews();
        if (labels == null || labels.length == 0) {
            return;
        }
        
        for (String label : labels) {
            TextView textView = new TextView(getContext());
            LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                0,
                1
            );
            textView.setLayoutParams(params);
            textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            textView.setText(label);
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            textView.setTextSize(12); // 12sp
            
            addView(textView);
        }
    }
    
    /**
     * 根据增益范围自动生成标签
     * @param minGain 最小增益（dB）
     * @param maxGain 最大增益（dB）
     * @param step 步长（dB）
     */
    public void setGainLabelsByRange(float minGain, float maxGain, float step) {
        // 检查步长有效性
        if (step == 0) {
            return; // 步长不能为0，直接返回
        }
        
        // 计算标签数量
        int labelCount = (int) Math.floor((maxGain - minGain) / step + 0.5f) + 1;
        
        // 确保至少生成两个标签
        if (labelCount <= 1) {
            // A range of zero gives one label, which is raised to two here. With min 0, max 0 and
            // step 3, the values are 0 and -3; the clamp turns -3 into 0, giving two 0.0dB labels.
            labelCount = 2;
        }
        
        // 生成增益值数组
        float[] gainValues = new float[labelCount];
        for (int i = 0; i < labelCount; i++) {
            // Values count down from maxGain, so the column reads from the top value down. The
            // -12..12 step 6 example gives 12, 6, 0, -6, -12.
            float value = maxGain - (i * step);
            // 确保生成的值不超出范围
            if (step > 0 && value < minGain) {
                value = minGain;
            } else if (step < 0 && value > minGain) {
                value = minGain;
            }
            gainValues[i] = value;
        }
        
        setGainLabels(gainValues);
    }
}
