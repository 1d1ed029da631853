// Stand-in for the WheelPicker library (com.github.gzuliyujiang.wheelpicker.contract): the confirmed option of an option picker (e.g. SexPicker).
package com.github.gzuliyujiang.wheelpicker.contract;

public interface OnOptionPickedListener {

    void onOptionPicked(int position, Object item);
}
