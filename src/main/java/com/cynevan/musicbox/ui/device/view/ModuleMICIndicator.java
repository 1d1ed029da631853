/*
 * Compound view that inflates the microphone indicator layout and passes values to its two
 * vertical offset seek bars, two microphone level bars and a gain text. Each setter writes
 * straight through to the child found during init, so the layout must contain all five ids.
 */
package com.cynevan.musicbox.ui.device.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.view.MicProgressBar;
import com.cynevan.musicbox.view.VerticalSeekBar;

public class ModuleMICIndicator extends LinearLayout {
    private VerticalSeekBar vsbAdcOffset1;
    private VerticalSeekBar vsbAdcOffset2;
    private MicProgressBar micpbLeft;
    private MicProgressBar micpbRight;
    private TextView tvGainValue;

    public ModuleMICIndicator(Context context) {
        this(context, null);
    }

    public ModuleMICIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ModuleMICIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The inflated children are attached to this view before the lookups, which is what lets
        // findViewById below find them.
        LayoutInflater.from(context).inflate(R.layout.module_mic_indicator, this, true);
        
        vsbAdcOffset1 = findViewById(R.id.vsb_adc_offset_1);
        vsbAdcOffset2 = findViewById(R.id.vsb_adc_offset_2);
        micpbLeft = findViewById(R.id.micpb_left);
        micpbRight = findViewById(R.id.micpb_right);
        tvGainValue = findViewById(R.id.tv_gain_value);
    }

    public void setSeekBar1Progress(int progress) {
        vsbAdcOffset1.setProgress(progress);
    }

    public void setSeekBar2Progress(int progress) {
        vsbAdcOffset2.setProgress(progress);
    }

    /**
     * Both level bars always show the same value; there is no separate left and right level.
     */
    public void setMicProgress(int progress) {
        micpbLeft.setProgress(progress);
        micpbRight.setProgress(progress);
    }

    public void setGainValue(String value) {
        tvGainValue.setText(value);
    }
    
    /**
     * Reads back whatever text was last shown, whether from setGainValue or from the layout
     * itself.
     */
    public String getGainValue() {
        return tvGainValue.getText().toString();
    }

    /**
     * One listener is registered on both offset bars, so it receives changes from either of them.
     */
    public void setSeekBarListeners(VerticalSeekBar.OnSeekBarChangeListener listener) {
        vsbAdcOffset1.setOnSeekBarChangeListener(listener);
        vsbAdcOffset2.setOnSeekBarChangeListener(listener);
    }
}
