/*
 * Lists the user's collected DAC EQ presets, grouped, in a paged, pull-to-refresh RecyclerView,
 * and handles opening, uncollecting, liking, commenting on and reporting them. Pages of groups are
 * fetched through CloudEQAPI into eqGroups, a list shared with the adapter. currentPage,
 * isLoading, isLastPage and loadToken track the paging state. View creation, pull-to-refresh and
 * any ReportSuccessEvent reset that state and reload from page 1. Like and collect changes travel
 * as EventBus events: UpdateEQItemEvent patches one item in place, and ReportSuccessEvent triggers
 * the full reload. Bus registration lasts from onCreateView to onDestroyView.
 */
package com.cynevan.musicbox.ui.mine;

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
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.ReportEQActivity;
import com.cynevan.musicbox.base.view.EQOperationItem;
import com.cynevan.musicbox.data.api.CloudEQAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.BaseRes;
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

public class MineCollectDacFragment extends Fragment implements MineShareEQItemAdapter.OnEQItemClickListener, MineShareEQItemAdapter.OnEQItemLongClickListener, MineShareEQItemAdapter.OnEQOperationItemClickListener {
    private static final String TAG = "MineCollectDacFragment";

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MineShareEQItemAdapter adapter;
    /**
     * The adapter holds this same list by reference, so each change here must be followed by an
     * adapter notify call.
     */
    private List<MineShareEQGroup> eqGroups = new ArrayList<>();

    // Pagination
    private int currentPage = 1;
    /**
     * Counted in groups, since the last-page check compares the number of returned groups with
     * this value.
     */
    private final int PAGE_SIZE = 10;
    private boolean isLoading = false;
    private boolean isLastPage = false;
    // Bumped on every reset so responses to requests made before it are ignored.
    private int loadToken = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mine_share_eq_fragment, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        // EventBus throws when an already registered subscriber registers again, hence the check.
        // onDestroyView undoes this registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment instance can outlive its view, and eqGroups survives with it, so paging
        // state is reset here before the first load. Bumping loadToken drops any reply to a
        // request made for the previous view.
        loadToken++;
        isLoading = false;
        currentPage = 1;
        isLastPage = false;
        eqGroups.clear();
        setupRecyclerView();
        setupSwipeRefresh();
        loadEQItems();
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The fragment itself serves as the adapter's item click, long click and operation
        // listener.
        adapter = new MineShareEQItemAdapter(getContext(), eqGroups, this, this ,this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(requireContext(), 1, 15, true));

        // scroll listener for pagination
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Loading more is skipped while a request is pending or after the last page has
                // arrived.
                if (layoutManager != null && !isLoading && !isLastPage) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // This is true once the last row is visible. For example, 4 visible rows
                    // starting at position 6 with 10 rows in total give 4 + 6 >= 10, so the next
                    // page is requested. The check against 0 rules out the -1 returned when
                    // nothing is visible.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0) {
                        // Load more items
                        currentPage++;
                        loadEQItems();
                    }
                }
            }
        });
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // This is the same reset as in onViewCreated, so a pull starts again from page 1 and
            // ignores replies still in flight.
            loadToken++;
            isLoading = false;
            currentPage = 1;
            isLastPage = false;
            eqGroups.clear();
            loadEQItems();
        });
    }

    private void loadEQItems() {
        // Only one request runs at a time. A call dropped here relies on a later scroll or refresh
        // to load again.
        if (isLoading) return;

        isLoading = true;
        // Captured so the callbacks can tell whether a reset happened after this request was sent.
        final int token = loadToken;

        CloudEQAPI.getInstance().getMineCollectEQListPage(false, currentPage, PAGE_SIZE, new OnCloudListener<ShareEQDataRes>() {
            @Override
            public void onCloudError(int code, String message) {
                if (token != loadToken) return;
                // Clearing the flag lets the next scroll or refresh retry. A failed later page is
                // stepped back so the next scroll requests it again.
                isLoading = false;
                if (currentPage > 1) currentPage--;
                Log.e(TAG, "Failed to fetch collect EQ items: " + message);
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onCloudResponse(ShareEQDataRes result) {
                if (token != loadToken) return;
                isLoading = false;
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                if (result != null && result.getData() != null) {
                    // Page 1 replaces the list, and later pages append to it.
                    if (currentPage == 1) {
                        eqGroups.clear();
                    }

                    // Each returned Data becomes one group holding its own list of shared EQ
                    // items.
                    for (ShareEQDataRes.Data data : result.getData()) {
                        MineShareEQGroup group = new MineShareEQGroup(
                                data.getId(),
                                data.getNameCn(),
                                data.getNameEn(),
                                data.getPid(),
                                data.getVid(),
                                data.getShareEqInfoList()
                        );
                        eqGroups.add(group);
                    }

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    // Check if this is the last page
                    isLastPage = result.getData().size() < PAGE_SIZE;
                } else {
                    // A reply without data ends paging, so scrolling stops requesting more until
                    // the next reset.
                    isLastPage = true;
                }
            }
        });
    }

    @Override
    public void onItemClick(ShareEQDataRes.Data eqItem) {
        // A null item, or a fragment no longer attached to a context, is ignored.
        if (eqItem == null || getContext() == null) return;

        Gson gson = new Gson();
        // convertEQDataToParams throws IllegalArgumentException when freqs, gains, qs or filter
        // types are missing or too short; such an item is not opened.
        String eqParamsJson;
        try {
            eqParamsJson = gson.toJson(convertEQDataToParams(eqItem));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid EQ data: " + e.getMessage());
            return;
        }

        // Without user info the author name falls back to an empty string, and the author id below
        // falls back to 0.
        String authorName = eqItem.getUserInfo() != null ? eqItem.getUserInfo().getNickName() : "";

        // The title fills eq_name, eq_name_cn and eq_name_en alike, and the id fills both eq_id
        // and eq_index.
        Intent intent = new Intent(getContext(), DeviceShareEQSettingActivity.class);
        intent.putExtra("eq_id", eqItem.getId());
        intent.putExtra("eq_index", eqItem.getId());
        intent.putExtra("eq_name", eqItem.getTitle());
        intent.putExtra("eq_time", eqItem.getCreateTime());
        intent.putExtra("eq_author", authorName);
        intent.putExtra("eq_description", eqItem.getDescription());
        intent.putExtra("eq_name_cn", eqItem.getTitle());
        intent.putExtra("eq_name_en", eqItem.getTitle());
        intent.putExtra("eq_params", eqParamsJson);
        intent.putExtra("eq_offset", eqItem.getOffset());
        intent.putExtra("eq_likes", eqItem.getLikes());
        intent.putExtra("eq_collects", eqItem.getCollects());
        intent.putExtra("eq_commentsNum", eqItem.getCommentsNum());
        intent.putExtra("eq_watching", eqItem.getWatching());
        intent.putExtra("eq_isLikes", eqItem.getIsLike());
        intent.putExtra("eq_isCollects", eqItem.getIsCollect());
        intent.putExtra("band_count", eqItem.getChannelNum());
        intent.putExtra("eq_author_id", eqItem.getUserInfo() != null ? eqItem.getUserInfo().getId() : 0);
        intent.putExtra("eq_source", 3);

        // The detail screen is started first and the watch count reported after it. Both outcomes
        // of that report are ignored.
        startActivity(intent);

        // add watching
        CloudEQAPI.getInstance().addEQWatchingWithTag(false, eqItem.getId(), new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudError(int code, String message) {

            }

            @Override
            public void onCloudResponse(BaseRes result) {

            }
        });
    }

    @Override
    public void onItemLongClick(ShareEQDataRes.Data eqItem) {
        if (getContext() != null) {
            // setCancelable(false) keeps back presses and outside taps from dismissing the
            // confirmation.
            MessageDialog.show(getString(R.string.deivce_eq_delected), null, getString(R.string.sure), getString(R.string.cancel))
                    .setOkButtonClickListener((baseDialog, v) -> {
                        delectedCollectEQ(eqItem);
                        return false;
                    })
                    .setCancelButtonClickListener((baseDialog, v) -> {
                        baseDialog.dismiss();
                        return false;
                    })
                    .setCancelable(false);
        }
    }

    private void delectedCollectEQ(ShareEQDataRes.Data eqItem) {
        // Passes 1 as the collect state, which is what the collect operation sends for an item
        // that is already collected.
        CloudEQAPI.getInstance().addAndCancelShareEQCollect(false, eqItem.getId(), 1, new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudError(int code, String message) {

            }

            @Override
            public void onCloudResponse(BaseRes result) {
                // The server message is shown as success or error according to its code. The
                // ReportSuccessEvent is posted in both cases and makes onReportSuccessEvent reload
                // the list.
                TipDialog.show(result.msg, result.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                // update list
                EventBus.getDefault().post(new DeviceEvent.ReportSuccessEvent(eqItem.getId()));
            }
        });
    }

    @Override
    public void onOperationItemClick(EQOperationItem item, ShareEQDataRes.Data eqItem) {
        // The operation item's tag selects the action, and a tag matching no case does nothing.
        switch ((String)item.getTag()) {
            case "like":
                // The item's current like state is sent. The local toggle is published only when
                // the reply code is 0.
                CloudEQAPI.getInstance().addAndCancelShareEQLike(false, eqItem.getId(), eqItem.getIsLike(), new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudError(int code, String message) {
                        TipDialog.show(message, WaitDialog.TYPE.ERROR);
                    }

                    @Override
                    public void onCloudResponse(BaseRes result) {
                        TipDialog.show(result.msg, result.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        if (result.code != 0) return;
                        EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(
                                eqItem.getId(),
                                eqItem.getIsLike() == 1 ? 0 : 1,  // Toggle like status
                                -1       // No collect change
                        ));
                    }
                });
                break;

            case "collect":
                CloudEQAPI.getInstance().addAndCancelShareEQCollect(false, eqItem.getId(), eqItem.getIsCollect(), new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudError(int code, String message) {
                        TipDialog.show(message, WaitDialog.TYPE.ERROR);
                    }

                    @Override
                    public void onCloudResponse(BaseRes result) {
                        TipDialog.show(result.msg, result.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        if (result.code != 0) return;
                        // After a collect change the whole list is also reloaded, in addition to
                        // the in-place update below.
                        EventBus.getDefault().post(new DeviceEvent.ReportSuccessEvent(eqItem.getId()));
                        EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(
                                eqItem.getId(),
                                -1,  // No like change
                                eqItem.getIsCollect() == 1 ? 0 : 1 // Toggle collect status
                        ));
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
                    // This needs a stored user with data. A user may not report their own preset,
                    // so a matching id shows a tip and stops.
                    if (eqItem.getUserId() == userRes.getData().userId) {
                        TipDialog.show(getString(R.string.report_self_tips), WaitDialog.TYPE.ERROR);
                        return;
                    }
                    Intent intent = new Intent(getContext(), ReportEQActivity.class);
                    intent.putExtra("eq_id", eqItem.getId());
                    intent.putExtra("eq_name", eqItem.getTitle());
                    startActivity(intent);
                }
                break;
        }
    }

    private MBEQParam[] convertEQDataToParams(ShareEQDataRes.Data eqData) {
        // Freqs, gains, qs and filter types are required. Each index across them becomes one
        // MBEQParam band.
        if (eqData == null || eqData.getFreqs() == null || eqData.getGains() == null || eqData.getQs() == null) {
            throw new IllegalArgumentException("EQData or its parameters cannot be null");
        }

        List<Double> freqs = eqData.getFreqs();
        List<Double> gains = eqData.getGains();
        List<Double> qs = eqData.getQs();
        List<Integer> filterTypes = eqData.getFilterTypes();

        // Freqs, gains and qs must be equal in length. Filter types may be longer but not shorter.
        if (freqs.size() != gains.size() || gains.size() != qs.size()
                || filterTypes == null || filterTypes.size() < freqs.size()) {
            throw new IllegalArgumentException("Mismatch in EQ parameter list sizes");
        }

        // For example, freqs [100.4, 1000.6], gains [3.0, -2.0], qs [0.7, 1.0] and filter types
        // [1, 2, 0] give two bands. The extra filter type is never read.
        MBEQParam[] params = new MBEQParam[freqs.size()];
        for (int i = 0; i < freqs.size(); i++) {
            MBEQParam param = new MBEQParam();
            params[i] = param;
            // The frequency is rounded to the nearest integer, so 1000.6 becomes 1001. Gain and q
            // are narrowed to float.
            param.freq = (int) Math.round(freqs.get(i));
            param.gain = gains.get(i).floatValue();
            param.q = qs.get(i).floatValue();
            param.filter = filterTypes.get(i);
        }
        return params;
    }

    /**
     * Maps an item to its adapter row by counting one extra row per group ahead of that group's
     * items. With groups of 3 and 2 items, the second item of the second group is at (3 + 1) + 1 +
     * 1 = 6. Items are matched by id, and -1 means not found.
     */
    private int findItemPosition(ShareEQDataRes.Data eqItem) {
        int position = 0;
        for (int i = 0; i < eqGroups.size(); i++) {
            MineShareEQGroup group = eqGroups.get(i);
            List<ShareEQDataRes.Data> items = group.getShareEqInfoList();

            for (int j = 0; j < items.size(); j++) {
                if (items.get(j).getId() == eqItem.getId()) {
                    for (int k = 0; k < i; k++) {
                        position += eqGroups.get(k).getShareEqInfoList().size() + 1;
                    }
                    position++;
                    position += j;
                    return position;
                }
            }
        }
        return -1;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEQItemEvent(DeviceEvent.UpdateEQItemEvent event) {
        // A value of -1 in either status leaves that status unchanged.
        int itemId = event.getItemId();
        int newLikeStatus = event.getIsLike();
        int newCollectStatus = event.getIsCollect();

        for (MineShareEQGroup group : eqGroups) {
            for (ShareEQDataRes.Data item : group.getShareEqInfoList()) {
                if (item.getId() == itemId) {
                    if (newLikeStatus != -1) {
                        item.setIsLike(newLikeStatus);
                        int currentLikes = item.getLikes();
                        // Counts move by one together with the status and never drop below 0.
                        item.setLikes(newLikeStatus == 1 ? currentLikes + 1 : Math.max(0, currentLikes - 1));
                    }
                    if (newCollectStatus != -1) {
                        item.setIsCollect(newCollectStatus);
                        int currentCollects = item.getCollects();
                        item.setCollects(newCollectStatus == 1 ? currentCollects + 1 : Math.max(0, currentCollects - 1));
                        if (newCollectStatus == 0) {
                            // Uncollecting also posts ReportSuccessEvent, so the list is reloaded
                            // from page 1.
                            EventBus.getDefault().post(new DeviceEvent.ReportSuccessEvent(event.getItemId()));
                        }
                    }
                    // notify item
                    int position = findItemPosition(item);
                    if (position != -1 && adapter != null) {
                        adapter.notifyItemChanged(position);
                    }
                    // the posted ReportSuccessEvent may already have cleared eqGroups, so stop iterating it
                    return;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReportSuccessEvent(DeviceEvent.ReportSuccessEvent event) {
        // Any ReportSuccessEvent, whatever its item id, resets paging and reloads from page 1.
        // Bumping loadToken discards replies to earlier requests.
        loadToken++;
        isLoading = false;
        currentPage = 1;
        isLastPage = false;
        eqGroups.clear();
        loadEQItems();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here stops events from reaching this fragment while it has no view.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
