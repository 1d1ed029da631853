/*
 * Binds one section's news models to cards, filling the title, summary and author text with
 * fallbacks and loading the first image through Glide. The click listener comes from the creating
 * TypeSectionAdapter, so every tapped card reports its URL and title through
 * TypeSectionAdapter.NewsItemClickListener.
 */
package com.cynevan.musicbox.ui.home.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.ui.home.model.HomeNewsModel;
import com.xuexiang.xutil.resource.ResUtils;

import java.util.List;

public class HomeNewsAdapter extends RecyclerView.Adapter<HomeNewsAdapter.NewsViewHolder> {
    /**
     * This may be null, in which case card taps are ignored.
     */
    private final TypeSectionAdapter.NewsItemClickListener newsItemClickListener;
    private final List<HomeNewsModel> newsList;

    public HomeNewsAdapter(List<HomeNewsModel> newsList, TypeSectionAdapter.NewsItemClickListener newsItemClickListener) {
        this.newsList = newsList;
        this.newsItemClickListener = newsItemClickListener;
    }

    @NonNull
    @Override
    public NewsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_news_item, parent, false);
        return new NewsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull NewsViewHolder holder, int position) {
        HomeNewsModel newsModel = newsList.get(position);

        // A null title or content shows fixed fallback text, so a recycled view never keeps the
        // previous item's text.
        holder.newsTitle.setText(newsModel.getTitle() != null ? newsModel.getTitle() : "无标题");
        holder.newsContent.setText(newsModel.getContent() != null ? newsModel.getContent() : "无内容简介");
        // The author line is the localized author_name string followed by the author. A null
        // author leaves only the prefix.
        String authorName = ResUtils.getString(R.string.author_name) + (newsModel.getAuthor() != null ? newsModel.getAuthor() : "");
        holder.newsNickname.setText(authorName);

        String imageUrl = newsModel.getFirstImage();
        // Both null and empty URLs skip Glide. The else branch still sets the placeholder, so a
        // recycled holder doesn't keep an earlier card's image.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Glide.with(holder.itemView.getContext())
                .load(imageUrl)
                .placeholder(R.drawable.placeholder_image)  // 明确的占位图
                .error(R.drawable.placeholder_image)        // 相同的错误图片
                .into(holder.newsImage);
        } else {
            // 直接加载本地资源图片，而不是使用Glide
            holder.newsImage.setImageResource(R.drawable.placeholder_image);
        }

        holder.itemView.setOnClickListener(v -> {
            // Handle item click
            if (newsItemClickListener != null) {
                // The title is passed as stored and may be null. No fallback is applied here,
                // unlike in HomeNewsListAdapter.
                newsItemClickListener.onNewsItemClick(newsModel.getUrl(), newsModel.getTitle());  // 传递url
            }
        });
    }

    @Override
    public int getItemCount() {
        return newsList.size();
    }

    /**
     * Looks up the four views of item_news_item once per inflated view, so binding avoids repeated
     * lookups.
     */
    public static class NewsViewHolder extends RecyclerView.ViewHolder {
        public final TextView newsTitle;
        public final TextView newsContent;
        public final TextView newsNickname;
        public final ImageView newsImage;

        public NewsViewHolder(View itemView) {
            super(itemView);
            newsTitle = itemView.findViewById(R.id.news_title);
            newsContent = itemView.findViewById(R.id.news_content);
            newsNickname = itemView.findViewById(R.id.news_nickname);
            newsImage = itemView.findViewById(R.id.news_image);
        }
    }
}
