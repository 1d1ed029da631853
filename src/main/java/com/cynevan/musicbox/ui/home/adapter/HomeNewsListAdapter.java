/*
 * Shows a flat list of news entries using the same item_news_item card layout as HomeNewsAdapter,
 * but with its own click interface. Binding fills the title, intro and author with fallback text
 * and loads the first image, or the icon drawable, through Glide. Taps go to the listener with the
 * entry's URL and a title that is never null.
 */
package com.cynevan.musicbox.ui.home.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.ui.home.model.HomeNewsListModel;

import java.util.List;

public class HomeNewsListAdapter extends RecyclerView.Adapter<HomeNewsListAdapter.NewsViewHolder> {
    // 定义点击接口
    public interface OnNewsListItemClickListener {
        void onNewsListItemClick(String url, String title);
    }

    private final List<HomeNewsListModel> newsList;
    private final OnNewsListItemClickListener listener;

    public HomeNewsListAdapter(List<HomeNewsListModel> newsList, OnNewsListItemClickListener listener) {
        this.newsList = newsList;
        this.listener = listener;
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
        HomeNewsListModel newsModel = newsList.get(position);
        holder.newsTitle.setText(newsModel.getTitle() != null ? newsModel.getTitle() : "无标题");
        // 使用 getIntro() 作为简介
        holder.newsContent.setText(newsModel.getIntro() != null ? newsModel.getIntro() : "暂无简介");
        String author = newsModel.getAuthor() != null ? newsModel.getAuthor() : "匿名作者";
        // The author text always gets the fixed prefix. A null author shows an anonymous-author
        // label instead.
        holder.newsNickname.setText("作者：" + author);

        // When the first image is null, Glide loads the icon drawable by resource id. The request
        // therefore always runs, and the icon also serves as the loading and failure image.
        Glide.with(holder.itemView.getContext())
                .load(newsModel.getFirstImage() != null ? newsModel.getFirstImage() : R.drawable.icon)
                .placeholder(R.drawable.icon)
                .error(R.drawable.icon)
                .into(holder.newsImage);

        // 绑定列表项点击事件
        holder.itemView.setOnClickListener(v -> {
            // With a null listener, taps do nothing.
            if (listener != null) {
                // 传递点击事件的 URL
                String url = newsModel.getUrl();
                String title = newsModel.getTitle();
                listener.onNewsListItemClick(url, title != null ? title : "无标题");
            }
        });
    }

    @Override
    public int getItemCount() {
        return newsList.size();
    }

    static class NewsViewHolder extends RecyclerView.ViewHolder {
        TextView newsTitle;
        TextView newsContent;
        TextView newsNickname;
        /**
         * Declared as ShapeableImageView, so news_image in the shared layout must be that type, or
         * the assignment in the constructor throws a ClassCastException.
         */
        ShapeableImageView newsImage;

        public NewsViewHolder(View itemView) {
            super(itemView);
            newsTitle = itemView.findViewById(R.id.news_title);
            newsContent = itemView.findViewById(R.id.news_content);
            newsNickname = itemView.findViewById(R.id.news_nickname);
            newsImage = itemView.findViewById(R.id.news_image);
        }
    }
}
