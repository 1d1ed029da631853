// Stand-in for the WheelPicker library (com.github.gzuliyujiang.wheelpicker.contract): the confirmed date of a DatePicker (month and day from 1).
package com.github.gzuliyujiang.wheelpicker.contract;

public interface OnDatePickedListener {

    void onDatePicked(int year, int month, int day);
}
