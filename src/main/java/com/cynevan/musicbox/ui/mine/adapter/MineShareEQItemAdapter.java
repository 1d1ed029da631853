/*
 * Flattens a list of groups into a single RecyclerView list in which each group adds one header
 * row followed by one row per shared EQ entry. getItemCount, getItemViewType, getGroupAtPosition
 * and getItemAtPosition each walk the groups from the start to map a flat position to a header or
 * an entry, so all of them must agree on the header-then-entries layout. Entry rows show title,
 * author, date, counts and like/collect state. They forward row clicks, long clicks and clicks on
 * five operation controls to the listeners given at construction, and each of those listeners may
 * be null.
 */
package com.cynevan.musicbox.ui.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.view.EQOperationItem;
import com.cynevan.musicbox.ui.device.model.ShareEQDataRes;
import com.cynevan.musicbox.ui.mine.model.MineShareEQGroup;

import java.util.List;

public class MineShareEQItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is stored as given, not copied, and every position lookup re-reads it, so any
     * change to it needs a matching RecyclerView notification.
     */
    private final List<MineShareEQGroup> eqGroups;
    private final Context context;

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private final OnEQItemClickListener clickListener;
    private final OnEQItemLongClickListener longClickListener;
    private final OnEQOperationItemClickListener operationClickListener;

    public MineShareEQItemAdapter(Context context, List<MineShareEQGroup> eqGroups, OnEQItemClickListener clickListener,
                                  OnEQItemLongClickListener longClickListener, OnEQOperationItemClickListener operationClickListener) {
        this.context = context;
        this.eqGroups = eqGroups;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.operationClickListener = operationClickListener;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Only the header type gets the header layout; every other view type is inflated as an
        // entry row.
        if (viewType == VIEW_TYPE_HEADER) {
            View headerView = inflater.inflate(R.layout.item_mine_share_eq_group_header, parent, false);
            return new HeaderViewHolder(headerView);
        } else {
            View itemView = inflater.inflate(R.layout.item_share_eq, parent, false);
            return new ItemViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            // getGroupAtPosition returns null away from header positions, but header holders are
            // bound only at positions that getItemViewType reported as headers.
            MineShareEQGroup group = getGroupAtPosition(position);
            ((HeaderViewHolder) holder).headerText.setText(group.getNameCn());
        } else if (holder instanceof ItemViewHolder) {
            ShareEQDataRes.Data data = getItemAtPosition(position);
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.title.setText(data.getTitle());
            itemViewHolder.description.setText(data.getDescription());
            // The localized prefix is joined directly to the nickname with no separator added.
            String nickNamePrefix = context.getString(R.string.author_name);
            itemViewHolder.author.setText(nickNamePrefix + data.getUserInfo().getNickName());
            // Keeps only the text before the first space, so a value of the form "A B" shows "A";
            // a value with no space is shown whole.
            String createTime = data.getCreateTime().split(" ")[0];
            itemViewHolder.time.setText(createTime);

            itemViewHolder.browseItem.setText(String.valueOf(data.getWatching()));
            itemViewHolder.likeItem.setText(String.valueOf(data.getLikes()));
            itemViewHolder.collectItem.setText(String.valueOf(data.getCollects()));
            itemViewHolder.commentItem.setText(String.valueOf(data.getCommentsNum()));
            itemViewHolder.reportItem.setText(context.getString(R.string.report_button_title));

            itemViewHolder.browseItem.setImageResource(R.drawable.icon_browse_normal);
            // A flag equal to 1 selects the highlighted icon, and any other value shows the normal
            // one.
            itemViewHolder.likeItem.setImageResource(data.getIsLike() == 1 ? R.drawable.icon_like_selected : R.drawable.icon_like_normal);
            itemViewHolder.collectItem.setImageResource(data.getIsCollect() == 1 ? R.drawable.icon_collect_selected : R.drawable.icon_collect_normal);
            itemViewHolder.commentItem.setImageResource(R.drawable.icon_comment_normal);
            itemViewHolder.reportItem.setImageResource(R.drawable.icon_report_normal);

            // Fixed string tags let a listener that receives only the EQOperationItem tell which
            // of the five controls was clicked.
            itemViewHolder.browseItem.setTag("browse");
            itemViewHolder.likeItem.setTag("like");
            itemViewHolder.collectItem.setTag("collect");
            itemViewHolder.commentItem.setTag("comment");
            itemViewHolder.reportItem.setTag("report");

            Glide.with(context).load(data.getImg()).placeholder(R.drawable.icon).into(itemViewHolder.image);

            // Listeners are set again on every bind, replacing those from a recycled holder's
            // earlier position, so each lambda captures the data for the row now shown.
            itemViewHolder.itemView.setOnClickListener(view -> {
                if (clickListener != null) {
                    clickListener.onItemClick(data);
                }
            });
            itemViewHolder.itemView.setOnLongClickListener(view -> {
                if (longClickListener != null) {
                    longClickListener.onItemLongClick(data);
                }
                // Returning true consumes the long press even when no listener is set, so no
                // ordinary click follows it.
                return true;
            });

            // Each operation control passes itself together with the row's data, so a single
            // listener handles all five.
            itemViewHolder.browseItem.setOnItemClickListener(view -> {
                if (operationClickListener != null) {
                    operationClickListener.onOperationItemClick(itemViewHolder.browseItem, data);
                }
            });
            itemViewHolder.likeItem.setOnItemClickListener(view -> {
                if (operationClickListener != null) {
                    operationClickListener.onOperationItemClick(itemViewHolder.likeItem, data);
                }
            });
            itemViewHolder.collectItem.setOnItemClickListener(view -> {
                if (operationClickListener != null) {
                    operationClickListener.onOperationItemClick(itemViewHolder.collectItem, data);
                }
            });
            itemViewHolder.commentItem.setOnItemClickListener(view -> {
                if (operationClickListener != null) {
                    operationClickListener.onOperationItemClick(itemViewHolder.commentItem, data);
                }
            });
            itemViewHolder.reportItem.setOnItemClickListener(view -> {
                if (operationClickListener != null) {
                    operationClickListener.onOperationItemClick(itemViewHolder.reportItem, data);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Each group counts one header plus its entries, so an empty group still shows a header;
        // groups with 2 and 0 entries give 3 + 1 = 4 rows.
        int itemCount = 0;
        for (MineShareEQGroup group : eqGroups) {
            itemCount += group.getShareEqInfoList().size() + 1;
        }
        return itemCount;
    }

    // Each group occupies one header row followed by its items.
    @Override
    public int getItemViewType(int position) {
        // With group sizes 2 and 1, position 0 is a header, 1 and 2 are entries, 3 is a header and
        // 4 is an entry. Tracing position 3: the first group moves currentPosition to 1, then
        // fails 3 < 1 + 2 and moves it to 3; the second group then matches 3 == 3 as a header.
        int currentPosition = 0;
        for (MineShareEQGroup group : eqGroups) {
            if (position == currentPosition) {
                return VIEW_TYPE_HEADER;
            }
            currentPosition++;
            if (position < currentPosition + group.getShareEqInfoList().size()) {
                return VIEW_TYPE_ITEM;
            }
            currentPosition += group.getShareEqInfoList().size();
        }
        // Positions past the last row fall through and are treated as entries.
        return VIEW_TYPE_ITEM;
    }

    /**
     * Jumps over whole group spans (header plus entries) and matches only the exact position of a
     * header, returning null for anything else.
     */
    private MineShareEQGroup getGroupAtPosition(int position) {
        int currentPosition = 0;
        for (MineShareEQGroup group : eqGroups) {
            if (position == currentPosition) {
                return group;
            }
            currentPosition += group.getShareEqInfoList().size() + 1;
        }
        return null;
    }

    /**
     * Expects an entry position. The index inside the group is the position minus the group's
     * first entry position. With sizes 2 and 1, position 4 passes the first group (currentPosition
     * ends at 3), then reaches 4 in the second group and returns its entry 0.
     */
    private ShareEQDataRes.Data getItemAtPosition(int position) {
        int currentPosition = 0;
        for (MineShareEQGroup group : eqGroups) {
            currentPosition++;
            if (position < currentPosition + group.getShareEqInfoList().size()) {
                return group.getShareEqInfoList().get(position - currentPosition);
            }
            currentPosition += group.getShareEqInfoList().size();
        }
        return null;
    }


    /**
     * Holds the views of one entry row, looked up once when the holder is created and reused on
     * every bind.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView description;
        TextView author;
        TextView time;
        EQOperationItem browseItem;
        EQOperationItem likeItem;
        EQOperationItem collectItem;
        EQOperationItem commentItem;
        EQOperationItem reportItem;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.share_eq_image);
            title = itemView.findViewById(R.id.share_eq_title);
            description = itemView.findViewById(R.id.share_eq_description);
            author = itemView.findViewById(R.id.share_eq_author);
            time = itemView.findViewById(R.id.share_eq_time);
            browseItem = itemView.findViewById(R.id.share_eq_browse_operation);
            likeItem = itemView.findViewById(R.id.share_eq_like_operation);
            collectItem = itemView.findViewById(R.id.share_eq_coll_operation);
            commentItem = itemView.findViewById(R.id.share_eq_comment_operation);
            reportItem = itemView.findViewById(R.id.share_eq_report_operation);
        }
    }

    /**
     * Holds the single text view used to show a group's name on its header row.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.mine_share_eq_device_name);
        }
    }

    public interface OnEQItemClickListener {
        void onItemClick(ShareEQDataRes.Data item);
    }

    public interface OnEQItemLongClickListener {
        void onItemLongClick(ShareEQDataRes.Data item);
    }

    /**
     * Receives the clicked operation control itself, whose tag set in onBindViewHolder names the
     * action, along with the row's data.
     */
    public interface OnEQOperationItemClickListener {
        void onOperationItemClick(EQOperationItem operationItem, ShareEQDataRes.Data item);
    }
}
