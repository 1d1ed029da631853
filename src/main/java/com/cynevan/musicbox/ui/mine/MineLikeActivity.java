/*
 * Shows the user's likes as a paged list loaded through CloudEQAPI. itemList is the same list the
 * adapter reads, so each page's items are appended to it and the adapter is then notified.
 * Pull-to-refresh goes back to page 0 and clears the list, and scrolling to the last row asks for
 * the next page. The swipe spinner also serves as the loading flag: loadData turns it on, each
 * callback turns it off one second later, and the scroll listener will not request a page while it
 * is showing.
 */
package com.cynevan.musicbox.ui.mine;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.data.api.CloudEQAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.ui.mine.model.MineLikeListRes;
import com.cynevan.musicbox.util.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class MineLikeActivity extends BaseActivity{
    
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * This is the same list instance the adapter holds, so it is changed in place and never
     * replaced.
     */
    private List<MineLikeListRes.DataBean.Item> itemList = new ArrayList<>();
    private MineLikeAdapter adapter;
    /**
     * Zero-based page index sent to getLikeList. The scroll listener raises it and the error
     * callback lowers it again.
     */
    private int page = 0;


    @Override
    public int getLayoutID() {
        return R.layout.mine_like_activity;
    }

    @Override
    public void initView() {
        titleBar = findViewById(R.id.titlebar);
        titleBar.setRightIcon(null);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }
        });
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        recyclerView = findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MineLikeAdapter(itemList);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(this, 1, 15, true));
        
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting the page and clearing the list before loadData means page 0 is
                // appended to an empty list.
                page = 0;
                itemList.clear();
                adapter.notifyDataSetChanged();
                loadData();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    // skip while a page is still loading
                    if (lastVisibleItemPosition == itemList.size() - 1 && !swipeRefreshLayout.isRefreshing()) {
                        page++;
                        loadData();
                    }
                }
            }
        });
    }
    
    @Override
    public void initData() {
        loadData();
    }
    
    private void loadData() {
        // Turned on before the request so the scroll listener sees that a load is in progress.
        swipeRefreshLayout.setRefreshing(true);
        CloudEQAPI.getInstance().getLikeList(page, new OnCloudListener<MineLikeListRes>() {
            @Override
            public void onCloudResponse(MineLikeListRes result) {
                // A null result, null data or a null item list adds nothing, but the spinner is
                // still cleared below.
                if (result != null && result.getData() != null) {
                    List<MineLikeListRes.DataBean.Item> items = result.getCurrentLocaleItems();
                    if (items != null) {
                        itemList.addAll(items);
                        adapter.notifyDataSetChanged();
                    }
                }
                
                // The spinner stays on for one more second after the response, which also stops
                // the scroll listener from asking for another page during that time.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 1000);
            }
            
            @Override
            public void onCloudError(int errorCode, String errorMsg) {
                // On error the list is kept as it is, the page number is rolled back so the same
                // page is requested again, and the spinner is cleared after the same delay.
                if (page > 0) {
                    page--;
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 1000);
            }
        });
    }


    /**
     * Static, so it holds no reference to the activity. It reads the list it was given, so it sees
     * appended items once notifyDataSetChanged is called.
     */
    private static class MineLikeAdapter extends RecyclerView.Adapter<MineLikeAdapter.ViewHolder> {

        private List<MineLikeListRes.DataBean.Item> itemList;

        public MineLikeAdapter(List<MineLikeListRes.DataBean.Item> itemList) {
            this.itemList = itemList;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mine_like, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Each row shows the item's message and its time text.
            MineLikeListRes.DataBean.Item item = itemList.get(position);
            holder.contentTextView.setText(item.getMsg());
            holder.timeTextView.setText(item.getTimeStr());
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            TextView contentTextView;
            TextView timeTextView;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                contentTextView = itemView.findViewById(R.id.mine_like_content);
                timeTextView = itemView.findViewById(R.id.mine_like_time);
            }
        }
    }
}
