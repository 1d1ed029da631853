/*
 * Lists the signed-in user's shared EQ presets as groups in a paged, pull-to-refresh RecyclerView
 * and handles taps on them. Pages are fetched from CloudEQAPI by loadEQItems. The first page loads
 * from onViewCreated, the scroll listener asks for the next page, and the refresh listener goes
 * back to page 1. The fields currentPage, isLoading, isLastPage and requestSerial are shared by
 * these paths, so only the newest request's reply is applied. Like and collect replies post an
 * UpdateEQItemEvent, which this fragment also receives on the main thread to change counts in
 * place and redraw a single row. EventBus registration lasts from onCreateView to onDestroyView.
 */
package com.cynevan.musicbox.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.ReportEQActivity;
import com.cynevan.musicbox.base.view.EQOperationItem;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.CloudEQAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.data.api.bean.UserRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.manager.device.cb.MBEQParam;
import com.cynevan.musicbox.ui.device.DeviceShareEQSettingActivity;
import com.cynevan.musicbox.ui.device.EQCommentListActivity;
import com.cynevan.musicbox.ui.device.model.ShareEQDataRes;
import com.cynevan.musicbox.ui.mine.adapter.MineShareEQItemAdapter;
import com.cynevan.musicbox.ui.mine.model.MineShareEQGroup;
import com.cynevan.musicbox.util.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MineDacShareEQFragment extends Fragment implements
        MineShareEQItemAdapter.OnEQItemClickListener,
        MineShareEQItemAdapter.OnEQItemLongClickListener,
        MineShareEQItemAdapter.OnEQOperationItemClickListener {

    private RecyclerView recyclerView;
    private MineShareEQItemAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    // 使用嵌套的EQ模型
    private List<MineShareEQGroup> eqGroups = new ArrayList<>();

    // 分页相关参数
    private int currentPage = 1;
    /**
     * Page size sent to the server; a reply with fewer groups than this marks the last page.
     */
    private final int PAGE_SIZE = 10;
    /**
     * Set while a request is outstanding; loadEQItems returns at once while it is set, and the
     * scroll listener will not page.
     */
    private boolean isLoading = false;
    /**
     * Set once a reply has fewer than PAGE_SIZE groups or no data; it stops scroll-triggered
     * loading until a refresh clears it.
     */
    private boolean isLastPage = false;
    /**
     * Incremented for each request; each callback compares its captured value with this field and
     * does nothing if a newer request has started. For example, a refresh (serial 3) issued while
     * page 2 (serial 2) was loading makes the page-2 reply a no-op.
     */
    private int requestSerial = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.mine_share_eq_fragment, container, false);
        recyclerView = layout.findViewById(R.id.recycler_view);
        swipeRefreshLayout = layout.findViewById(R.id.swipe_refresh_layout);

        // 注册EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            // Registration is guarded so a repeated call does not register the same subscriber
            // twice; onDestroyView undoes it.
            EventBus.getDefault().register(this);
        }
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRecyclerView();
        setupSwipeRefresh();
        // Loads page 1 (currentPage starts at 1) only after the adapter and listeners exist, so
        // the reply has an adapter to notify.
        loadEQItems();
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // 初始化适配器，传入当前fragment作为点击监听器
        adapter = new MineShareEQItemAdapter(getContext(), eqGroups, this, this, this);
        recyclerView.setAdapter(adapter);

        // 添加ItemDecoration
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(requireContext(), 1, 15, true));

        // 添加滚动监听实现分页加载
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // No paging while a request is running or after the last page; this also keeps a
                // burst of scroll events from raising currentPage more than once.
                if (layoutManager == null || isLoading || isLastPage) {
                    return;
                }

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                // 检查是否滚动到底部
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                        && firstVisibleItemPosition >= 0) {
                    // The bottom is reached when the visible range ends at the item count. For
                    // example, 4 visible rows from position 6 with 10 items gives 10 >= 10. The
                    // first visible position must be non-negative because it is -1 when nothing is
                    // laid out. The page is advanced before loading, and onCloudError steps it
                    // back.
                    currentPage++;
                    loadEQItems();
                }
            }
        });
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // 重置分页参数
            currentPage = 1;
            isLastPage = false;
            // Empties the list at once so old groups disappear, then clears isLoading so the new
            // request runs even if a page load was pending; requestSerial makes that older reply
            // ignored.
            eqGroups.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            isLoading = false;

            // 加载数据
            loadEQItems();
        });
    }

    private void loadEQItems() {
        if (isLoading) return;

        isLoading = true;
        // Captures this request's number for the stale-reply checks in both callbacks.
        final int serial = ++requestSerial;

        CloudEQAPI.getInstance().getMineShareEQListPage(false, currentPage, PAGE_SIZE, new OnCloudListener<ShareEQDataRes>() {
            @Override
            public void onCloudError(int code, String msg) {
                // Only the newest request may change the paging state.
                if (serial != requestSerial) return;
                isLoading = false;
                if (currentPage > 1) {
                    // Undoes the scroll listener's increment so the next scroll retries the same
                    // page; page 1 is never lowered.
                    currentPage--;
                }
                Log.e("MineDacShareEQFragment", "Failed to fetch shared EQ items: " + msg);

                // 停止刷新动画
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onCloudResponse(ShareEQDataRes response) {
                if (serial != requestSerial) return;
                isLoading = false;

                // 停止刷新动画
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                // With data, page 1 replaces the list and later pages append. A reply of 10 groups
                // keeps paging open, while 7 (fewer than PAGE_SIZE) sets isLastPage. A null
                // response or null data also ends paging.
                if (response != null && response.getData() != null) {
                    // 如果是第一页，清空现有数据
                    if (currentPage == 1) {
                        eqGroups.clear();
                    }

                    // 添加新数据
                    for (ShareEQDataRes.Data item : response.getData()) {
                        MineShareEQGroup eqGroup = new MineShareEQGroup(
                                item.getId(),
                                item.getNameCn(),
                                item.getNameEn(),
                                item.getPid(),
                                item.getVid(),
                                item.getShareEqInfoList()
                        );
                        // Each server record becomes one group carrying its own list of shared EQ
                        // items.
                        eqGroups.add(eqGroup);
                    }

                    // 通知适配器更新
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    // 判断是否为最后一页
                    isLastPage = response.getData().size() < PAGE_SIZE;
                } else {
                    isLastPage = true;
                }
            }
        });
    }

    @Override
    public void onItemClick(ShareEQDataRes.Data shareEQItem) {
        // A Context is needed to build the intent; without one the click is ignored.
        if (shareEQItem == null || getContext() == null) {
            return;
        }

        // 将EQ参数数组转换为JSON
        MBEQParam[] params = convertEQDataToParams(shareEQItem);
        // Band parameters go to the detail screen as a JSON array. convertEQDataToParams throws if
        // a list is null or the sizes differ, and that exception leaves this click handler.
        Gson gson = new Gson();
        String paramsJsonString = gson.toJson(params);

        // 获取作者信息
        String authorName = shareEQItem.getUserInfo() != null ? shareEQItem.getUserInfo().getNickName() : "";

        // 跳转至EQ详情页
        Intent intent = new Intent(getContext(), DeviceShareEQSettingActivity.class);
        // eq_id and eq_index both carry the item id, and the title is sent as the name, the
        // Chinese name and the English name alike.
        intent.putExtra("eq_id", shareEQItem.getId());
        intent.putExtra("eq_index", shareEQItem.getId());
        intent.putExtra("eq_name", shareEQItem.getTitle());
        intent.putExtra("eq_time", shareEQItem.getCreateTime());
        intent.putExtra("eq_author", authorName);
        intent.putExtra("eq_description", shareEQItem.getDescription());
        intent.putExtra("eq_name_cn", shareEQItem.getTitle());
        intent.putExtra("eq_name_en", shareEQItem.getTitle());
        intent.putExtra("eq_params", paramsJsonString);
        intent.putExtra("eq_offset", shareEQItem.getOffset());
        intent.putExtra("eq_likes", shareEQItem.getLikes());
        intent.putExtra("eq_collects", shareEQItem.getCollects());
        intent.putExtra("eq_commentsNum", shareEQItem.getCommentsNum());
        intent.putExtra("eq_watching", shareEQItem.getWatching());
        intent.putExtra("eq_isLikes", shareEQItem.getIsLike()); // 点赞状态
        intent.putExtra("eq_isCollects", shareEQItem.getIsCollect()); // 收藏状态
        intent.putExtra("band_count", shareEQItem.getChannelNum());
        // The author id falls back to 0 when the item has no user info, just as the name falls
        // back to empty.
        intent.putExtra("eq_author_id", shareEQItem.getUserInfo() != null ? shareEQItem.getUserInfo().getId() : 0);
        intent.putExtra("eq_source", 4); // 标记来源

        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (productInfo != null) {
            // SchemeNo is the stored product info's string parsed to int, or 13 when no product
            // info is stored.
            intent.putExtra("SchemeNo", Integer.parseInt(productInfo.getSchemeNo()));
        } else {
            intent.putExtra("SchemeNo", 13);
        }

        startActivity(intent);
    }

    @Override
    public void onItemLongClick(ShareEQDataRes.Data item) {
    }

    @Override
    public void onOperationItemClick(EQOperationItem item, ShareEQDataRes.Data eqItem) {
        // The operation item's tag, cast to String, selects the action; a tag matching none of the
        // four cases does nothing.
        switch ((String) item.getTag()) {
            case "like":
                // Sends the current like state. The tip shows the server message, marked as
                // success only when code is 0.
                CloudEQAPI.getInstance().addAndCancelShareEQLike(false ,eqItem.getId(), eqItem.getIsLike(), new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes result) {
                        TipDialog.show(result.msg, result.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        // Posted only when the response code is 0. It carries the
                        // state opposite to the one sent, and -1 for collect so the handler leaves
                        // that field unchanged.
                        int updatedLikeState = eqItem.getIsLike() == 1 ? 0 : 1;
                        if (result.code == 0) {
                            EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(eqItem.getId(), updatedLikeState, -1));
                        }
                    }

                    @Override
                    public void onCloudError(int code, String msg) {
                        TipDialog.show(msg, WaitDialog.TYPE.ERROR);
                    }
                });
                break;
            case "collect":
                // Mirrors the like branch for collect: it sends the current state and, on code 0,
                // posts the toggled collect state with -1 for like.
                CloudEQAPI.getInstance().addAndCancelShareEQCollect(false ,eqItem.getId(), eqItem.getIsCollect(), new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes result) {
                        TipDialog.show(result.msg, result.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        int updatedCollectState = eqItem.getIsCollect() == 1 ? 0 : 1;
                        if (result.code == 0) {
                            EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(eqItem.getId(), -1, updatedCollectState));
                        }
                    }

                    @Override
                    public void onCloudError(int code, String msg) {
                        TipDialog.show(msg, WaitDialog.TYPE.ERROR);
                    }
                });
                break;
            case "comment":
                if (getContext() != null) {
                    Intent intent = new Intent(getContext(), EQCommentListActivity.class);
                    intent.putExtra("eq_id", eqItem.getId());
                    intent.putExtra("isAdc", false);
                    startActivity(intent);
                }
                break;
            case "report":
                if (getContext() != null) {
                    UserRes userRes = UserManager.getInstance().getUser();
                    // Reporting opens only for items whose author id differs from the signed-in
                    // user's id; the user's own items get an error tip instead.
                    if (eqItem.getUserId() != userRes.getData().userId) {
                        Intent intent = new Intent(getContext(), ReportEQActivity.class);
                        intent.putExtra("eq_id", eqItem.getId());
                        intent.putExtra("eq_name", eqItem.getTitle());
                        startActivity(intent);
                    } else {
                        // 如果是自己发布的
                        TipDialog.show(getString(R.string.report_self_tips), WaitDialog.TYPE.ERROR);
                    }
                }
                break;
        }
    }

    /**
     * 将EQ数据实体转换为MBEQParam数组
     */
    private MBEQParam[] convertEQDataToParams(ShareEQDataRes.Data eqData) {
        // Frequencies, gains and Qs must all be present and of equal length; filter types are read
        // at the same indexes.
        if (eqData == null || eqData.getFreqs() == null || eqData.getGains() == null || eqData.getQs() == null) {
            throw new IllegalArgumentException("EQData or its parameters cannot be null");
        }

        List<Double> freqs = eqData.getFreqs();
        List<Double> gains = eqData.getGains();
        List<Double> qs = eqData.getQs();
        List<Integer> filterTypes = eqData.getFilterTypes();

        if (freqs.size() != gains.size() || gains.size() != qs.size()) {
            throw new IllegalArgumentException("Mismatch in EQ parameter list sizes");
        }

        MBEQParam[] paramArray = new MBEQParam[freqs.size()];

        for (int i = 0; i < freqs.size(); i++) {
            MBEQParam param = new MBEQParam();
            // Frequency is rounded to the nearest integer, so 99.6 becomes 100, while gain and Q
            // are narrowed to float.
            param.freq = (int) Math.round(freqs.get(i));
            param.gain = (float) gains.get(i).doubleValue();
            param.q = (float) qs.get(i).doubleValue();
            param.filter = filterTypes.get(i);
            paramArray[i] = param;
        }

        return paramArray;
    }

    /**
     * 根据EQ数据查找在适配器中的位置
     */
    private int findItemPosition(ShareEQDataRes.Data targetItem) {
        // Builds a flat row index by counting, for each earlier group, one title row plus all its
        // items, then this group's title and the item's index. With groups of 3 and 2 items, the
        // second item of group 2 is (3+1)+1+1 = 6. Returns -1 when no item has the id.
        int currentPosition = 0;

        for (int groupIndex = 0; groupIndex < eqGroups.size(); groupIndex++) {
            MineShareEQGroup group = eqGroups.get(groupIndex);
            List<ShareEQDataRes.Data> shareEqInfoList = group.getShareEqInfoList();

            for (int itemIndex = 0; itemIndex < shareEqInfoList.size(); itemIndex++) {
                if (shareEqInfoList.get(itemIndex).getId() == targetItem.getId()) {
                    // 计算标题 + 前面所有项的数量
                    for (int i = 0; i < groupIndex; i++) {
                        currentPosition += eqGroups.get(i).getShareEqInfoList().size() + 1; // +1 for title
                    }
                    currentPosition += 1; // 当前组的标题
                    currentPosition += itemIndex; // 当前组内的位置
                    return currentPosition;
                }
            }
        }

        return -1; // 未找到
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEQItemEvent(DeviceEvent.UpdateEQItemEvent event) {
        // A value of -1 in isLike or isCollect means that field is left untouched, as posted by
        // the like and collect branches.
        int itemId = event.getItemId();
        int isLike = event.getIsLike();
        int isCollect = event.getIsCollect();

        // 直接遍历嵌套模型查找目标EQ item并更新
        for (MineShareEQGroup group : eqGroups) {
            for (ShareEQDataRes.Data data : group.getShareEqInfoList()) {
                if (data.getId() == itemId) {
                    // 更新点赞信息
                    if (isLike != -1) {
                        data.setIsLike(isLike);
                        // Counts follow the new state: a like adds one, and an unlike subtracts
                        // one but never goes below zero, so 5 becomes 4 and 0 stays 0.
                        int likes = Math.max(0, data.getLikes() - 1);
                        if (isLike == 1) {
                            likes = data.getLikes() + 1;
                        }
                        data.setLikes(likes);
                    }

                    // 更新收藏信息
                    if (isCollect != -1) {
                        data.setIsCollect(isCollect);
                        int collects = Math.max(0, data.getCollects() - 1);
                        if (isCollect == 1) {
                            collects = data.getCollects() + 1;
                        }
                        data.setCollects(collects);
                    }
                    // The position is looked up in the flattened layout so only that row is
                    // redrawn.
                    int position = findItemPosition(data);
                    if (position != -1 && adapter != null) {
                        // 使用adapter的notifyItemChanged刷新指定位置的数据
                        adapter.notifyItemChanged(position);
                    }

                    // This break leaves only the inner loop, so later groups are still scanned and
                    // an item with the same id there would be updated too.
                    break;
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // 清理资源
        if (EventBus.getDefault().isRegistered(this)) {
            // Unregisters to match the registration in onCreateView, so events stop reaching a
            // fragment whose views are gone.
            EventBus.getDefault().unregister(this);
        }
    }
}
