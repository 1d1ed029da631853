/*
 * Shows a paged, searchable list of shared EQ presets fetched from the cloud, and lets the user
 * open, audition, comment on, like, collect or report each one. Every fetch goes through
 * loadEQItems. It is triggered by view creation, the search bar, pull-to-refresh, scrolling to the
 * bottom and a share-updated event, and all of these share the paging fields currentPage,
 * isLoading, isLastPage and loadToken. Each page is stored twice and kept in the same order: raw
 * server records in eqDataList, used to build EQ parameters, and display items in eqItems, which
 * the adapter renders. Like and collect results are posted as UpdateEQItemEvent, and
 * onUpdateEQItemEvent then patches both lists in place. The fragment registers with EventBus in
 * onCreateView and unregisters in onDestroyView.
 */
package com.cynevan.musicbox.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.ReportEQActivity;
import com.cynevan.musicbox.base.view.CustomEQSearchBar;
import com.cynevan.musicbox.base.view.EQOperationItem;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.CloudEQAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.data.api.bean.UserRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.manager.device.cb.MBEQParam;
import com.cynevan.musicbox.ui.device.adapter.DeviceShareEQItemAdapter;
import com.cynevan.musicbox.ui.device.model.ShareEQDataRes;
import com.cynevan.musicbox.ui.device.view.DeviceShareEQItem;
import com.cynevan.musicbox.util.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 在线EQ页面
 */
public class DeviceOnlineEQFragment extends Fragment {

    private static final String TAG = "DeviceOnlineEQFragment";

    /**
     * View references are bound in onCreateView. The async reply handlers in loadEQItems use the
     * refresh layout and the adapter.
     */
    private RecyclerView recyclerViewEQ;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CustomEQSearchBar customEQSearchBar; // 搜索栏控件

    /**
     * Display items for the adapter. They are handed to it at construction and here are only
     * cleared or appended, each time followed by an adapter notify call.
     */
    private List<DeviceShareEQItem> eqItems = new ArrayList<>();
    /**
     * Raw server records, appended in the same order as eqItems. findEQDataById searches them by
     * id when an item is opened, auditioned or updated.
     */
    private List<ShareEQDataRes.Data> eqDataList = new ArrayList<>();
    private DeviceShareEQItemAdapter adapter;

    /**
     * 1-based page number sent to the server. A bottom scroll increments it before loading, a
     * failed load of a later page decrements it, and search, refresh and the share-updated event
     * reset it to 1.
     */
    private int currentPage = 1;
    /**
     * Set when a request starts and cleared only by the reply of the latest request. While it is
     * true, bottom scrolls do nothing and later-page loads are rejected.
     */
    private boolean isLoading = false;
    /**
     * Each load increments this and captures the new value. A reply whose captured value no longer
     * matches is ignored completely, so an older page-1 or next-page result cannot overwrite a
     * newer one.
     */
    private int loadToken = 0; // 标识最新一次请求
    /**
     * Set from each successful reply. It stops scroll paging until search, refresh or the
     * share-updated event resets it.
     */
    private boolean isLastPage = false; // 标记是否已到达最后一页
    /**
     * A page shorter than this marks the end. For example, 7 records set isLastPage, while exactly
     * 10 keep paging, so the next scroll requests one more page.
     */
    private final int PAGE_SIZE = 10;
    /**
     * Sent with every page request. Search sets it, pull-to-refresh clears it, and the
     * share-updated reload keeps it.
     */
    private String eqName = ""; // 用于存储搜索关键字

    /**
     * Default used when no stored product info exists. onEQItemClicked compares it against a fixed
     * set of values and parses it as an integer, and audition receives it unchanged.
     */
    private String schemeNo = "13";
    /**
     * Default band count, replaced by the product's channel number when product info is stored. It
     * is forwarded to both detail screens and to audition.
     */
    int bandCount = 8;


    /**
     * Sets up the whole screen and starts the first page-1 load. The product info is read before
     * any click can use schemeNo or bandCount.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // EventBus rejects registering the same subscriber twice, so the check allows a recreated
        // view to run this again without failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }


        //获取schemeNo和bandCount
        ProductInfo info = CloudAPI.getInstance().getStoredProductInfo();
        // Without stored product info, the field defaults above stay in use.
        if (info != null) {
            schemeNo = info.getSchemeNo();
            bandCount = info.getChannelNum();
        }

        // 使用 device_online_eq_fragment 布局
        View view = inflater.inflate(R.layout.device_online_eq_fragment, container, false);

        recyclerViewEQ = view.findViewById(R.id.recycler_view_eq_online);
        swipeRefreshLayout = view.findViewById(R.id.swipe_eq_online_refresh_layout);
        customEQSearchBar = view.findViewById(R.id.custom_eq_search_bar); // 初始化控件

        // 确保 customEQSearchBar 不为空
        if (customEQSearchBar != null) {
            // 设置搜索框提示
            customEQSearchBar.setSearchHint(getString(R.string.device_eq_search_title));

            // 设置搜索监听器
            customEQSearchBar.setOnSearchClickListener(new CustomEQSearchBar.OnSearchClickListener() {
                // A search restarts paging from page 1. Because currentPage is 1, loadEQItems runs
                // even while another request is pending and supersedes it.
                @Override
                public void onSearchClick(String searchText) {
                    // 当用户点击搜索按钮时，设置 eqName 并重置分页
                    eqName = searchText;
                    currentPage = 1;
                    isLastPage = false;
                    loadEQItems(); // 加载搜索结果
                }
            });
        } else {
            // 日志记录,如果 customEQSearchBar 为空
            Log.e(TAG, "CustomEQSearchBar is null!");
        }

        // The adapter has to exist before any reply arrives, because the reply handler calls
        // adapter.notifyDataSetChanged.
        setupRecyclerView();
        setupSwipeRefresh();
        loadEQItems();

        return view;
    }

    /**
     * Builds a single-column list over eqItems and adds the bottom-scroll listener that drives
     * paging.
     */
    private void setupRecyclerView() {
        recyclerViewEQ.setLayoutManager(new LinearLayoutManager(getContext())); // 单列显示
        recyclerViewEQ.addItemDecoration(new GridSpacingItemDecoration(requireContext(), 1, 15, true));

        // Item clicks open the detail screen and operation clicks dispatch on the operation tag.
        // The audition callback is attached separately on the next line.
        adapter = new DeviceShareEQItemAdapter(getContext(), eqItems, this::onEQItemClicked, null, this::onEQOperationItemClicked);
        adapter.setOnEQItemAuditionListener(this::onEQItemAuditionClicked);
        recyclerViewEQ.setAdapter(adapter);

        // 添加滚动监听器
        recyclerViewEQ.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    // Bottom detection example: with 10 items loaded, 4 visible children and the
                    // first visible position at 6, 4 + 6 = 10 >= 10, so the next page loads.
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // isLoading is set synchronously inside loadEQItems, so the repeated scroll
                    // callbacks during a request cannot increment currentPage again.
                    if (!isLoading && !isLastPage) { // 检查是否已到最后一页
                        // 已滚动到最后一个项目
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                                && firstVisibleItemPosition >= 0) {
                            // 触底，加载下一页
                            currentPage++;
                            // currentPage is already advanced at this point. If the request fails,
                            // onCloudError rolls it back so the same page is requested on the next
                            // bottom scroll.
                            loadEQItems();
                        }
                    }
                }
            }
        });

    }

    /**
     * Pull-to-refresh drops the search and reloads page 1. The spinner stops only when the latest
     * request's reply or error arrives.
     */
    private void setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener(() -> {
            currentPage = 1; // 重置页码
            isLastPage = false; // 重置最后一页标记
            eqName = ""; // 重置搜索条件
            
            // 清空 SearchBar 中的输入和内容
            if (customEQSearchBar != null) {
                customEQSearchBar.clearSearchInput(); // 清空输入区域和内容
            } else {
                Log.e(TAG, "CustomEQSearchBar is null in setupSwipeRefresh!");
            }
            
            loadEQItems(); // 加载新的 EQ 项目
        });
    }

    // 单击操作项
    private void onEQOperationItemClicked(EQOperationItem item, DeviceShareEQItem deviceShareEQItem) {
        // Dispatches on the operation's tag. Tags other than the four handled here do nothing.
        String tag = (String) item.getTag();
        switch (tag) {
            // Opens the comment list for this EQ, passing its id and isAdc set to false.
            case "comment":
                // 单击评论
                Intent intent = new Intent(getContext(), EQCommentListActivity.class);
                intent.putExtra("eq_id", deviceShareEQItem.getId());
                intent.putExtra("isAdc", false);
                startActivity(intent);
                break;
            // Sends the item's current like state with its id. The server message is shown as a
            // tip whether the call succeeds or not.
            case "like":
                // 单击喜欢
                CloudEQAPI.getInstance().addAndCancelShareEQLike(false, deviceShareEQItem.getId(), deviceShareEQItem.getIsLike(), new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes response) {
                        TipDialog.show(response.msg, response.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        if (response.code != 0) {
                            return;
                        }
                        // 更新 EQ 项目
                        int newIsLike = deviceShareEQItem.getIsLike() == 1 ? 0 : 1; // 切换
                        // The list is not edited here. The event carries the toggled value, for
                        // example 1 becomes 0, and -1 for collect so that onUpdateEQItemEvent
                        // leaves collect untouched.
                        EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(deviceShareEQItem.getId(), newIsLike, -1));
                    }

                    @Override
                    public void onCloudError(int code, String message) {
                        // Transport errors only show the message, and the list is left unchanged.
                        TipDialog.show(message, WaitDialog.TYPE.ERROR);
                    }
                });
                break;
            // Mirrors the like branch for collecting.
            case "collect":
                // 单击收藏
                CloudEQAPI.getInstance().addAndCancelShareEQCollect(false, deviceShareEQItem.getId(), deviceShareEQItem.getIsCollect(), new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes response) {
                        TipDialog.show(response.msg, response.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        if (response.code != 0) {
                            return;
                        }
                        // 更新 EQ 项目
                        int newIsCollect  = deviceShareEQItem.getIsCollect() == 1 ? 0 : 1; // 切换
                        // -1 for like tells onUpdateEQItemEvent to change only the collect state.
                        EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(deviceShareEQItem.getId(), -1, newIsCollect));
                    }

                    @Override
                    public void onCloudError(int code, String message) {
                        TipDialog.show(message, WaitDialog.TYPE.ERROR);
                    }
                });
                break;
            case "report":
                // Reporting is blocked when the EQ's author id equals the logged-in user's id, and
                // a tip is shown instead.
                UserRes user = UserManager.getInstance().getUser();
                if(deviceShareEQItem.getUserId() == user.getData().userId) {
                    TipDialog.show(getString(R.string.report_self_tips), WaitDialog.TYPE.ERROR);
                    return;
                }
                // 单击举报
                Intent reportIntent = new Intent(requireContext(), ReportEQActivity.class);
                // The report screen receives the EQ id and the display title.
                reportIntent.putExtra("eq_id", deviceShareEQItem.getId());
                reportIntent.putExtra("eq_name", deviceShareEQItem.getTitle());
                startActivity(reportIntent);
                break;
        }
    }

    // 根据项目 ID 在列表中查找项目位置
    private int findItemPositionById(int itemId) {
        // Linear scan of eqItems that returns the first index with a matching id. Only
        // onUpdateEQItemEvent uses it, to find the row to patch and redraw.
        for (int i = 0; i < eqItems.size(); i++) {
            if (eqItems.get(i).getId() == itemId) {
                return i;
            }
        }
        // 如果未找到，返回 -1
        return -1;
    }



    /**
     * Requests currentPage with eqName. A reply to page 1 replaces both lists and any other page
     * appends to them, and the reply also sets isLastPage.
     */
    private void loadEQItems() {
        // A next-page call made while a request is pending is dropped, not queued. A page-1 call
        // replaces the pending request, whose reply is then ignored.
        if (isLoading && currentPage != 1) {
            return; // 防止重复加载
        }
        isLoading = true;
        // Pre-increment makes the captured token equal loadToken until the next call to this
        // method.
        final int token = ++loadToken;

        CloudEQAPI.getInstance().getOnlineEQList(currentPage, PAGE_SIZE, eqName, new OnCloudListener<ShareEQDataRes>() {
            @Override
            public void onCloudResponse(ShareEQDataRes data) {
                // A stale reply returns without clearing isLoading, because the newer request
                // still owns the flag.
                if (token != loadToken) {
                    return;
                }
                isLoading = false;
                // Stops the pull-to-refresh spinner after any page, not only after page 1.
                swipeRefreshLayout.setRefreshing(false);

                // A null response or null data list counts as the end of the list, and neither
                // list is cleared.
                if (data != null && data.getData() != null) {
                    // Reading currentPage at reply time is consistent, because every change to it
                    // is followed by a new request with a new token.
                    if (currentPage == 1) {
                        eqDataList.clear(); // 清空数据以刷新
                        eqItems.clear();
                    }
                    // Appending to both lists in the same order keeps eqDataList and eqItems
                    // aligned by position and id.
                    eqDataList.addAll(data.getData()); // 添加新数据

                    // 转换为 EQItem 并添加到适配器
                    for (ShareEQDataRes.Data eqData : data.getData()) {
                        // A record without user info gets an empty nickname and author id 0.
                        String nickName = "";
                        int author_id = 0;
                        if(eqData.getUserInfo() != null) {
                            nickName = eqData.getUserInfo().getNickName();
                            author_id = eqData.getUserInfo().getId();
                        }
                        // Arguments follow the DeviceShareEQItem constructor's order, so it is
                        // positional and a swapped pair of ints would compile silently.
                        eqItems.add(new DeviceShareEQItem(
                                eqData.getId(),
                                eqData.getTitle(),
                                eqData.getDescription(),
                                eqData.getImg(),
                                nickName,
                                eqData.getCreateTime(),
                                eqData.getWatching(),
                                eqData.getLikes(),
                                eqData.getCollects(),
                                eqData.getReports(),
                                eqData.getIsLike(),
                                eqData.getIsCollect(),
                                author_id,
                                eqData.getCommentsNum()
                        ));
                    }
                    // A full notify is used because page 1 clears both lists. isLastPage is then
                    // derived from this page's record count against PAGE_SIZE.
                    adapter.notifyDataSetChanged();

                    // 检查是否加载了最后一页
                    isLastPage = data.getData().size() < PAGE_SIZE;
                } else {
                    // 没有更多数据，标记为最后一页
                    isLastPage = true;
                }
            }

            // Stale errors are ignored in the same way as stale replies.
            @Override
            public void onCloudError(int code, String error) {
                if (token != loadToken) {
                    return;
                }
                isLoading = false;
                // Rolls back the optimistic increment. For example, a failed page 3 sets
                // currentPage to 2, so the next bottom scroll asks for page 3 again, while page 1
                // is never lowered.
                if (currentPage > 1) {
                    currentPage--;
                }
                // The failure is only logged and no message is shown to the user.
                Log.e(TAG, "Failed to fetch shared EQ items: " + error);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Looks up the raw record, serializes its converted parameters to JSON and opens one of two
     * detail screens chosen by schemeNo, then reports a view to the server.
     */
    private void onEQItemClicked(DeviceShareEQItem item) {
        // 根据 EQ 项目 ID 查找相应的 EQData
        ShareEQDataRes.Data eqData = findEQDataById(item.getId());
        // If the record is missing, no screen opens, but the tag reset and event at the end of
        // this method still run.
        if (eqData != null) {
            // 将 EQ 参数转换为 JSON 字符串以进行传递
            Gson gson = new Gson();
            String eqParamsJson;
            // Invalid parameter lists are logged and the method returns early, which skips the tag
            // reset and event below.
            try {
                eqParamsJson = gson.toJson(convertEQDataToParams(eqData));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Invalid EQ data: " + e.getMessage());
                return;
            }

            // The six values listed route to the KT detail screen and every other value goes to
            // the general one. Both receive the same set of extras.
            if(schemeNo.equals("17") ||schemeNo.equals("19") ||schemeNo.equals("999")  ||schemeNo.equals("22")
                    ||schemeNo.equals("23")
                    || schemeNo.equals("30")) {
                // 使用 Intent 打开 DeviceShareKTEQSettingActivity
                Intent intent = new Intent(getContext(), DeviceShareKTEQSettingActivity.class);
                intent.putExtra("eq_id", eqData.getId()); // EQ ID
                // eq_index carries the item id, which is the same value as eq_id.
                intent.putExtra("eq_index", item.getId()); // EQ 索引（对于服务 EQ，使用 ID）
                intent.putExtra("eq_name", eqData.getTitle()); // 如果可用，传递 EQ 名称
                intent.putExtra("eq_time", eqData.getCreateTime()); // 传递创建时间
                intent.putExtra("eq_author",  eqData.getUserInfo() == null ? "" : eqData.getUserInfo().getNickName()); //传递作者
                intent.putExtra("eq_description", eqData.getDescription()); //传递每个EQ的介绍
                intent.putExtra("eq_name_cn", eqData.getTitle());// 如果可用，传递 EQ 中文名称
                intent.putExtra("eq_name_en", eqData.getTitle()); // 如果可用，传递 EQ 英文名称
                intent.putExtra("eq_params", eqParamsJson); // 将 EQ 参数作为 JSON 字符串传递
                intent.putExtra("eq_offset", eqData.getOffset()); // 传递偏移量
                intent.putExtra("eq_likes", eqData.getLikes()); // 如果可用，传递喜欢数
                intent.putExtra("eq_collects", eqData.getCollects()); // 如果可用，传递收藏数
                intent.putExtra("eq_isLikes", eqData.getIsLike()); // 如果可用，传递是否喜欢
                intent.putExtra("eq_isCollects", eqData.getIsCollect()); // 如果可用，传递是否收藏
                intent.putExtra("eq_watching", eqData.getWatching());  // 如果可用，传递浏览数

                intent.putExtra("eq_commentsNum", eqData.getCommentsNum());// 传递评论数

                intent.putExtra("eq_source", 3); // EQ来源
                intent.putExtra("band_count", bandCount);
                intent.putExtra("eq_author_id", eqData.getUserInfo() == null ? 0 : eqData.getUserInfo().getId());

                // 传递 SchemeNo 作为整数
                intent.putExtra("SchemeNo", Integer.parseInt(schemeNo));
                startActivity(intent);
            } else {
                // 使用 Intent 打开 DeviceShareEQSettingActivity
                Intent intent = new Intent(getContext(), DeviceShareEQSettingActivity.class);
                intent.putExtra("eq_id", eqData.getId()); // EQ ID
                intent.putExtra("eq_index", item.getId()); // EQ 索引（对于服务 EQ，使用 ID）
                intent.putExtra("eq_name", eqData.getTitle()); // 如果可用，传递 EQ 名称
                intent.putExtra("eq_time", eqData.getCreateTime()); // 传递创建时间
                intent.putExtra("eq_author",  eqData.getUserInfo() == null ? "" : eqData.getUserInfo().getNickName()); //传递作者
                intent.putExtra("eq_description", eqData.getDescription()); //传递每个EQ的介绍
                intent.putExtra("eq_name_cn", eqData.getTitle());// 如果可用，传递 EQ 中文名称
                intent.putExtra("eq_name_en", eqData.getTitle()); // 如果可用，传递 EQ 英文名称
                intent.putExtra("eq_params", eqParamsJson); // 将 EQ 参数作为 JSON 字符串传递
                intent.putExtra("eq_offset", eqData.getOffset()); // 传递偏移量
                intent.putExtra("eq_likes", eqData.getLikes()); // 如果可用，传递喜欢数
                intent.putExtra("eq_collects", eqData.getCollects()); // 如果可用，传递收藏数
                intent.putExtra("eq_isLikes", eqData.getIsLike()); // 如果可用，传递是否喜欢
                intent.putExtra("eq_isCollects", eqData.getIsCollect()); // 如果可用，传递是否收藏
                intent.putExtra("eq_watching", eqData.getWatching());  // 如果可用，传递浏览数

                intent.putExtra("eq_commentsNum", eqData.getCommentsNum());// 传递评论数

                intent.putExtra("eq_source", 3); // EQ来源
                intent.putExtra("band_count", bandCount);
                intent.putExtra("eq_author_id", eqData.getUserInfo() == null ? 0 : eqData.getUserInfo().getId());

                // 传递 SchemeNo 作为整数
                intent.putExtra("SchemeNo", Integer.parseInt(schemeNo));
                startActivity(intent);
            }

            // 在进入详情页的时候，增加浏览数 watching +1
            CloudEQAPI.getInstance().addEQWatchingWithTag(false, eqData.getId(), new OnCloudListener<BaseRes>() {
                @Override
                public void onCloudResponse(BaseRes response) {
                }

                @Override
                public void onCloudError(int code, String message) {
                }
            });
        }

        // Runs on every click that gets past parameter conversion, including when the record was
        // not found.
        AppManager.getInstance().setCurrentEQTag(0);
        AppManager.getInstance().setAuditionEQTag(0);
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
    }

    // 试听EQ
    private void onEQItemAuditionClicked(DeviceShareEQItem item) {
        // Audition works from the raw record. An unknown id returns early, before the tag reset at
        // the end.
        ShareEQDataRes.Data eqData = findEQDataById(item.getId());
        if (eqData == null) {
            return;
        }

        // 将 EQ 数据转换为设备兼容格式
        MBEQParam[] eqList;
        try {
            // Conversion errors are logged and stop the audition, so nothing is sent to the
            // helper.
            eqList = convertEQDataToParams(eqData);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid EQ data: " + e.getMessage());
            return;
        }

        // 启动试听
        EQAuditionHelper.audition(
                schemeNo,
                bandCount,
                item.getId(),
                eqList,
                eqData.getOffset() // 指定偏移量
        );

        // Same reset and event as after opening the detail screen.
        AppManager.getInstance().setCurrentEQTag(0);
        AppManager.getInstance().setAuditionEQTag(0);
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
    }

    // 辅助函数：根据 ID 查找 EQData
    private ShareEQDataRes.Data findEQDataById(int itemId) {
        // Linear search that returns the first record with a matching id, or null when the id is
        // absent.
        for (ShareEQDataRes.Data eqData : eqDataList) {
            if (eqData.getId() == itemId) {
                return eqData;
            }
        }
        return null;
    }

    // 辅助函数：将 ShareEQDataRes.Data 转换为 MBEQParam 数组
    private MBEQParam[] convertEQDataToParams(ShareEQDataRes.Data eqData) {

        // Null records or parameter lists throw IllegalArgumentException, which both callers catch
        // and log.
        if (eqData == null ||
                eqData.getFreqs() == null ||
                eqData.getGains() == null ||
                eqData.getQs() == null) {
            throw new IllegalArgumentException("EQData or its parameters cannot be null");
        }

        // 从数据项中获取频率、增益、Q值和滤波器类型列表
        List<Double> freqs = eqData.getFreqs();
        List<Double> gains = eqData.getGains();
        List<Double> qs = eqData.getQs();
        List<Integer> eqFilterTypes = eqData.getFilterTypes();

        // Frequencies, gains and Qs must have equal lengths, while filter types may be longer and
        // the extras are ignored. For example, 8 of each with 10 types gives 8 params, but 7 types
        // throws.
        if (freqs.size() != gains.size() || gains.size() != qs.size()) {
            throw new IllegalArgumentException("Mismatch in EQ parameter list sizes");
        }
        if (eqFilterTypes == null || eqFilterTypes.size() < freqs.size()) {
            throw new IllegalArgumentException("Missing EQ filter types");
        }

        MBEQParam[] mbEQParams = new MBEQParam[freqs.size()];
        for (int i = 0; i < freqs.size(); i++) {
            MBEQParam mbEQParam = new MBEQParam();
            // Frequencies are rounded to the nearest integer, so 31.5 becomes 32 and 999.4 becomes
            // 999.
            mbEQParam.freq = (int) Math.round(freqs.get(i));
            // Gains and Qs are narrowed from double to float.
            mbEQParam.gain = gains.get(i).floatValue();
            mbEQParam.q = qs.get(i).floatValue();

            mbEQParam.filter = eqFilterTypes.get(i).intValue(); //直接从 eqData.getFilterTypes() 获取
            mbEQParams[i] = mbEQParam;
        }

        return mbEQParams;
    }

    /**
     * Delivered on the main thread. Because currentPage is reset to 1, this reload supersedes any
     * pending request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceEvent(DeviceEvent event) {
        // Only event 402 triggers a reload. It starts again from page 1 and keeps the search text.
        switch (event.what) {
            case DeviceEvent.EVENT_SHARE_EQ_UPDATED:
                currentPage = 1;
                isLastPage = false;
                loadEQItems();
                break;
        }
    }


    /**
     * Delivered on the main thread. It applies a like or collect result to both the display item
     * and the raw record, then redraws that row, and does nothing if the id is not in the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEQItemEvent(DeviceEvent.UpdateEQItemEvent event) {
        // 从事件获取更新信息
        int itemId = event.getItemId();
        int newIsLike = event.getIsLike();
        int newIsCollect = event.getIsCollect();

        // 在适配器的数据集中找到对应的项目
        int position = findItemPositionById(itemId);
        if (position != -1) {
            DeviceShareEQItem item = eqItems.get(position);
            // 更新项目的 isLike 和 isCollect 属性
            //更新feeds流数量，如果 -1则不需要更新

            ShareEQDataRes.Data eqData = findEQDataById(itemId);
            if (newIsLike != -1) {
                //更新数量
                item.setIsLike(newIsLike);
                // Example: with 5 likes, liking gives 6 and unliking gives 4, while unliking at 0
                // stays at 0. On unlike, the raw record receives this same value computed from the
                // display item.
                int like = Math.max(0, item.getLikes() - 1);
                item.setLikes(newIsLike == 1 ? item.getLikes() + 1 : like);

                //更新Data
                if(eqData != null) {
                    eqData.setIsLike(newIsLike);
                    eqData.setLikes(newIsLike == 1 ? eqData.getLikes() + 1 : like);
                }
            }

            if (newIsCollect != -1) {
                //更新数量
                item.setIsCollect(newIsCollect);
                // Same counting as likes. For example, 3 collects become 4 on collect and 2 on
                // uncollect, and 0 stays 0.
                int collects = Math.max(0, item.getCollects() - 1);
                item.setCollects(newIsCollect == 1 ? item.getCollects() + 1 : collects);

                //更新Data
                if(eqData != null) {
                    eqData.setIsCollect(newIsCollect);
                    eqData.setCollects(newIsCollect == 1 ? eqData.getCollects() + 1 : collects);
                }
            }

            // 通知适配器该项目已更改
            adapter.notifyItemChanged(position);
        }
    }



    /**
     * Pairs with the registration in onCreateView, so events stop reaching handlers whose views
     * and adapter belong to the destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

}
