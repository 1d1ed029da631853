package com.cynevan.musicbox.ui.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.cynevan.musicbox.ui.home.model.HomeBannerItemModel;

import java.util.List;

/**
 * Pager adapter for the home banner (LoopingViewPager). Each page is built and bound by
 * HomeBannerAdapter, so the page layout, image loading and click handling are the same as there.
 */
public class BannerImageAdapter extends PagerAdapter {

    private final List<HomeBannerItemModel> bannerList;
    private final HomeBannerAdapter itemAdapter;

    /**
     * The pages are inflated with the pager's own context, so context is not kept.
     */
    public BannerImageAdapter(Context context, List<HomeBannerItemModel> bannerList) {
        this.bannerList = bannerList;
        this.itemAdapter = new HomeBannerAdapter(bannerList);
    }

    @Override
    public int getCount() {
        return bannerList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        HomeBannerAdapter.BannerViewHolder holder = itemAdapter.onCreateViewHolder(container, 0);
        itemAdapter.onBindViewHolder(holder, position);
        container.addView(holder.itemView);
        return holder.itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
