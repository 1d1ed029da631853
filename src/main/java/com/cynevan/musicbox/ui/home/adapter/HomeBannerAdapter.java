/*
 * Feeds an endlessly scrolling image banner. The adapter reports Integer.MAX_VALUE items and maps
 * each position back onto the shared banner list with a modulo, so the same models repeat over and
 * over. Each bound page loads its image with Glide. When a page is tapped, the adapter searches
 * the hosting activity's fragments for the first NewsFragment and passes it the model's URL and
 * title.
 */
package com.cynevan.musicbox.ui.home.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.ui.home.NewsFragment;
import com.cynevan.musicbox.ui.home.model.HomeBannerItemModel;

import java.util.List;

public class HomeBannerAdapter extends RecyclerView.Adapter<HomeBannerAdapter.BannerViewHolder> {
    /**
     * Backing models for the banner. The list must hold at least one item, because binding divides
     * by its size.
     */
    private final List<HomeBannerItemModel> bannerList;
    
    public static class BannerViewHolder extends RecyclerView.ViewHolder {
        public final ImageView bannerImage;
        public BannerViewHolder(View view) {
            super(view);
            bannerImage = view.findViewById(R.id.banner_image);
        }
    }

    public HomeBannerAdapter(List<HomeBannerItemModel> bannerList) {
        this.bannerList = bannerList;
    }

    @NonNull
    @Override
    public BannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view is inflated with attachToRoot false, so the RecyclerView attaches it itself.
        // Its layout params are then replaced so that each page fills its parent in both
        // directions.
        View itemView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_banner_item, parent, false);
        // 直接设置match_parent
        itemView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        return new BannerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull BannerViewHolder holder, int position) {
        // 使用取模运算获取真实位置
        int realPosition = position % bannerList.size();
        final HomeBannerItemModel model = bannerList.get(realPosition);
        // Glide加载图片
        Glide.with(holder.itemView.getContext())
            .load(model.getImage())
            .format(DecodeFormat.PREFER_RGB_565)  // 使用RGB_565减少内存占用
            .placeholder(R.drawable.placeholder_image)
            .error(R.drawable.placeholder_image)
            .into(holder.bannerImage);

        // 添加点击事件
        holder.itemView.setOnClickListener(v -> {
            // 获取 Fragment 管理器
            FragmentActivity activity = (FragmentActivity) holder.itemView.getContext();
            if (activity != null) {
                // 查找当前活动的 NewsFragment
                List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
                for (Fragment fragment : fragments) {
                    if (fragment instanceof NewsFragment) {
                        // 调用 NewsFragment 的方法处理轮播图点击事件
                        ((NewsFragment) fragment).onBannerItemClick(model.getUrl(), model.getTitle());
                        break;
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // 返回一个很大的数字，用于实现无限轮播
        return Integer.MAX_VALUE;
    }

}
