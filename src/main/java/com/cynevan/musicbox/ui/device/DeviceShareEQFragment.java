/*
 * Shows a paged, pull-to-refresh list of shared EQ presets fetched from the cloud, and lets the
 * user like, collect, comment on, audition, open or delete each one. Each fetched page is kept
 * twice: the raw server records go into eqDataList, which supplies EQ parameters and launch
 * extras, and display items go into eqItems, which the adapter renders. Loading starts from
 * onCreateView, from scrolling to the end, from a swipe refresh or from an EventBus share-update
 * event. The isLoading flag and the loadGeneration counter keep one request active and discard
 * callbacks from superseded requests. Like and collect results come back as posted
 * UpdateEQItemEvents, which onUpdateEQItemEvent applies to both lists in place.
 */
package com.cynevan.musicbox.ui.device;

import android.annotation.SuppressLint;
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
import com.cynevan.musicbox.base.view.EQOperationItem;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.CloudEQAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.cb.MBEQParam;
import com.cynevan.musicbox.ui.device.adapter.DeviceShareEQItemAdapter;
import com.cynevan.musicbox.ui.device.model.ShareEQDataRes;
import com.cynevan.musicbox.ui.device.view.DeviceShareEQItem;
import com.cynevan.musicbox.util.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceShareEQFragment extends Fragment {

    private static final String TAG = "DeviceShareEQFragment";
    private RecyclerView recyclerViewEQ;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The adapter is built with this same list object, so rows are changed by mutating it in place
     * and then notifying the adapter, never by assigning a new list.
     */
    private final List<DeviceShareEQItem> eqItems = new ArrayList<>();
    /**
     * Raw records appended in step with eqItems. They are looked up by id when a row is opened or
     * auditioned, because the display items do not carry the frequency, gain, Q and filter lists.
     */
    private final List<ShareEQDataRes.Data> eqDataList =new ArrayList<>();
    private DeviceShareEQItemAdapter adapter;

    /**
     * One-based page number of the last page requested. It is advanced before the request is sent
     * and rolled back if that request fails.
     */
    private int currentPage = 1;
    private boolean isLoading = false;
    /**
     * Set once a page comes back with fewer than PAGE_SIZE entries, or with no data at all. Scroll
     * paging stops until a refresh or a share-update event clears it.
     */
    private boolean isLastPage = false;
    /**
     * Bumped on every request sent. A callback whose captured value no longer matches belongs to a
     * superseded request and is ignored.
     */
    private int loadGeneration = 0;
    private final int PAGE_SIZE = 10;//每页的数量
    /**
     * These defaults hold only when no product info is stored. schemeNo decides which settings
     * screen opens and is also sent as an int extra.
     */
    private int bandCount = 8;
    private String schemeNo = "13";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Reads the stored product info on every view creation, so a changed product takes effect
        // the next time the view is built.
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (productInfo != null) {
            schemeNo = productInfo.getSchemeNo();
            bandCount = productInfo.getChannelNum();
        }

        // The guard matters because onDestroyView unregisters while the fragment instance can
        // survive and build a new view. Registering an object that is already registered would
        // make EventBus throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);  // Register for EventBus
        }

        View view = inflater.inflate(R.layout.device_share_eq_fragment, container, false);

        recyclerViewEQ = view.findViewById(R.id.recycler_view_eq_share);
        swipeRefreshLayout = view.findViewById(R.id.swipe_eq_share_refresh_layout);

        setupRecyclerView();
        setupSwipeRefresh();
        // Requests page 1 for the new view.
        loadEQItems();
        return view;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void setupRecyclerView() {
        recyclerViewEQ.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewEQ.addItemDecoration(new GridSpacingItemDecoration(this.requireContext(), 1, 15, true));

        // Three callbacks handle click, long click and the per-row operation buttons. Audition
        // uses a separate setter.
        adapter = new DeviceShareEQItemAdapter(getContext(), eqItems, this::onEQItemClicked, this::onEQItemLongClicked, this::onEQOperationItemClicked);
        adapter.setOnEQItemAuditionListener(this::onEQItemAuditionClicked);
        recyclerViewEQ.setAdapter(adapter);

        recyclerViewEQ.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // No paging while a request is in flight or after the last page, so a fast fling
                // cannot request the same page twice.
                if (layoutManager != null && !isLoading && !isLastPage) {
                    int totalItemCount = layoutManager.getItemCount();
                    int visibleItemCount = layoutManager.getChildCount();
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    // Fires when the last adapter row is on screen. Example: 10 rows, 4 children
                    // laid out and the first visible row at 6 gives 6 + 4 = 10 ≥ 10, so page 2 is
                    // requested. The check on firstVisibleItem ≥ 0 skips the -1 that is returned
                    // when no row is laid out.
                    if ((visibleItemCount + firstVisibleItem) >= totalItemCount && firstVisibleItem >= 0) {
                        currentPage++;
                        loadEQItems();
                    }
                }
            }
        });
    }

    private void onEQOperationItemClicked(EQOperationItem operationItem, DeviceShareEQItem eqItem) {
        // The tag chooses the action. A tag outside the four cases below does nothing.
        String tag = (String) operationItem.getTag();
        switch (tag) {
            case "like":
                // The current like state is sent with the request. On code 0 the flipped state is
                // posted (1 becomes 0, anything else becomes 1), with -1 for collect to leave it
                // untouched. onUpdateEQItemEvent then adjusts the row and its count. The server
                // message is shown whether the request succeeds or fails.
                CloudEQAPI.getInstance().addAndCancelShareEQLike(false, eqItem.getId(), eqItem.getIsLike(), new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes response) {
                        TipDialog.show(response.msg, response.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        if (response.code == 0) {
                            EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(eqItem.getId(), eqItem.getIsLike() == 1 ? 0 : 1, -1));
                        }
                    }

                    @Override
                    public void onCloudError(int code, String msg) {
                        TipDialog.show(msg, WaitDialog.TYPE.ERROR);
                    }
                });
                break;
            case "collect":
                // Same flow as like, with the flipped collect state and -1 for like.
                CloudEQAPI.getInstance().addAndCancelShareEQCollect(false, eqItem.getId(), eqItem.getIsCollect(), new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes response) {
                        TipDialog.show(response.msg, response.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        if (response.code == 0) {
                            EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(eqItem.getId(), -1, eqItem.getIsCollect() == 1 ? 0 : 1));
                        }
                    }

                    @Override
                    public void onCloudError(int code, String msg) {
                        TipDialog.show(msg, WaitDialog.TYPE.ERROR);
                    }
                });
                break;
            case "comment":
                // 跳转到评论详情页面
                Intent intent = new Intent(getContext(), EQCommentListActivity.class);
                intent.putExtra("eq_id", eqItem.getId());
                intent.putExtra("isAdc", false);
                startActivity(intent);
                break;
            case "report":
                // Shows a tip only. No request is sent for a report.
                TipDialog.show(getString(R.string.report_self_tips), WaitDialog.TYPE.ERROR);
                break;
        }
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Clearing isLoading lets the refresh through even while an older request is in
            // flight. The generation bump in loadEQItems then makes that older request's callbacks
            // ignored.
            currentPage = 1; // Reset to first page
            isLastPage = false;
            isLoading = false;

            loadEQItems(); // Reload EQ items
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void loadEQItems() {
        // A call made while a request is in flight is dropped. Both callbacks of the latest
        // request clear the flag.
        if (isLoading) return;

        isLoading = true;
        // The page is captured because currentPage can change before the callback runs, through
        // further scrolling or a refresh.
        final int requestPage = currentPage;
        final int generation = ++loadGeneration;

        CloudEQAPI.getInstance().getShareEQList(currentPage, PAGE_SIZE, new OnCloudListener<ShareEQDataRes>() {
            @Override
            public void onCloudError(int code, String msg) {
                // This is a stale callback from a request that has been superseded. Touching the
                // flags or the lists here would corrupt the current load.
                if (generation != loadGeneration) return;
                isLoading = false;
                // The page is rolled back so the next scroll to the end retries the same page. A
                // failed page 1 leaves currentPage at 1.
                if (requestPage > 1) currentPage = requestPage - 1;
                Log.e(TAG, "Failed to fetch shared EQ items: " + msg);
                swipeRefreshLayout.setRefreshing(false);

            }

            @Override
            public void onCloudResponse(ShareEQDataRes shareEQRespond) {
                if (generation != loadGeneration) return;
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                // A null response or null data leaves the lists as they are and marks the last
                // page, which stops scroll paging.
                if (shareEQRespond != null && shareEQRespond.getData() != null) {

                    // Page 1 replaces both lists, and later pages append to them. This keeps the
                    // two lists in the same order.
                    if (requestPage == 1) {
                        eqDataList.clear();
                        eqItems.clear();
                    }
                    eqDataList.addAll(shareEQRespond.getData());
                    for (ShareEQDataRes.Data eqData : shareEQRespond.getData()) {

                        // When user info is missing, the row gets an empty author name and author
                        // id 0.
                        String authorName = "";
                        int authorId = 0;

                        if (eqData.getUserInfo() != null){
                            authorName = eqData.getUserInfo().getNickName();
                            authorId = eqData.getUserInfo().getId();
                        }

                        eqItems.add(new DeviceShareEQItem(
                                eqData.getId(),
                                eqData.getTitle(),
                                eqData.getDescription(),
                                eqData.getImg(),
                                authorName,
                                eqData.getCreateTime(),
                                eqData.getWatching(),
                                eqData.getLikes(),
                                eqData.getCollects(),
                                eqData.getReports(),
                                eqData.getIsLike(),
                                eqData.getIsCollect(),
                                authorId,
                                eqData.getCommentsNum()
                        ));
                    }

                    adapter.notifyDataSetChanged();
                    // Example: 10 entries returned means more may follow, and 7 entries means this
                    // was the last page. If the final page holds exactly 10 entries, one more
                    // request is made, and it returns 0 entries, which then marks the end.
                    isLastPage = shareEQRespond.getData().size() < PAGE_SIZE; // Check if this is the last API page
                } else {
                    isLastPage = true;
                }

            }
        });
    }

    private void onEQItemClicked(DeviceShareEQItem eqItem) {
        // The raw record is found by matching the row's id against the loaded pages.
        ShareEQDataRes.Data eqData = findEQDataById(eqItem.getId());

        if (eqData != null) {
            Gson gson = new Gson();
            // convertEQDataToParams throws IllegalArgumentException for null or mismatched lists,
            // and the click then logs it and opens nothing.
            String paramsJson;
            try {
                paramsJson = gson.toJson(convertEQDataToParams(eqData));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Invalid shared EQ data: " + e.getMessage());
                return;
            }

            // Schemes "17", "19", "999", "22", "23" and "30" open DeviceShareKTEQSettingActivity,
            // and every other scheme opens DeviceShareEQSettingActivity. Both branches put the
            // same extras.
            if (schemeNo.equals("17") || schemeNo.equals("19") || schemeNo.equals("999") || schemeNo.equals("22") || schemeNo.equals("23") || schemeNo.equals("30")){
                // 跳转到 DeviceShareKTEQSettingActivity
                Intent intent = new Intent(getContext(), DeviceShareKTEQSettingActivity.class);
                intent.putExtra("eq_id", eqData.getId());
                intent.putExtra("eq_index", eqItem.getId());
                intent.putExtra("eq_name", eqData.getTitle());
                intent.putExtra("eq_time", eqData.getCreateTime());
                String eq_author = "";
                if (eqData.getUserInfo() != null){
                    eq_author = eqData.getUserInfo().getNickName();
                }
                intent.putExtra("eq_author", eq_author);
                intent.putExtra("eq_description", eqData.getDescription());
                intent.putExtra("eq_name_cn", eqData.getTitle());
                intent.putExtra("eq_name_en", eqData.getTitle());
                intent.putExtra("eq_params", paramsJson);
                intent.putExtra("eq_offset", eqData.getOffset());
                intent.putExtra("eq_likes", eqData.getLikes());
                intent.putExtra("eq_collects", eqData.getCollects());
                intent.putExtra("eq_commentsNum", eqData.getCommentsNum());
                intent.putExtra("eq_isLikes", eqData.getIsLike());
                intent.putExtra("eq_isCollects", eqData.getIsCollect());
                intent.putExtra("eq_watching", eqData.getWatching());
                intent.putExtra("eq_source", 4);
                intent.putExtra("band_count", bandCount);

                int eq_author_id = 0;
                if (eqData.getUserInfo() != null){
                    eq_author_id = eqData.getUserInfo().getId();
                }

                intent.putExtra("eq_author_id", eq_author_id); // 添加 authorId
                // schemeNo must hold a decimal integer here, or Integer.parseInt throws
                // NumberFormatException.
                intent.putExtra("SchemeNo", Integer.parseInt(schemeNo)); // 添加 SchemeNo
                startActivity(intent);
            } else {
                // 跳转到 DeviceShareEQSettingActivity
                Intent intent = new Intent(getContext(), DeviceShareEQSettingActivity.class);
                intent.putExtra("eq_id", eqData.getId());
                intent.putExtra("eq_index", eqItem.getId());
                intent.putExtra("eq_name", eqData.getTitle());
                intent.putExtra("eq_time", eqData.getCreateTime());
                String eq_author = "";
                if (eqData.getUserInfo() != null){
                    eq_author = eqData.getUserInfo().getNickName();
                }
                intent.putExtra("eq_author", eq_author);
                intent.putExtra("eq_description", eqData.getDescription());
                intent.putExtra("eq_name_cn", eqData.getTitle());
                intent.putExtra("eq_name_en", eqData.getTitle());
                intent.putExtra("eq_params", paramsJson);
                intent.putExtra("eq_offset", eqData.getOffset());
                intent.putExtra("eq_likes", eqData.getLikes());
                intent.putExtra("eq_collects", eqData.getCollects());
                intent.putExtra("eq_commentsNum", eqData.getCommentsNum());
                intent.putExtra("eq_isLikes", eqData.getIsLike());
                intent.putExtra("eq_isCollects", eqData.getIsCollect());
                intent.putExtra("eq_watching", eqData.getWatching());
                intent.putExtra("eq_source", 4);
                intent.putExtra("band_count", bandCount);

                int eq_author_id = 0;
                if (eqData.getUserInfo() != null){
                    eq_author_id = eqData.getUserInfo().getId();
                }

                intent.putExtra("eq_author_id", eq_author_id); // 添加 authorId
                intent.putExtra("SchemeNo", Integer.parseInt(schemeNo)); // 添加 SchemeNo
                startActivity(intent);

            }

            // The view is reported to the cloud after the settings screen is started. Both
            // callbacks are empty, so neither the result nor an error changes anything here.
            CloudEQAPI.getInstance().addEQWatchingWithTag(false, eqData.getId(), new OnCloudListener<BaseRes>() {
                @Override
                public void onCloudResponse(BaseRes response) {

                }

                @Override
                public void onCloudError(int code, String msg) {

                }

            });

        }
        // This runs whether or not the entry was found, unless its parameters are invalid.
        AppManager.getInstance().setCurrentEQTag(0);
        AppManager.getInstance().setAuditionEQTag(0);
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
    }

    private void onEQItemLongClicked(DeviceShareEQItem eqItem) {
        // The dialog cannot be dismissed outside its buttons. Confirming sends the delete request.
        MessageDialog.show(getString(R.string.deivce_eq_delected), null, getString(R.string.sure), getString(R.string.cancel)).setOkButtonClickListener((baseDialog, v) -> {
            deleteEQItem(eqItem);
            return false;
        }).setCancelButtonClickListener((baseDialog, v) -> {
            baseDialog.dismiss();
            return false;
        }).setCancelable(false);
    }

    private void deleteEQItem(DeviceShareEQItem eqItem) {
        // The delete request carries only the entry id.
        Map<String, Object> params = new HashMap<>();
        params.put("id", eqItem.getId());
        AppManager.getInstance().deleteShareEQ(params, new OnCloudListener<Boolean>() {
            @Override
            public void onCloudResponse(Boolean deleted) {
                // getString needs an attached fragment, so a result that arrives after the
                // fragment is detached is dropped.
                if (!isAdded()) return;
                if (deleted){
                    TipDialog.show(getString(R.string.operation_success), WaitDialog.TYPE.SUCCESS);
                    // isLoading is cleared so the reload triggered by this event is not dropped.
                    isLoading = false;
                    // onDeviceEvent turns 402 into a reload from page 1.
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_SHARE_EQ_UPDATED));
                }
            }

            @Override
            public void onCloudError(int code, String msg) {
                if (!isAdded()) return;
                TipDialog.show(getString(R.string.operation_failed) + msg, WaitDialog.TYPE.ERROR);
            }
        });
    }

    /**
     * Same data lookup and conversion as opening an entry. The parameters, offset, scheme and band
     * count are handed to EQAuditionHelper instead of starting a screen. A missing record or
     * invalid lists return before any tag is reset.
     */
    private void onEQItemAuditionClicked(DeviceShareEQItem eqItem) {
        ShareEQDataRes.Data eqData = findEQDataById(eqItem.getId());
        if (eqData == null){
            return;
        }
        MBEQParam[] params;
        try {
            params = convertEQDataToParams(eqData);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid shared EQ data: " + e.getMessage());
            return;
        }
        EQAuditionHelper.audition(schemeNo, bandCount, eqItem.getId(), params, eqData.getOffset());


        AppManager.getInstance().setCurrentEQTag(0);
        AppManager.getInstance().setAuditionEQTag(0);
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
    }

    /**
     * Returns the first record whose id matches. Returns null when no loaded page holds that id,
     * for example after a refresh has cleared the lists.
     */
    private ShareEQDataRes.Data findEQDataById(int id) {
        for (ShareEQDataRes.Data item : eqDataList) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Builds one MBEQParam per band from the parallel lists in a record. Example: freqs [100.4,
     * 1000.6], gains [2.0, -3.5], qs [0.7, 1.0] and filters [0, 1] give {freq 100, gain 2.0, q
     * 0.7, filter 0} and {freq 1001, gain -3.5, q 1.0, filter 1}.
     */
    private MBEQParam[] convertEQDataToParams(ShareEQDataRes.Data eqData) {
        if (eqData == null || eqData.getFreqs() == null || eqData.getGains() == null || eqData.getQs() == null || eqData.getFilterTypes() == null) {
            throw new IllegalArgumentException("EQData or its parameters cannot be null");
        }

        List<Double> freqs = eqData.getFreqs();
        List<Double> gains = eqData.getGains();
        List<Double> qs = eqData.getQs();
        List<Integer> filters = eqData.getFilterTypes();

        // The frequency, gain and Q lists must have equal length. The filter list may be longer,
        // and its extra entries are ignored. Three bands with four filters pass; three bands with
        // two filters throw.
        if (freqs.size() != gains.size() || gains.size() != qs.size() || filters.size() < freqs.size()) {
            throw new IllegalArgumentException("Mismatch in EQ parameter list sizes");
        }

        MBEQParam[] params = new MBEQParam[freqs.size()];
        for (int i = 0; i < freqs.size(); i++) {
            MBEQParam param = new MBEQParam();
            // Math.round returns a long, which is narrowed to int. For example, 1000.6 becomes
            // 1001.
            param.freq = (int) Math.round(freqs.get(i));
            param.gain = gains.get(i).floatValue();
            param.q = qs.get(i).floatValue();
            param.filter = filters.get(i);
            params[i] = param;
        }

        return params;
    }

    /**
     * Delivered on the main thread, so it can touch the views and the paging flags directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceEvent(DeviceEvent event) {
        switch (event.what) {
            // 402 reloads the list from page 1. Other codes are ignored.
            case DeviceEvent.EVENT_SHARE_EQ_UPDATED:
                // Resets paging exactly as a swipe refresh does, so page 1 is fetched again even
                // while another request is in flight.
                currentPage = 1;
                isLastPage = false;
                isLoading = false;
                loadEQItems();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEQItemEvent(DeviceEvent.UpdateEQItemEvent event) {
        // A value of -1 for like or collect means that field is left unchanged.
        int itemId = event.getItemId();
        int isLike = event.getIsLike();
        int isCollect = event.getIsCollect();


        // An id not found in the loaded rows is ignored.
        int position = findItemPositionById(itemId);
        if (position != -1) {
            DeviceShareEQItem item = eqItems.get(position);
            ShareEQDataRes.Data data = findEQDataById(itemId);

            if (isLike != -1) {
                item.setIsLike(isLike);
                // Example: 5 likes with isLike 1 becomes 6, and with isLike 0 becomes 4. A count
                // of 0 with isLike 0 stays at 0 because of the Math.max floor.
                int newLikes = item.getLikes() - 1;
                newLikes = Math.max(0, newLikes);

                if (isLike == 1){
                    newLikes = item.getLikes() + 1;
                }
                item.setLikes(newLikes);

                if (data != null){
                    data.setIsLike(isLike);

                    // When liking, the record's own count plus one is stored. When unliking, the
                    // record receives the value computed from the row.
                    if (isLike == 1){
                        newLikes = data.getLikes() + 1;
                    }
                    data.setLikes(newLikes);
                }
            }
            if (isCollect != -1) {
                item.setIsCollect(isCollect);
                // Same counting as for likes: plus one when collecting, and minus one floored at 0
                // when uncollecting.
                int newCollects = item.getCollects() - 1;
                newCollects = Math.max(0, newCollects);

                if (isCollect == 1){
                    newCollects = item.getCollects() + 1;
                }

                item.setCollects(newCollects);

                if (data != null){
                    data.setIsCollect(isCollect);

                    if (isCollect == 1){
                        newCollects = data.getCollects() + 1;
                    }
                    data.setCollects(newCollects);
                }
            }
            // Only this row is rebound, not the whole list.
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Returns the first adapter position whose item has this id, or -1 if there is none.
     */
    private int findItemPositionById(int id) {
        for (int i = 0; i < eqItems.size(); i++) {
            if (eqItems.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with the guarded registration in onCreateView, so each recreated view
        // registers once.
        EventBus.getDefault().unregister(this);  // Unregister from EventBus
    }
}
