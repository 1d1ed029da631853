// Stand-in for the WheelPicker library (com.github.gzuliyujiang.wheelpicker.widget): three linked wheels, province, city and county.
package com.github.gzuliyujiang.wheelpicker.widget;

import android.content.Context;
import android.widget.LinearLayout;

import com.github.gzuliyujiang.wheelpicker.contract.OnLinkageSelectedListener;
import com.github.gzuliyujiang.wheelpicker.entity.CityEntity;
import com.github.gzuliyujiang.wheelpicker.entity.ProvinceEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Three equal-width wheels, where each upper wheel refills the ones below from its current item: a
 * province scroll resets city and county to position 0, a city scroll resets counties, and every
 * scroll reports all three current items. setData keeps the positions it is given instead of 0.
 */
public class LinkageWheelLayout extends LinearLayout {

    private final WheelView firstWheelView;
    private final WheelView secondWheelView;
    private final WheelView thirdWheelView;
    private OnLinkageSelectedListener listener;

    public LinkageWheelLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        firstWheelView = addWheel(context);
        secondWheelView = addWheel(context);
        thirdWheelView = addWheel(context);
        firstWheelView.setOnItemSelectedListener((wheel, position) -> {
            fillCities(0);
            fillCounties(0);
            notifyLinkage();
        });
        secondWheelView.setOnItemSelectedListener((wheel, position) -> {
            fillCounties(0);
            notifyLinkage();
        });
        thirdWheelView.setOnItemSelectedListener((wheel, position) -> notifyLinkage());
    }

    /** Shows the provinces and selects the given province, city and county positions. */
    public void setData(List<ProvinceEntity> provinces, int first, int second, int third) {
        firstWheelView.setData(provinces, first);
        fillCities(second);
        fillCounties(third);
    }

    public void setThirdVisible(boolean visible) {
        thirdWheelView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnLinkageSelectedListener(OnLinkageSelectedListener listener) {
        this.listener = listener;
    }

    public WheelView getFirstWheelView() {
        return firstWheelView;
    }

    public WheelView getSecondWheelView() {
        return secondWheelView;
    }

    public WheelView getThirdWheelView() {
        return thirdWheelView;
    }

    private WheelView addWheel(Context context) {
        WheelView wheel = new WheelView(context);
        addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    private void fillCities(int position) {
        ProvinceEntity province = (ProvinceEntity) firstWheelView.getCurrentItem();
        secondWheelView.setData(province == null ? new ArrayList<>() : province.getCityList(), position);
    }

    private void fillCounties(int position) {
        CityEntity city = (CityEntity) secondWheelView.getCurrentItem();
        thirdWheelView.setData(city == null ? new ArrayList<>() : city.getCountyList(), position);
    }

    private void notifyLinkage() {
        if (listener != null) {
            listener.onLinkageSelected(firstWheelView.getCurrentItem(), secondWheelView.getCurrentItem(),
                    thirdWheelView.getCurrentItem());
        }
    }
}
