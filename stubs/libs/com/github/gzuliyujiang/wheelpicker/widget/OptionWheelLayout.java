// Stand-in for the WheelPicker library (com.github.gzuliyujiang.wheelpicker.widget): a single wheel of options.
package com.github.gzuliyujiang.wheelpicker.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.github.gzuliyujiang.wheelpicker.contract.OnOptionSelectedListener;

import java.util.List;

/**
 * One full-width wheel whose scrolls reach the listener, if one is set, as a position and the
 * current item.
 */
public class OptionWheelLayout extends LinearLayout {

    private final WheelView wheelView;
    private OnOptionSelectedListener listener;

    public OptionWheelLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        wheelView = new WheelView(context);
        addView(wheelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        wheelView.setOnItemSelectedListener((wheel, position) -> {
            if (listener != null) listener.onOptionSelected(position, wheel.getCurrentItem());
        });
    }

    public void setData(List<?> data, int position) {
        wheelView.setData(data, position);
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    public WheelView getWheelView() {
        return wheelView;
    }
}
