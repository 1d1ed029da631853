/*
 * Shows a list of EQ presets in a RecyclerView, keeps one row highlighted and reports taps to a
 * single registered listener. The highlighted row is stored as an index. It is seeded from the
 * items' checked flags when the adapter is built or updateDatas runs, and it is moved by taps on
 * the check icon or the left area, which then redraw every row. Taps on the right area and long
 * presses only report the row and its item, and leave the highlight where it is. The items'
 * checked flags are read here but never written.
 */
package com.cynevan.musicbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.manager.device.LogUtil;

import java.util.List;

public class EQChooseAdapter extends RecyclerView.Adapter<EQChooseAdapter.ViewHolder> {

    private List<EQChooseItem> datas;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Index of the highlighted row; it defaults to 0, so the first row is highlighted when no item
     * is checked.
     */
    private int curSelectedPosition = 0;
    private OnEQChooseItemListener onEQChooseItemListener;

    public EQChooseAdapter(Context context, List<EQChooseItem> datas) {
        this.datas = datas;
        this.context = context;
        inflater = LayoutInflater.from(context);

        //当前选中的项初始化
        for (int i = 0; i < this.datas.size(); i++) {
            // The loop does not stop at the first match, so with several checked items the last
            // one wins; e.g. flags [true, false, true] give index 2.
            if (this.datas.get(i).checked) {
                curSelectedPosition = i;
            }
        }
    }

    /**
     * Replaces the backing list and re-seeds the highlight from the new checked flags, keeping the
     * old index when none is checked; no notify call is made, so rows redraw only when the caller
     * triggers one.
     */
    public void updateDatas(List<EQChooseItem> items) {
        this.datas = items;
        for (int i = 0; i < this.datas.size(); i++) {
            if (this.datas.get(i).checked) {
                curSelectedPosition = i;
            }
        }
    }

    public void setOnEQChooseItemListener(OnEQChooseItemListener onEQChooseItemListener) {
        this.onEQChooseItemListener = onEQChooseItemListener;
    }

    /**
     * Moves the highlight without redrawing; the change shows once rows are rebound.
     */
    public void setCurSelectedPosition(int curSelectedPosition) {
        this.curSelectedPosition = curSelectedPosition;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.eqitem_layout, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        holder.ivChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d("checked click #" + holder.getAdapterPosition());
                // getAdapterPosition returns NO_POSITION while the holder's position is unknown,
                // so a tap at that moment is dropped instead of indexing the list with -1.
                int clickedPos = holder.getAdapterPosition();
                if (clickedPos == RecyclerView.NO_POSITION) {
                    return;
                }
                curSelectedPosition = clickedPos;
                // Marks this icon at once; the notifyDataSetChanged below rebinds every row, so
                // the previously highlighted row loses its state.
                holder.ivChecked.setSelected(true);
                notifyEQItemSelected(curSelectedPosition, datas.get(curSelectedPosition));
                notifyDataSetChanged();
            }
        });

        holder.leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int clickedPos = holder.getAdapterPosition();
                if (clickedPos == RecyclerView.NO_POSITION) {
                    return;
                }
                // Same selection path as the check icon: update the index, inform the listener,
                // then redraw all rows.
                curSelectedPosition = clickedPos;

                holder.ivChecked.setSelected(true);
                notifyEQItemSelected(curSelectedPosition, datas.get(curSelectedPosition));
                notifyDataSetChanged();
            }
        });

        holder.rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int curPos = holder.getAdapterPosition();
                LogUtil.d("item click #" + curPos);
                if (curPos == RecyclerView.NO_POSITION) {
                    return;
                }
                // Reports the row only; curSelectedPosition stays unchanged.
                notifyEQItemClicked(curPos, datas.get(curPos));
            }
        });

        holder.viewRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int curPos = holder.getAdapterPosition();
                if (curPos == RecyclerView.NO_POSITION) {
                    // Returning true consumes the long press even when the position is unknown.
                    return true;
                }
                notifyEQItemLongClicked(curPos, datas.get(curPos));
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        EQChooseItem item = datas.get(position);
        // The highlight is decided by curSelectedPosition, and both branches below override this
        // checked-flag value.
        holder.ivChecked.setSelected(item.checked);
        holder.tvTitle.setText(item.name);
        // The highlighted row gets the selected text colour and icon_right_arrow, other rows the
        // normal colour and arrows_right_ic, which also resets state left on recycled holders.
        if (position == curSelectedPosition){
            holder.ivChecked.setSelected(true);
            holder.tvTitle.setTextColor(context.getResources().getColor(R.color.main_selected_color));
            holder.rightLayoutImageView.setImageResource(R.mipmap.icon_right_arrow);
        } else {
            holder.ivChecked.setSelected(false);
            holder.tvTitle.setTextColor(context.getResources().getColor(R.color.personal_text_color));
            holder.rightLayoutImageView.setImageResource(R.mipmap.arrows_right_ic);
        }
    }

    @Override
    public int getItemCount() {
        return datas != null ? datas.size() : 0;
    }

    private void notifyEQItemSelected(int position, EQChooseItem item) {
        if (onEQChooseItemListener != null) {
            onEQChooseItemListener.onEQChooseItemSelected(position, item);
        }
    }

    private void notifyEQItemClicked(int position, EQChooseItem item) {
        if (onEQChooseItemListener != null) {
            onEQChooseItemListener.onEQChooseItemClicked(position, item);
        }
    }

    private void notifyEQItemLongClicked(int position, EQChooseItem item) {
        if (onEQChooseItemListener != null) {
            onEQChooseItemListener.onEQChooseItemLongClicked(position, item);
        }
    }

    /**
     * Row model: name is the title shown, checked seeds the initial highlight, and tag travels
     * unchanged to listeners with the item.
     */
    public static class EQChooseItem {
        public String name;
        public boolean checked;
        public int tag;

        public EQChooseItem() {}

        public EQChooseItem(int tag, String name, boolean checked) {
            this.tag = tag;
            this.name = name;
            this.checked = checked;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivChecked;
        private TextView tvTitle;
        private View viewRoot, leftView;
        private View rightLayout; // 右侧区域
        private ImageView rightLayoutImageView;

        public ViewHolder(View itemView) {
            super(itemView);

            ivChecked = itemView.findViewById(R.id.iv_checked);
            tvTitle = itemView.findViewById(R.id.tv_title);
            viewRoot = itemView.findViewById(R.id.view_item);
            rightLayout = itemView.findViewById(R.id.right_layout); // 初始化右侧区域
            rightLayoutImageView = itemView.findViewById(R.id.right_layout_image_view);
            leftView = itemView.findViewById(R.id.view_left);
        }
    }

    /**
     * Callbacks receive the adapter position and the item at that position in the current list.
     */
    public interface OnEQChooseItemListener {
        void onEQChooseItemSelected(int position, EQChooseItem item);
        void onEQChooseItemClicked(int position, EQChooseItem item);

        void onEQChooseItemLongClicked(int position, EQChooseItem item);
    }
}
