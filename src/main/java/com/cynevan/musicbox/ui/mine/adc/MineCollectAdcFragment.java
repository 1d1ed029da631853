/*
 * Shows the signed-in user's collected shared EQ presets as a list of groups, loading pages of ten
 * from CloudEQAPI on first view, on pull-to-refresh and when the list is scrolled to its end. The
 * page number, loading flag, last-page flag and a generation counter are shared by the scroll
 * listener, the refresh listener and the event handlers, and requests start only in loadEQItems.
 * Tapping a preset opens an EQ setting screen chosen by the product's scheme number, a long press
 * cancels the collection, and the like, collect, comment and report buttons call the cloud or open
 * other screens. Results come back through EventBus: an update event patches counters in place,
 * and a report-success event reloads everything from page one.
 */
package com.cynevan.musicbox.ui.mine.adc;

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
import com.kongzue.dialogx.dialogs.MessageDialog;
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
import com.cynevan.musicbox.ui.device.EQCommentListActivity;
import com.cynevan.musicbox.ui.device.adc.DeviceAdcShareEQSettingActivity;
import com.cynevan.musicbox.ui.device.adc.DeviceAdcShareKTEQSettingActivity;
import com.cynevan.musicbox.ui.device.model.ShareEQDataRes;
import com.cynevan.musicbox.ui.mine.adc.adapter.MineAdcShareEQItemAdapter;
import com.cynevan.musicbox.ui.mine.model.MineShareEQGroup;
import com.cynevan.musicbox.util.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment is its own listener for item taps, long presses and operation buttons, so all three
 * adapter callbacks land in the methods below.
 */
public class MineCollectAdcFragment extends Fragment implements MineAdcShareEQItemAdapter.OnEQItemClickListener, MineAdcShareEQItemAdapter.OnEQItemLongClickListener, MineAdcShareEQItemAdapter.OnEQOperationItemClickListener {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MineAdcShareEQItemAdapter adapter;
    /**
     * The adapter is handed this list by reference and is refreshed only with notify calls, so the
     * list is cleared and filled in place rather than reassigned.
     */
    private List<MineShareEQGroup> eqGroups = new ArrayList<>();

    /**
     * One-based page index sent to the server; a page 1 reply replaces the list, and later pages
     * append to it.
     */
    private int currentPage = 1;
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * Incremented by each request; a callback whose captured value no longer matches belongs to a
     * superseded request and is ignored.
     */
    private int loadGeneration = 0;
    private final int PAGE_SIZE = 10; // 每页大小

    /**
     * Fallback scheme number used when no stored product info exists; onItemClick parses it as an
     * int for the SchemeNo extra.
     */
    private String schemeNo = "13";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mine_adc_share_eq_fragment, container, false);
        recyclerView = view.findViewById(R.id.recycler_adc_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe_adc_refresh_layout);

        // Registration is undone in onDestroyView, so events reach this fragment only while its
        // views exist; the check avoids the exception EventBus throws when the same subscriber
        // registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRecyclerView();
        setupSwipeRefresh();
        // Setup runs first so the adapter and refresh layout exist before the first reply arrives.
        loadEQItems(); // 初始加载数据
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new MineAdcShareEQItemAdapter(getContext(), eqGroups, this, this, this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(requireContext(), 1, 15, true));

        // 上拉加载更多
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Skipped while a request is pending or after a short page, so fast scrolling asks
                // for each page only once.
                if (layoutManager != null && !isLoading && !isLastPage) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // Fires when the last item is on screen: with 5 children shown from position 5
                    // of 10 items, 5 + 5 >= 10. findFirstVisibleItemPosition returns -1 when
                    // nothing is laid out, which the second test excludes.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0) {
                        // The page is advanced before the request. On error it is stepped back, so
                        // the next scroll asks for the same page again.
                        currentPage++;
                        loadEQItems(); // 加载下一页
                    }
                }
            }
        });
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Clearing isLoading lets the new page 1 request start even while an older one is
            // pending; the generation check then discards the older reply. Rows are cleared at
            // once so old content does not stay on screen during the reload.
            currentPage = 1;
            isLastPage = false;
            isLoading = false;
            eqGroups.clear();
            if (adapter != null) adapter.notifyDataSetChanged();
            loadEQItems();
        });
    }

    private void loadEQItems() {
        // Drops overlapping requests from scroll, refresh and events. Every callback path of the
        // current request must reset this flag, or paging stops for good.
        if (isLoading) return;
        isLoading = true;
        // Captured per request, so each callback can tell whether it still belongs to the newest
        // request.
        final int generation = ++loadGeneration;
        CloudEQAPI.getInstance().getMineCollectEQListPage(true, currentPage, PAGE_SIZE, new OnCloudListener<ShareEQDataRes>() {
            @Override
            public void onCloudError(int code, String msg) {
                // A reply from a superseded request returns here without touching isLoading or
                // currentPage, which now belong to the newer request.
                if (generation != loadGeneration) return;
                isLoading = false;
                // Undoes the scroll listener's increment; page 1 is never stepped below 1, so a
                // failed first load or refresh asks for page 1 again.
                if (currentPage > 1) currentPage--;
                Log.e("MineCollectAdcFragment", "Failed to fetch collect EQ items: " + msg);
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onCloudResponse(ShareEQDataRes response) {
                if (generation != loadGeneration) return;
                isLoading = false;
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                // A null reply or null data counts as the end and sets isLastPage, so scrolling
                // stops asking until a refresh or reload.
                if (response != null && response.getData() != null) {
                    if (currentPage == 1) {
                        eqGroups.clear();
                    }
                    for (ShareEQDataRes.Data data : response.getData()) {
                        // Each server entry becomes one group holding its id, both names, pid, vid
                        // and its list of presets.
                        eqGroups.add(new MineShareEQGroup(data.getId(), data.getNameCn(), data.getNameEn(),
                                data.getPid(), data.getVid(), data.getShareEqInfoList()));
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // A short page marks the end: 10 entries keep paging on, 7 stop it. After a
                    // full final page, one more request returns fewer entries, possibly zero,
                    // before paging stops.
                    isLastPage = response.getData().size() < PAGE_SIZE;
                } else {
                    isLastPage = true;
                }
            }
        });
    }


    @Override
    public void onItemClick(ShareEQDataRes.Data item) {
        if (item == null || getContext() == null) return;

        // The stored product's scheme number overwrites the field and stays there for later taps.
        ProductInfo product = CloudAPI.getInstance().getStoredProductInfo();
        if (product != null) {
            schemeNo = product.getSchemeNo();
        }
        Gson gson = new Gson();
        // Throws IllegalArgumentException on missing or mismatched lists, which ends this method
        // before any screen opens.
        MBEQParam[] eqParams = convertEQDataToParams(item);
        String eq_params = gson.toJson(eqParams);
        String eq_author = item.getUserInfo() != null ? item.getUserInfo().getNickName() : "";
        Intent intent;
        // These scheme numbers open the KT setting screen; any other value opens the standard one.
        if (schemeNo.equals("17") || schemeNo.equals("19") || schemeNo.equals("999") || schemeNo.equals("22") || schemeNo.equals("23") || schemeNo.equals("30")) {
            intent = new Intent(getContext(), DeviceAdcShareKTEQSettingActivity.class);
        } else {
            intent = new Intent(getContext(), DeviceAdcShareEQSettingActivity.class);
        }

        // eq_id and eq_index both carry the preset id, and the three name extras all carry its
        // title.
        intent.putExtra("eq_id", item.getId());
        intent.putExtra("eq_index", item.getId());
        intent.putExtra("eq_name", item.getTitle());
        intent.putExtra("eq_time", item.getCreateTime());
        intent.putExtra("eq_author", eq_author);
        intent.putExtra("eq_description", item.getDescription());
        intent.putExtra("eq_name_cn", item.getTitle());
        intent.putExtra("eq_name_en", item.getTitle());
        intent.putExtra("eq_params", eq_params);
        intent.putExtra("eq_offset", item.getOffset());

        // 将社区相关数据传递到Activity
        intent.putExtra("eq_likes", item.getLikes());
        intent.putExtra("eq_collects", item.getCollects());
        intent.putExtra("eq_commentsNum", item.getCommentsNum());
        intent.putExtra("eq_watching", item.getWatching());
        intent.putExtra("eq_isLikes", item.getIsLike());
        intent.putExtra("eq_isCollects", item.getIsCollect());
        intent.putExtra("band_count", item.getChannelNum());
        intent.putExtra("eq_author_id", item.getUserInfo() != null ? item.getUserInfo().getId() : 0);
        intent.putExtra("eq_source", 3);
        intent.putExtra("SchemeNo", Integer.parseInt(schemeNo));

        startActivity(intent);

        // 在用户点击时，立即上报一次观看行为
        CloudEQAPI.getInstance().addEQWatchingWithTag(true, item.getId(), new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes result) {
            }

            @Override
            public void onCloudError(int code, String msg) {
            }
        });

    }

    @Override
    public void onItemLongClick(ShareEQDataRes.Data item) {
        if (getContext() == null) return;
        // 弹出删除确认对话框
        MessageDialog.show(getString(R.string.deivce_eq_delected), null, getString(R.string.sure), getString(R.string.cancel))
                .setOkButtonClickListener((dialog, v) -> {
                    // The request starts only from OK; setCancelable(false) leaves the two buttons
                    // as the only way to close the dialog.
                    delectedCollectEQ(item);
                    return false; // 关闭对话框
                })
                .setCancelButtonClickListener((dialog, v) -> {
                    dialog.dismiss();
                    return false; // 关闭对话框
                })
                .setCancelable(false);

    }

    private void delectedCollectEQ(ShareEQDataRes.Data item) {
        // 取消收藏
        CloudEQAPI.getInstance().addAndCancelShareEQCollect(true, item.getId(), 1, new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes result) {
                // Code 0 picks the success icon; the reload below is posted whatever the code is.
                TipDialog.show(result.msg, result.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                // Handled by onReportSuccessEvent in this fragment, which reloads the list from
                // page one.
                EventBus.getDefault().post(new DeviceEvent.ReportSuccessEvent(item.getId()));
            }

            @Override
            public void onCloudError(int code, String msg) {
                TipDialog.show(msg, WaitDialog.TYPE.ERROR);
            }
        });
    }

    @Override
    public void onOperationItemClick(EQOperationItem item, ShareEQDataRes.Data eqItem) {
        // Tags matching none of the cases do nothing.
        String tag = (String) item.getTag();
        switch (tag) {
            case "like":
                // Sends the current isLike; on success the update event carries the flipped value
                // and -1 for the collect state, which the handler reads as leave unchanged.
                CloudEQAPI.getInstance().addAndCancelShareEQLike(true, eqItem.getId(), eqItem.getIsLike(), new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes result) {
                        TipDialog.show(result.msg, result.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        if (result.code != 0) return;
                        // 更新本地数据
                        EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(eqItem.getId(), eqItem.getIsLike() == 1 ? 0 : 1, -1));
                    }

                    @Override
                    public void onCloudError(int code, String msg) {
                        TipDialog.show(msg, WaitDialog.TYPE.ERROR);
                    }
                });
                break;
            case "collect":
                CloudEQAPI.getInstance().addAndCancelShareEQCollect(true, eqItem.getId(), eqItem.getIsCollect(), new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes result) {
                        TipDialog.show(result.msg, result.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        if (result.code != 0) return;
                        // 刷新收藏列表
                        EventBus.getDefault().post(new DeviceEvent.ReportSuccessEvent(eqItem.getId()));
                        // 更新本地数据
                        EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(eqItem.getId(), -1, eqItem.getIsCollect() == 1 ? 0 : 1));
                    }

                    @Override
                    public void onCloudError(int code, String msg) {
                        TipDialog.show(msg, WaitDialog.TYPE.ERROR);
                    }
                });
                break;
            case "comment":
                // Returns instead of breaking when detached; the effect is the same because
                // nothing follows the switch.
                if (getContext() == null) return;
                Intent intent = new Intent(getContext(), EQCommentListActivity.class);
                intent.putExtra("eq_id", eqItem.getId());
                intent.putExtra("isAdc", true);
                startActivity(intent);
                break;
            case "report":
                if (getContext() == null) return;
                UserRes user = UserManager.getInstance().getUser();
                // Compares the preset's author id with the signed-in user's id and refuses to
                // report the user's own preset.
                if (eqItem.getUserId() == user.getData().userId) {
                    TipDialog.show(getString(R.string.report_self_tips), WaitDialog.TYPE.ERROR);
                    return;
                }
                Intent reportIntent = new Intent(getContext(), ReportEQActivity.class);
                reportIntent.putExtra("eq_id", eqItem.getId());
                reportIntent.putExtra("eq_name", eqItem.getTitle());
                startActivity(reportIntent);
                break;
        }
    }

    private MBEQParam[] convertEQDataToParams(ShareEQDataRes.Data eqData) {
        // Requires freqs, gains and qs to be present and of equal length; the result holds one
        // MBEQParam per band, in list order.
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
        MBEQParam[] params = new MBEQParam[freqs.size()];
        for (int i = 0; i < freqs.size(); i++) {
            MBEQParam param = new MBEQParam();
            // Frequencies are rounded to the nearest integer: 999.6 becomes 1000, and 62.5 becomes
            // 63 because Math.round rounds halves up.
            param.freq = (int) Math.round(freqs.get(i));
            param.gain = gains.get(i).floatValue();
            param.q = qs.get(i).floatValue();
            param.filter = filterTypes.get(i);
            params[i] = param;
        }
        return params;
    }

    /**
     * Maps an item id to an adapter position, counting one header row before each group's items.
     * With groups of 3 and 2 items and the match at group 1, index 0, the loop gives 3 + 1 = 4 and
     * the method returns 4 + 0 + 1 = 5. Returns -1 when no item matches; the first match wins.
     */
    private int findItemPosition(ShareEQDataRes.Data eqItem) {
        int position = 0;
        for (int i = 0; i < eqGroups.size(); i++) {
            List<ShareEQDataRes.Data> items = eqGroups.get(i).getShareEqInfoList();
            for (int j = 0; j < items.size(); j++) {
                if (items.get(j).getId() == eqItem.getId()) {
                    // 计算在RecyclerView中的实际位置（考虑标题项）
                    for (int k = 0; k < i; k++) {
                        position += eqGroups.get(k).getShareEqInfoList().size() + 1;
                    }
                    return position + j + 1;
                }
            }
        }
        return -1;
    }

    /**
     * Delivered on the main thread, where the list and adapter are changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEQItemEvent(DeviceEvent.UpdateEQItemEvent event) {
        int itemId = event.getItemId();
        // A value of -1 in either field leaves that state and its counter alone.
        int newLikeStatus = event.getIsLike();
        int newCollectStatus = event.getIsCollect();

        for (MineShareEQGroup group : eqGroups) {
            for (ShareEQDataRes.Data data : group.getShareEqInfoList()) {
                if (data.getId() == itemId) {
                    // 更新点赞状态
                    if (newLikeStatus != -1) {
                        data.setIsLike(newLikeStatus);
                        int currentLikes = data.getLikes();
                        // Counts move by one with the new status; a decrement is clamped at zero,
                        // so 0 likes stays 0 after an unlike.
                        data.setLikes(newLikeStatus == 1 ? currentLikes + 1 : Math.max(0, currentLikes - 1));
                    }

                    // 更新收藏状态
                    if (newCollectStatus != -1) {
                        data.setIsCollect(newCollectStatus);
                        int currentCollects = data.getCollects();
                        data.setCollects(newCollectStatus == 1 ? currentCollects + 1 : Math.max(0, currentCollects - 1));
                        // 如果是在“我收藏的”Fragment中取消收藏，应从列表中移除该项
                        if (newCollectStatus == 0) {
                            EventBus.getDefault().post(new DeviceEvent.ReportSuccessEvent(event.getItemId()));
                        }
                    }

                    int position = findItemPosition(data);
                    if (position != -1 && adapter != null) {
                        adapter.notifyItemChanged(position);
                    }
                    // Leaves only the inner loop; later groups are still searched, so the same id
                    // in another group is also updated.
                    break;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReportSuccessEvent(DeviceEvent.ReportSuccessEvent event) {
        // Same reset as pull-to-refresh without the spinner; clearing isLoading lets this reload
        // start even while another request is pending.
        currentPage = 1;
        isLastPage = false;
        isLoading = false;
        eqGroups.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        loadEQItems();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so handlers stop running once the view is
        // gone.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
