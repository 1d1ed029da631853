// Stand-in for the WheelPicker library (com.github.gzuliyujiang.wheelpicker.contract): the linked wheels scrolled to new items (not yet confirmed); a missing item is null.
package com.github.gzuliyujiang.wheelpicker.contract;

public interface OnLinkageSelectedListener {

    void onLinkageSelected(Object first, Object second, Object third);
}
