/*
 * Shows one category of news as a paged list, taking the title and category code from the
 * launching intent. loadMoreNews requests page currentPage from CloudAPI, and each response
 * appends rows to newsList, which the adapter shares by reference. Scrolling to the last row
 * advances the page, and pull-to-refresh resets to page 1. The isLoading flag keeps only one
 * request in flight, and a failed request rolls currentPage back through onError.
 */
package com.cynevan.musicbox.ui.home;

import android.content.Intent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.base.WPWebViewActivity;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.ui.home.adapter.HomeNewsListAdapter;
import com.cynevan.musicbox.ui.home.adapter.SpacingItemDecoration;
import com.cynevan.musicbox.ui.home.model.HomeNewsListModel;
import com.cynevan.musicbox.ui.home.model.HomeNewsListRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreNewsListActivity extends BaseActivity {

    private SwipeRefreshLayout swipeRefreshLayout;

    private List<HomeNewsListModel> newsList = new ArrayList<>();
    private HomeNewsListAdapter newsAdapter;
    //用于加载更多
    private boolean isLoading = false;
    /**
     * The 1-based page number sent as pageNum. It is advanced before a request and rolled back on
     * failure, so after a response it matches the last page requested.
     */
    private int currentPage = 1;
    private final int pageSize = 10;
    /**
     * Turned off when a page comes back shorter than pageSize, and turned on again only by
     * resetData.
     */
    private boolean hasMoreData = true;

    private String typeCode;

    @Override
    public int getLayoutID() {
        return R.layout.home_more_news_list;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {

        String title = getIntent().getStringExtra("title");
        typeCode = getIntent().getStringExtra("typeCode");
        titleBar.setTitle(title);
        titleBar.setRightIcon(null);

        titleBar.setOnTitleBarListener(new OnTitleBarListener() {

            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }
        });


        // 初始化 SwipeRefreshLayout
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        // 设置下拉刷新监听器
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // While a request is in flight the refresh is ignored. That request's callback still
            // calls setRefreshing(false), so the spinner does not stay up.
            if (!isLoading) {
                resetData();
                loadMoreNews();
            }
        });

        // 初始化消息列表
        RecyclerView newsRecyclerView = findViewById(R.id.news_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        newsRecyclerView.setLayoutManager(linearLayoutManager);
        // 添加间隔线
        newsRecyclerView.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.dp_10)));

        // The adapter holds this same newsList instance, so every change to it must be followed by
        // a notify call. Assigning a new list to the field would leave the adapter on the old one.
        newsAdapter = new HomeNewsListAdapter(newsList, this::openWebView);
        newsRecyclerView.setAdapter(newsAdapter);

        // 添加滚动监听器，实现加载更多
        newsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // 如果正在加载或没有更多数据，则不加载
                if (!hasMoreData || isLoading) {
                    return;
                }

                // 获取可见项
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

                    // 如果滚动到底部，加载更多
                    if (lastVisibleItemPosition == newsList.size() - 1) {
                        currentPage++;
                        loadMoreNews();
                    }
                }
            }
        });

        // 加载初始数据
        loadMoreNews();

    }

    // 重置数据，用于下拉刷新
    private void resetData() {
        // Rows are cleared and the adapter notified before the new request, so the list stays
        // empty while page 1 loads.
        currentPage = 1;
        hasMoreData = true;
        newsList.clear();
        newsAdapter.notifyDataSetChanged();
    }

    // 加载更多消息
    private void loadMoreNews() {
        if (isLoading) return;

        // Set before the request so the scroll and refresh listeners back off until a callback
        // clears it.
        isLoading = true;

        // 显示加载对话框(在第一页时)
        if (currentPage == 1) {
            if (!isFinishing() && !isDestroyed()) {
                WaitDialog.show("加载中...");
            }
        }

        // 创建请求参数
        Map<String, Object> params = new HashMap<>();
        params.put("pageNum", currentPage);
        params.put("pageSize", pageSize);
        params.put("subType", typeCode);

        // 调用API获取消息列表
        CloudAPI.getInstance().getHomeMoreNewsList(params, new OnCloudListener<HomeNewsListRes>() {
            @Override
            public void onCloudResponse(HomeNewsListRes response) {
                // The flag and the refresh spinner are both cleared before the payload is checked,
                // so a rejected response still lets the user retry.
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);

                // 关闭对话框
                if (!isFinishing() && !isDestroyed()) {
                    WaitDialog.dismiss();
                }

                if (response.code == 0 && response.data != null && response.data.rows != null) {
                    // 如果是第一页，清空之前的数据
                    if (currentPage == 1) {
                        newsList.clear();
                    }

                    newsList.addAll(response.data.rows);
                    newsAdapter.notifyDataSetChanged();

                    // 检查是否还有更多数据
                    if (response.data.rows.size() < pageSize) {
                        // Example: with pageSize 10, a page of 7 rows ends paging. A last page of
                        // exactly 10 rows needs one more request, returning fewer rows, before
                        // paging stops.
                        hasMoreData = false;
                        TipDialog.show("已加载所有数据", WaitDialog.TYPE.SUCCESS);
                    }
                } else {
                    onError(response.msg);
                }
            }

            public void onCloudError(String error) {
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);

                // 关闭对话框
                if (!isFinishing() && !isDestroyed()) {
                    WaitDialog.dismiss();
                }
                onError(error);
            }

            @Override
            public void onCloudError(int errorCode, String msg) {

            }
        });
    }

    // 处理加载错误
    private void onError(String errorMsg) {
        // 如果加载失败回退页码
        if (currentPage > 1) {
            // Page 1 is never rolled back. For later pages, the next scroll to the bottom asks for
            // the same page again.
            currentPage--;
        }

        TipDialog.show("加载失败: " + errorMsg, WaitDialog.TYPE.ERROR);
    }

    // 打开WebView显示消息详情
    private void openWebView(String url, String title) {
        Intent intent = new Intent(this, WPWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }


}
