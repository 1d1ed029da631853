// Stand-in for the WheelPicker library (com.github.gzuliyujiang.wheelpicker.widget): year, month and day wheels kept within a range.
package com.github.gzuliyujiang.wheelpicker.widget;

import android.content.Context;
import android.os.Build;
import android.widget.LinearLayout;

import com.github.gzuliyujiang.wheelpicker.contract.DateFormatter;
import com.github.gzuliyujiang.wheelpicker.entity.DateEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DateWheelLayout extends LinearLayout {

    private final WheelView yearWheelView;
    private final WheelView monthWheelView;
    private final WheelView dayWheelView;
    private DateEntity startValue = DateEntity.target(1900, 1, 1);
    private DateEntity endValue = DateEntity.target(2100, 12, 31);
    private DateFormatter dateFormatter = new DateFormatter() {
        @Override
        public String formatYear(int year) {
            return String.valueOf(year);
        }

        @Override
        public String formatMonth(int month) {
            return String.valueOf(month);
        }

        @Override
        public String formatDay(int day) {
            return String.valueOf(day);
        }
    };
    private int dateMode;
    private boolean resetWhenLinkage = true;
    private boolean indicatorEnabled = true;
    private float indicatorSize = -1;

    public DateWheelLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        yearWheelView = addWheel(context);
        monthWheelView = addWheel(context);
        dayWheelView = addWheel(context);
        applyFormatter();
        yearWheelView.setOnItemSelectedListener((wheel, position) -> {
            fillMonths(resetWhenLinkage ? Integer.MIN_VALUE : getSelectedMonth());
            fillDays(resetWhenLinkage ? Integer.MIN_VALUE : getSelectedDay());
        });
        monthWheelView.setOnItemSelectedListener((wheel, position) ->
                fillDays(resetWhenLinkage ? Integer.MIN_VALUE : getSelectedDay()));
        setRange(startValue, endValue, DateEntity.today());
    }

    /** Only mode 0 (year, month, day) is built; the app asks for no other. */
    public void setDateMode(int dateMode) {
        // The mode is only stored and is read nowhere in this stub, so all three wheels always
        // show. The library's DateWheelLayout hides wheels for its other modes, such as the day
        // wheel in year-and-month mode.
        this.dateMode = dateMode;
    }

    public void setRange(DateEntity startValue, DateEntity endValue, DateEntity defaultValue) {
        this.startValue = startValue;
        this.endValue = endValue;
        DateEntity target = defaultValue == null ? startValue : defaultValue;
        List<Integer> years = numbers(startValue.getYear(), endValue.getYear());
        yearWheelView.setData(years, positionOf(years, target.getYear()));
        fillMonths(target.getMonth());
        fillDays(target.getDay());
    }

    public void setDateFormatter(DateFormatter dateFormatter) {
        this.dateFormatter = dateFormatter;
        applyFormatter();
    }

    /** When true a new year or month selects the first month or day; else the old one stays, kept in range. */
    public void setResetWhenLinkage(boolean resetWhenLinkage) {
        this.resetWhenLinkage = resetWhenLinkage;
    }

    /** NumberPicker draws no curtain behind the selection; nothing to do. */
    public void setCurtainEnabled(boolean enabled) {
    }

    /** NumberPicker draws no curtain behind the selection; nothing to do. */
    public void setCurtainRadius(float radius) {
    }

    /** The indicator is NumberPicker's selection divider. */
    public void setIndicatorEnabled(boolean enabled) {
        indicatorEnabled = enabled;
        applyIndicator();
    }

    /** Divider thickness in px. */
    public void setIndicatorSize(float size) {
        indicatorSize = size;
        applyIndicator();
    }

    /** Item text size in px. */
    public void setTextSize(float size) {
        // Below API 29, NumberPicker has no setTextSize, so this stub ignores the size there. The
        // library's wheels are its own drawn views and take the size on every version.
        if (Build.VERSION.SDK_INT >= 29) {
            yearWheelView.setTextSize(size);
            monthWheelView.setTextSize(size);
            dayWheelView.setTextSize(size);
        }
    }

    public int getSelectedYear() {
        return valueOf(yearWheelView);
    }

    public int getSelectedMonth() {
        return valueOf(monthWheelView);
    }

    public int getSelectedDay() {
        return valueOf(dayWheelView);
    }

    public WheelView getYearWheelView() {
        return yearWheelView;
    }

    public WheelView getMonthWheelView() {
        return monthWheelView;
    }

    public WheelView getDayWheelView() {
        return dayWheelView;
    }

    private WheelView addWheel(Context context) {
        WheelView wheel = new WheelView(context);
        addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    private void applyFormatter() {
        yearWheelView.setItemFormatter(item -> dateFormatter.formatYear((Integer) item));
        monthWheelView.setItemFormatter(item -> dateFormatter.formatMonth((Integer) item));
        dayWheelView.setItemFormatter(item -> dateFormatter.formatDay((Integer) item));
    }

    private void applyIndicator() {
        // Below API 29, NumberPicker has no divider-height setter, so in this stub the indicator
        // settings change nothing there. The library applies them on every version.
        if (Build.VERSION.SDK_INT >= 29) {
            int height = !indicatorEnabled ? 0 : indicatorSize >= 0 ? Math.round(indicatorSize) : -1;
            if (height < 0) return;
            yearWheelView.setSelectionDividerHeight(height);
            monthWheelView.setSelectionDividerHeight(height);
            dayWheelView.setSelectionDividerHeight(height);
        }
    }

    /** Months of the selected year that lie in the range. */
    private void fillMonths(int wanted) {
        int year = getSelectedYear();
        int from = year == startValue.getYear() ? startValue.getMonth() : 1;
        int to = year == endValue.getYear() ? endValue.getMonth() : 12;
        List<Integer> months = numbers(from, to);
        monthWheelView.setData(months, positionOf(months, wanted));
    }

    /** Days of the selected month that lie in the range. */
    private void fillDays(int wanted) {
        int year = getSelectedYear();
        int month = getSelectedMonth();
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        int last = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int from = year == startValue.getYear() && month == startValue.getMonth() ? startValue.getDay() : 1;
        int to = year == endValue.getYear() && month == endValue.getMonth()
                ? Math.min(last, endValue.getDay()) : last;
        List<Integer> days = numbers(from, to);
        dayWheelView.setData(days, positionOf(days, wanted));
    }

    private static List<Integer> numbers(int from, int to) {
        List<Integer> list = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            list.add(i);
        }
        return list;
    }

    /** The position of wanted, or the nearest end when it lies outside the list. */
    private static int positionOf(List<Integer> list, int wanted) {
        if (list.isEmpty() || wanted <= list.get(0)) return 0;
        if (wanted >= list.get(list.size() - 1)) return list.size() - 1;
        return list.indexOf(wanted);
    }

    private static int valueOf(WheelView wheel) {
        Object item = wheel.getCurrentItem();
        return item == null ? 0 : (Integer) item;
    }
}
