// Stand-in for the WheelPicker library (com.github.gzuliyujiang.wheelpicker.contract): the text of the year, month and day wheel items.
package com.github.gzuliyujiang.wheelpicker.contract;

public interface DateFormatter {

    String formatYear(int year);

    String formatMonth(int month);

    String formatDay(int day);
}
