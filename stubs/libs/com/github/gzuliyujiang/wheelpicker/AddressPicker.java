// Stand-in for the WheelPicker library (com.github.gzuliyujiang.wheelpicker): a province / city (/ county) picker over a small built-in list of Chinese provinces.
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;

import com.github.gzuliyujiang.wheelpicker.contract.OnAddressPickedListener;
import com.github.gzuliyujiang.wheelpicker.entity.CityEntity;
import com.github.gzuliyujiang.wheelpicker.entity.CountyEntity;
import com.github.gzuliyujiang.wheelpicker.entity.ProvinceEntity;
import com.github.gzuliyujiang.wheelpicker.widget.LinkageWheelLayout;
import com.github.gzuliyujiang.wheelpicker.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

public class AddressPicker extends BasePicker {

    /** Mode 1 shows province and city only; any other mode adds the county wheel. */
    public static final int PROVINCE_CITY = 1;

    private final LinkageWheelLayout wheelLayout;
    private final List<ProvinceEntity> provinces = provinces();
    private OnAddressPickedListener onAddressPickedListener;

    public AddressPicker(Activity activity) {
        super(activity);
        wheelLayout = new LinkageWheelLayout(activity);
        setBodyView(wheelLayout);
        wheelLayout.setData(provinces, 0, 0, 0);
    }

    public void setAddressMode(int addressMode) {
        wheelLayout.setThirdVisible(addressMode != PROVINCE_CITY);
    }

    /** Selects the named province, city and county; a name not found selects the first. */
    public void setDefaultValue(String province, String city, String county) {
        int first = Math.max(0, indexOf(provinces, province));
        List<CityEntity> cities = provinces.isEmpty() ? new ArrayList<>() : provinces.get(first).getCityList();
        int second = Math.max(0, indexOf(cities, city));
        List<CountyEntity> counties = cities.isEmpty() ? new ArrayList<>() : cities.get(second).getCountyList();
        int third = Math.max(0, indexOf(counties, county));
        wheelLayout.setData(provinces, first, second, third);
    }

    public void setOnAddressPickedListener(OnAddressPickedListener listener) {
        this.onAddressPickedListener = listener;
    }

    public LinkageWheelLayout getWheelLayout() {
        return wheelLayout;
    }

    public WheelView getFirstWheelView() {
        return wheelLayout.getFirstWheelView();
    }

    public WheelView getSecondWheelView() {
        return wheelLayout.getSecondWheelView();
    }

    public WheelView getThirdWheelView() {
        return wheelLayout.getThirdWheelView();
    }

    @Override
    protected void onOk() {
        if (onAddressPickedListener != null) {
            onAddressPickedListener.onAddressPicked((ProvinceEntity) getFirstWheelView().getCurrentItem(),
                    (CityEntity) getSecondWheelView().getCurrentItem(),
                    (CountyEntity) getThirdWheelView().getCurrentItem());
        }
    }

    private static int indexOf(List<?> items, String name) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).toString().equals(name)) return i;
        }
        return -1;
    }

    /**
     * Fixed data in this stub: seven provinces, with every city given an empty county list, so the
     * county wheel stays empty and any county name passed to setDefaultValue resolves to index 0.
     * The library's AddressPicker instead loads its full address data from a bundled asset.
     */
    private static List<ProvinceEntity> provinces() {
        List<ProvinceEntity> list = new ArrayList<>();
        list.add(province("北京市", "北京市"));
        list.add(province("上海市", "上海市"));
        list.add(province("广东省", "广州市", "深圳市", "珠海市", "佛山市", "东莞市"));
        list.add(province("浙江省", "杭州市", "宁波市", "温州市"));
        list.add(province("江苏省", "南京市", "苏州市", "无锡市"));
        list.add(province("湖北省", "武汉市", "宜昌市"));
        list.add(province("四川省", "成都市", "绵阳市"));
        return list;
    }

    private static ProvinceEntity province(String name, String... cityNames) {
        List<CityEntity> cities = new ArrayList<>();
        for (String cityName : cityNames) {
            cities.add(new CityEntity(cityName, new ArrayList<>()));
        }
        return new ProvinceEntity(name, cities);
    }
}
