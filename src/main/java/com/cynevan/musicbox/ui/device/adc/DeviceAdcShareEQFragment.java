/*
 * Shows a paged, pull-to-refresh list of shared EQ presets fetched from the cloud, and lets the
 * user like, collect, comment on, report, open or delete each one. loadEQItems fetches one page at
 * a time. It keeps the raw server records in eqDataList and builds display rows from them in
 * eqItems, which the adapter renders. Scrolling to the end advances currentPage. Pull-to-refresh
 * and EVENT_SHARE_EQ_UPDATED restart from page 1. The isLoading, isLastPage and loadGeneration
 * fields keep overlapping fetches from corrupting the lists. Like and collect replies come back
 * through UpdateEQItemEvent, which this fragment also subscribes to, so both lists are patched in
 * place without a reload.
 */
package com.cynevan.musicbox.ui.device.adc;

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
import com.cynevan.musicbox.base.view.EQOperationItem;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.CloudEQAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.cb.MBEQParam;
import com.cynevan.musicbox.ui.device.EQCommentListActivity;
import com.cynevan.musicbox.ui.device.adc.adapter.DeviceAdcShareEQItemAdapter;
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

/**
 * Subscribed to EventBus from onCreateView until onDestroyView, so it receives both the share-EQ
 * reload event and the per-item like/collect updates.
 */
public class DeviceAdcShareEQFragment extends Fragment {

    private static final String TAG = "DeviceAdcShareEQFragment";

    private RecyclerView recyclerViewEQ;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DeviceAdcShareEQItemAdapter adapter;

    /**
     * The adapter is given this exact list instance, so it is only ever cleared and appended in
     * place, never reassigned.
     */
    private final List<DeviceShareEQItem> eqItems = new ArrayList<>();
    /**
     * Raw server records, appended in the same order as eqItems; tap handling and like/collect
     * counters look records up here by id.
     */
    private final List<ShareEQDataRes.Data> eqDataList = new ArrayList<>();

    /**
     * One-based page number; a scroll-triggered load increments it first, and a failed load rolls
     * it back.
     */
    private int currentPage = 1;
    private boolean isLoading = false;
    /**
     * Set when a page returns fewer than PAGE_SIZE records or no data; it stops further
     * scroll-triggered loads until a reset to page 1.
     */
    private boolean isLastPage = false;
    /**
     * Each load captures an incremented copy of this counter, and a callback whose copy no longer
     * matches is dropped. For example, if page 3 is in flight as generation 4 and a refresh starts
     * generation 5, the late page 3 reply is ignored.
     */
    private int loadGeneration = 0;
    private final int PAGE_SIZE = 10;
    
    /**
     * Replaced by the stored product info in onCreateView when it exists, and again by the tapped
     * record's channel count before a settings screen opens.
     */
    private int bandCount = 5; // Default band count, can be modified
    private String schemeNo = "13"; // Default scheme number, can be modified

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Read each time the view is created, so the scheme number used for routing taps follows
        // the stored product.
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (productInfo != null) {
            schemeNo = productInfo.getSchemeNo();
            bandCount = productInfo.getChannelNum();
        }
        // greenrobot EventBus throws if the same subscriber registers twice, so recreating the
        // view must not register again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.device_adc_share_eq_fragment, container, false);
        
        recyclerViewEQ = root.findViewById(R.id.recycler_view_adc_eq_share);
        swipeRefreshLayout = root.findViewById(R.id.swipe_adc_eq_share_refresh_layout);

        // The adapter must exist before the first load, because the load's reply calls
        // adapter.notifyDataSetChanged.
        setupRecyclerView();
        setupSwipeRefresh();

        // Load initial data
        loadEQItems();
 
        return root;
    }

    private void setupRecyclerView() {
        recyclerViewEQ.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewEQ.addItemDecoration(new GridSpacingItemDecoration(requireContext(), 1, 15, true));
        // Receives eqItems by reference, plus separate callbacks for tap, long-press and the
        // per-row operation buttons.
        adapter = new DeviceAdcShareEQItemAdapter(getContext(), eqItems,
                this::onEQItemClicked,
                this::onEQItemLongClicked,
                this::onEQOperationItemClicked);
        recyclerViewEQ.setAdapter(adapter);

        // Setup scroll listener for infinite loading
        recyclerViewEQ.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // No new page is requested while a fetch is pending or after the last page has
                // arrived.
                if (layoutManager != null && !isLoading && !isLastPage) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // Fires once the last visible row reaches the end. For example, with 10 items,
                    // first visible position 4 and 6 children visible, 4 + 6 >= 10 and page 2 is
                    // requested. The check against zero excludes the -1 that is returned when
                    // nothing is laid out.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0) {
                        currentPage++;
                        loadEQItems();
                    }
                }
            }
        });
    }

    private void onEQOperationItemClicked(EQOperationItem operationItem, DeviceShareEQItem item) {
        // The row's tag selects the action; a tag matching no case does nothing.
        String tag = (String) operationItem.getTag();
        switch (tag) {
            case "like":
                // Sends the current like state so the server can toggle it. On success it posts
                // the flipped state, with -1 for collect, meaning "leave unchanged".
                CloudEQAPI.getInstance().addAndCancelShareEQLike(true, item.getId(), item.getIsLike(), new OnCloudListener<BaseRes>() {
                            @Override
                            public void onCloudResponse(BaseRes response) {
                                // Shows the server's message in both cases, styled as success only
                                // when the code is 0.
                                TipDialog.show(response.msg, response.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                                if (response.code == 0)
                                    EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(item.getId(), item.getIsLike()==1?0:1 , -1));
                            }

                            @Override
                            public void onCloudError(int code, String msg) {
                                TipDialog.show(msg, WaitDialog.TYPE.ERROR);
                            }
                        });
                break;
            case "collect":
                // Mirrors the like case: sends the current collect state and on success posts the
                // flipped collect state with -1 for like.
                CloudEQAPI.getInstance().addAndCancelShareEQCollect(true, item.getId(), item.getIsCollect(), new OnCloudListener<BaseRes>() {
                            @Override
                            public void onCloudResponse(BaseRes response) {
                                TipDialog.show(response.msg, response.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                                if (response.code == 0)
                                    EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(item.getId(), -1,item.getIsCollect()==1?0:1));
                            }

                            @Override
                            public void onCloudError(int code, String msg) {
                                TipDialog.show(msg, WaitDialog.TYPE.ERROR);
                            }
                        });
                break;
            case "comment":
                // Opens the comment list for this preset; the isAdc extra marks it as coming from
                // this list.
                Intent intent = new Intent(getContext(), EQCommentListActivity.class);
                intent.putExtra("eq_id", item.getId());
                intent.putExtra("isAdc", true);
                startActivity(intent);
                break;
            case "report":
                // Shows a fixed message styled as an error; no request is sent.
                TipDialog.show(getString(R.string.report_self_tips), WaitDialog.TYPE.ERROR);
                break;
        }
    }

    private void setupSwipeRefresh() {
        // Clears isLoading so a refresh can start even while another fetch is pending. The
        // generation bump inside loadEQItems then makes that older fetch's reply be ignored.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Reset pagination and reload data
            currentPage = 1;
            isLastPage = false;
            isLoading = false;
            loadEQItems();
        });
    }

    /**
     * Only one fetch runs at a time. Both callbacks clear the flag; callbacks of a superseded fetch are ignored.
     */
    private void loadEQItems() {
        // Rejects a call while a fetch is pending; every path that wants to force a reload clears
        // the flag first.
        if (isLoading)
            return;

        isLoading = true;
        final int generation = ++loadGeneration;

        // Fetch shared EQ list from API
        AppManager.getInstance().fetchAdcShareEQList(currentPage, PAGE_SIZE, new OnCloudListener<ShareEQDataRes>() {
            @Override
            public void onCloudError(int code, String msg) {
                if (generation != loadGeneration)
                    return;
                isLoading = false;
                // Steps back so the next scroll retries the same page; page 1 is never decremented
                // below 1.
                if (currentPage > 1)
                    currentPage--;
                Log.e(TAG, "Failed to fetch shared EQ items: " + msg);
                // Stops the pull-to-refresh spinner even when the fetch failed.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onCloudResponse(ShareEQDataRes response) {
                if (generation != loadGeneration)
                    return;
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);

                if (response != null && response.getData() != null) {
                    // Old rows are cleared only when page 1's reply arrives, so they stay visible
                    // during a refresh.
                    if (currentPage == 1) {
                        // Clear existing data on first page
                        eqDataList.clear();
                        eqItems.clear();
                    }

                    // Add new data
                    eqDataList.addAll(response.getData());

                    // Convert to DeviceShareEQItem format
                    for (ShareEQDataRes.Data eqData : response.getData()) {
                        // A record without user info gets an empty author name and user id 0.
                        String nickName = ""; // Default empty string
                        int userId = 0; // Default 0

                        if (eqData.getUserInfo() != null) {
                            nickName = eqData.getUserInfo().getNickName();
                            userId = eqData.getUserInfo().getId();
                        }
                        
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
                                userId,
                                eqData.getCommentsNum()
                                ));
                    }

                    // The whole list is redrawn, because page 1 may have replaced every row.
                    adapter.notifyDataSetChanged();

                    // Check if this is the last page
                    isLastPage = response.getData().size() < PAGE_SIZE;
                } else {
                    // A null response or null data list is treated as the end of the list.
                    isLastPage = true;
                }
            }
        });
    }

    private void onEQItemClicked(@NonNull DeviceShareEQItem item) {
        // Find the corresponding ShareEQDataRes.Data object
        ShareEQDataRes.Data selectedData = findEQDataById(item.getId());
        if (selectedData != null) {
            // Overwrites the fragment-wide band count with this record's channel count, which is
            // sent as band_count.
            bandCount = selectedData.getChannelNum(); // Get band count from the selected data
            // Set the current EQ preset to the selected data parameters
            MBEQParam[] eqParams = convertEQDataToParams(selectedData);

            // Convert EQ params to JSON string
            String eqParamsJson = new Gson().toJson(eqParams);
            // A fixed set of scheme numbers routes to the KT settings screen; every other scheme
            // uses the standard screen. Both screens receive the same extras.
            if(schemeNo.equals("17") || schemeNo.equals("19") || schemeNo.equals("999") || schemeNo.equals("22") || schemeNo.equals("23") || schemeNo.equals("30")){
                Intent intent = new Intent(getContext(), DeviceAdcShareKTEQSettingActivity.class);
                intent.putExtra("eq_id", selectedData.getId());
                intent.putExtra("eq_index", item.getId());
                intent.putExtra("eq_name", selectedData.getTitle());
                intent.putExtra("eq_time", selectedData.getCreateTime());
                String authorName = "";
                int userId = 0;
                if (selectedData.getUserInfo() != null) {
                    authorName = selectedData.getUserInfo().getNickName();
                    userId = selectedData.getUserInfo().getId();
                }
                intent.putExtra("eq_author", authorName);
                intent.putExtra("eq_description", selectedData.getDescription());
                // The title fills the name, the Chinese name and the English name alike.
                intent.putExtra("eq_name_cn", selectedData.getTitle());
                intent.putExtra("eq_name_en", selectedData.getTitle());
                intent.putExtra("eq_params", eqParamsJson);
                intent.putExtra("eq_offset", selectedData.getOffset());
                intent.putExtra("eq_likes", selectedData.getLikes());
                intent.putExtra("eq_collects", selectedData.getCollects());
                intent.putExtra("eq_commentsNum", selectedData.getCommentsNum());
                intent.putExtra("eq_isLikes", selectedData.getIsLike());
                intent.putExtra("eq_isCollects", selectedData.getIsCollect());
                intent.putExtra("eq_watching", selectedData.getWatching());
                intent.putExtra("eq_source", 4);
                intent.putExtra("band_count", bandCount);
                intent.putExtra("eq_author_id", userId);
                // The string scheme number is parsed to an int for the receiving screen.
                intent.putExtra("SchemeNo", Integer.parseInt(schemeNo));
                startActivity(intent);
            } else{
                Intent intent = new Intent(getContext(), DeviceAdcShareEQSettingActivity.class);
                intent.putExtra("eq_id", selectedData.getId());
                intent.putExtra("eq_index", item.getId());
                intent.putExtra("eq_name", selectedData.getTitle());
                intent.putExtra("eq_time", selectedData.getCreateTime());
                String authorName = "";
                int userId = 0;
                if (selectedData.getUserInfo() != null) {
                    authorName = selectedData.getUserInfo().getNickName();
                    userId = selectedData.getUserInfo().getId();
                }
                intent.putExtra("eq_author", authorName);
                intent.putExtra("eq_description", selectedData.getDescription());
                intent.putExtra("eq_name_cn", selectedData.getTitle());
                intent.putExtra("eq_name_en", selectedData.getTitle());
                intent.putExtra("eq_params", eqParamsJson);
                intent.putExtra("eq_offset", selectedData.getOffset());
                intent.putExtra("eq_likes", selectedData.getLikes());
                intent.putExtra("eq_collects", selectedData.getCollects());
                intent.putExtra("eq_commentsNum", selectedData.getCommentsNum());
                intent.putExtra("eq_isLikes", selectedData.getIsLike());
                intent.putExtra("eq_isCollects", selectedData.getIsCollect());
                intent.putExtra("eq_watching", selectedData.getWatching());
                intent.putExtra("eq_source", 4);
                intent.putExtra("band_count", bandCount);
                intent.putExtra("eq_author_id", userId);
                intent.putExtra("SchemeNo", Integer.parseInt(schemeNo));
                startActivity(intent);
            }
            // Make sure we add the watching tag to the selected EQ item
            CloudEQAPI.getInstance().addEQWatchingWithTag(true, selectedData.getId(), new OnCloudListener<BaseRes>() {
                @Override
                public void onCloudError(int code, String msg) {
                    // Handle error - silent fail for tagging purposes
                }

                @Override
                public void onCloudResponse(BaseRes response) {
                    // Successfully tagged
                }
            });
        }

        // Runs whether or not a matching record was found. It clears the current EQ tag and marks
        // this item id as the one being auditioned.
        AppManager.getInstance().setCurrentEQTag(0);
        AppManager.getInstance().setAuditionAdcEQTag(item.getId());

        // Notify that an ADC EQ item was selected
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
    }

    /**
     * Long-press asks for confirmation, and only the OK button goes on to delete.
     */
    private void onEQItemLongClicked(@NonNull DeviceShareEQItem item) {
        MessageDialog.show(getString(R.string.deivce_eq_delected),
                        null, getString(R.string.sure), getString(R.string.cancel))
                .setOkButtonClickListener((dialog, v) -> {
                    // Handle OK button click
                    deleteEQItem(item);
                    return false;
                })
                .setCancelButtonClickListener((dialog, v) -> {
                    // Handle Cancel button click
                    dialog.dismiss();
                    return false;
                })
                .setCancelable(false);
    }

    /**
     * Sends only the item id. On success it posts EVENT_SHARE_EQ_UPDATED, which onDeviceEvent
     * handles by reloading from page 1. A false result shows nothing.
     */
    private void deleteEQItem(@NonNull DeviceShareEQItem item) {
        // Call API to delete the EQ item
        Map<String, Object> reqData = new HashMap<>();
        reqData.put("id", item.getId());
        AppManager.getInstance().deleteShareEQ(true, reqData, new OnCloudListener<Boolean>() {
            @Override
            public void onCloudResponse(Boolean success) {
                if (success) {
                    TipDialog.show(getString(R.string.operation_success), WaitDialog.TYPE.SUCCESS);
                    isLoading = false; // Reset loading state
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_SHARE_EQ_UPDATED));
                }
            }

            @Override
            public void onCloudError(int code, String msg) {
                // The server's message is appended directly after the localized failure text.
                TipDialog.show(getString(R.string.operation_failed) + msg, WaitDialog.TYPE.ERROR);
            }
        });
    }


    /**
     * Linear search that returns the first record with the id, or null when none matches.
     */
    private ShareEQDataRes.Data findEQDataById(int id) {
        for (ShareEQDataRes.Data data : eqDataList) {
            if (data.getId() == id) {
                return data;
            }
        }
        return null;
    }

    /**
     * Builds one MBEQParam per band index from parallel lists. Frequencies are rounded to the
     * nearest integer, so 62.5 becomes 63, and gain and Q become floats.
     */
    private MBEQParam[] convertEQDataToParams(ShareEQDataRes.Data eqData) {
        // Safety check to prevent NPE
        if (eqData == null || eqData.getFreqs() == null || eqData.getGains() == null || eqData.getQs() == null) {
            throw new IllegalArgumentException("EQData or its parameters cannot be null");
        }

        // Convert frequency, gain, and q parameters to MBEQParam array
        List<Double> freqs = eqData.getFreqs();
        List<Double> gains = eqData.getGains();
        List<Double> qs = eqData.getQs();
        List<Integer> filterTypes = eqData.getFilterTypes();
        // Ensure all lists have the same size
        if (freqs.size() != gains.size() || gains.size() != qs.size()) {
            throw new IllegalArgumentException("Mismatch in EQ parameter list sizes");
        }

        MBEQParam[] eqParams = new MBEQParam[freqs.size()];
        for (int i = 0; i < freqs.size(); i++) {
            MBEQParam param = new MBEQParam();
            param.freq = (int) Math.round(freqs.get(i));
            param.gain = gains.get(i).floatValue();
            param.q = qs.get(i).floatValue();
            param.filter = filterTypes.get(i);
            eqParams[i] = param;
        }

        return eqParams;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceEvent(DeviceEvent event) {
        // Reloads from the first page. A load in flight is superseded and its late reply ignored.
        if(event.what == DeviceEvent.EVENT_SHARE_EQ_UPDATED) {
            // Refresh the EQ items when UI refresh event is received
            currentPage = 1;
            isLastPage = false;
            isLoading = false;
            loadEQItems();
        }
    }

    // Applies like/collect changes to the matching item
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEQItemEvent(DeviceEvent.UpdateEQItemEvent event) {
        int itemId = event.getItemId();
        int isLike = event.getIsLike();
        int isCollect = event.getIsCollect();
        // Find the position and update the item
        int position = findItemPositionById(itemId);
        // Does nothing if the item is no longer in the list, for example after a refresh removed
        // it.
        if (position != -1) {
            DeviceShareEQItem item = eqItems.get(position);

            // Update properties based on event type
            ShareEQDataRes.Data eqDataRes = findEQDataById(itemId);
            if(isLike != -1) {
                item.setIsLike(isLike);
                // Update the likes count
                int likesCount = Math.max(0, item.getLikes()-1);
                item.setLikes(isLike == 1 ? item.getLikes()+1 : likesCount);
                if(eqDataRes != null) {
                    // Update the corresponding data in eqDataList
                    eqDataRes.setIsLike(isLike);
                    eqDataRes.setLikes(isLike == 1 ? eqDataRes.getLikes()+1 : likesCount);
                }
            }
            if(isCollect != -1) {
                item.setIsCollect(isCollect);
                // Update the collects count
                int collectsCount = Math.max(0, item.getCollects()-1);
                item.setCollects(isCollect == 1 ? item.getCollects()+1 : collectsCount);
                if(eqDataRes != null) {
                    // Update the corresponding data in eqDataList
                    eqDataRes.setIsCollect(isCollect);
                    eqDataRes.setCollects(isCollect == 1 ? eqDataRes.getCollects()+1 : collectsCount);
                }
            }
            // Notify adapter of the change
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Returns the adapter position of the first row with the id, or -1 when none matches.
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
        // Pairs with the registration in onCreateView, so bus events stop reaching this fragment
        // once its views are gone.
        EventBus.getDefault().unregister(this);
    }
}
