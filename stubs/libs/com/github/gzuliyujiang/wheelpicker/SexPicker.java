// Stand-in for the WheelPicker library (com.github.gzuliyujiang.wheelpicker): a one-wheel picker of 男 ("1"), 女 ("2") and, if asked, 保密 ("0").
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;

import com.github.gzuliyujiang.wheelpicker.contract.OnOptionPickedListener;
import com.github.gzuliyujiang.wheelpicker.entity.SexEntity;
import com.github.gzuliyujiang.wheelpicker.widget.OptionWheelLayout;
import com.github.gzuliyujiang.wheelpicker.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * Each change to includeSecrecy or the default value rebuilds the option list and selects the last
 * option that matches the default, or position 0 if none does; OK reports the wheel's position and
 * item to any listener.
 */
public class SexPicker extends BasePicker {

    private final OptionWheelLayout wheelLayout;
    private boolean includeSecrecy;
    private Object defaultValue;
    private OnOptionPickedListener onOptionPickedListener;

    public SexPicker(Activity activity) {
        super(activity);
        wheelLayout = new OptionWheelLayout(activity);
        setBodyView(wheelLayout);
        refresh();
    }

    public void setIncludeSecrecy(boolean includeSecrecy) {
        this.includeSecrecy = includeSecrecy;
        refresh();
    }

    /** Selects the option equal to value, or whose id or name is the value. */
    public void setDefaultValue(Object value) {
        this.defaultValue = value;
        refresh();
    }

    public void setOnOptionPickedListener(OnOptionPickedListener listener) {
        this.onOptionPickedListener = listener;
    }

    public OptionWheelLayout getWheelLayout() {
        return wheelLayout;
    }

    public WheelView getWheelView() {
        return wheelLayout.getWheelView();
    }

    @Override
    protected void onOk() {
        if (onOptionPickedListener != null) {
            WheelView wheel = getWheelView();
            onOptionPickedListener.onOptionPicked(wheel.getCurrentPosition(), wheel.getCurrentItem());
        }
    }

    private void refresh() {
        List<SexEntity> sexes = new ArrayList<>();
        sexes.add(new SexEntity("1", "男"));
        sexes.add(new SexEntity("2", "女"));
        if (includeSecrecy) {
            sexes.add(new SexEntity("0", "保密"));
        }
        int position = 0;
        for (int i = 0; i < sexes.size(); i++) {
            SexEntity sex = sexes.get(i);
            if (sex.equals(defaultValue) || sex.getId().equals(defaultValue) || sex.getName().equals(defaultValue)) {
                position = i;
            }
        }
        wheelLayout.setData(sexes, position);
    }
}
