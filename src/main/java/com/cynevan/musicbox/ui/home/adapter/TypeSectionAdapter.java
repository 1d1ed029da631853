/*
 * Renders typed sections, each with a title, a localized "more" link and a nested list of news
 * cards. For every bound section, it builds a fresh HomeNewsAdapter over that section's news items
 * and passes down the shared NewsItemClickListener, so taps on nested cards all reach one
 * callback. Tapping the link sends the section's name and type code to the MoreClickListener.
 * HomeNewsAdapter reuses the card-click interface declared here.
 */
package com.cynevan.musicbox.ui.home.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.manager.LanguageManager;
import com.cynevan.musicbox.ui.home.model.TypeSection;

import java.util.List;

public class TypeSectionAdapter extends RecyclerView.Adapter<TypeSectionAdapter.TypeSectionViewHolder> {
    private final List<TypeSection> typeSections;
    /**
     * Passed unchanged to every nested HomeNewsAdapter. If it is null, card taps are disabled.
     */
    private final NewsItemClickListener newsItemClickListener;
    /**
     * This may be null, in which case the more link does nothing.
     */
    private final MoreClickListener moreClickListener;

    public TypeSectionAdapter(List<TypeSection> typeSections,
                             NewsItemClickListener newsItemClickListener,
                             MoreClickListener moreClickListener) {
        this.typeSections = typeSections;
        this.newsItemClickListener = newsItemClickListener;
        this.moreClickListener = moreClickListener;
    }

    public interface NewsItemClickListener {
        void onNewsItemClick(String url, String title);
    }

    public interface MoreClickListener {
        /**
         * Receives the section's display name first and then its type code.
         */
        void onMoreClick(String title, String typeCode);
    }

    @NonNull
    @Override
    public TypeSectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.home_type_section, parent, false);
        return new TypeSectionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull TypeSectionViewHolder holder, int position) {
        TypeSection section = typeSections.get(position);

        holder.sectionTitle.setText(section.getTypeName());
        // The label is chosen from the current language on every bind, so a language change
        // appears once sections are bound again.
        String moreStr = LanguageManager.isChineseLang() ? "更多>>>" : "More>>>";
        holder.moreTitle.setText(moreStr);
        holder.moreTitle.setOnClickListener(v -> {
            if (moreClickListener != null) {
                moreClickListener.onMoreClick(section.getTypeName(), section.getTypeCode());
            }
        });

        // A new adapter and layout manager are created on every bind, replacing whatever a
        // recycled holder showed for an earlier section.
        HomeNewsAdapter newsAdapter = new HomeNewsAdapter(section.getNewsItems(), newsItemClickListener);
        holder.sectionRecyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
        holder.sectionRecyclerView.setAdapter(newsAdapter);

        // 添加间距装饰器
        int spacing = holder.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.dp_10);
        // Recycled holders keep their decorations. Without this check, each rebind would add
        // another spacing decoration and the gaps would grow. The check also skips adding spacing
        // if any other decoration is already present.
        if (holder.sectionRecyclerView.getItemDecorationCount() == 0) { // 防止重复添加
            holder.sectionRecyclerView.addItemDecoration(new SpacingItemDecoration(spacing));
        }
    }

    @Override
    public int getItemCount() {
        return typeSections.size();
    }

    public static class TypeSectionViewHolder extends RecyclerView.ViewHolder {
        public final TextView sectionTitle;
        public final TextView moreTitle;
        public final RecyclerView sectionRecyclerView;

        public TypeSectionViewHolder(@NonNull View itemView) {
            super(itemView);
            sectionTitle = itemView.findViewById(R.id.section_title);
            moreTitle = itemView.findViewById(R.id.more_title);
            sectionRecyclerView = itemView.findViewById(R.id.section_recycler_view);
        }
    }
}
