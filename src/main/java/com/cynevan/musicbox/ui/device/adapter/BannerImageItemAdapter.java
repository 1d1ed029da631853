/*
 * Supplies the banner pager with one inflated image page for each URL in the list. A page is built
 * when the pager asks for a position and removed when it is destroyed. The page view itself is the
 * key object, so isViewFromObject compares by identity.
 */
package com.cynevan.musicbox.ui.device.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.cynevan.musicbox.R;

import java.util.List;

/**
 * Pager adapter for the device banner (LoopingViewPager): one page per image URL. Any URI Glide
 * understands works, including android.resource:// for the built-in placeholder.
 */
public class BannerImageItemAdapter extends PagerAdapter {

    private final Context context;
    /**
     * Held by reference, and its size is the page count. After the list changes, call
     * notifyDataSetChanged on this adapter.
     */
    private final List<String> imageUrls;

    public BannerImageItemAdapter(Context context, List<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Passing false keeps inflate from attaching the page, so the addView call below is its
        // only attach.
        View view = LayoutInflater.from(context).inflate(R.layout.banner_image_item, container, false);
        ImageView imageView = view.findViewById(R.id.banner_image_view);
        // 加载图片，失败时显示占位图
        Glide.with(context)
                .load(imageUrls.get(position))
                .placeholder(R.drawable.placeholder_image)
                .error(R.drawable.placeholder_image)
                .into(imageView);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Undoes the addView in instantiateItem; the object is the same page view returned there.
        container.removeView((View) object);
    }
}
