// Stand-in for the WheelPicker library (com.github.gzuliyujiang.wheelpicker.contract): an option wheel scrolled to a new item (not yet confirmed).
package com.github.gzuliyujiang.wheelpicker.contract;

public interface OnOptionSelectedListener {

    void onOptionSelected(int position, Object item);
}
