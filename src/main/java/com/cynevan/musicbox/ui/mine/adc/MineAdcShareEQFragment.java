/*
 * Lists shared EQ presets returned page by page by getMineShareEQListPage, grouped into
 * MineShareEQGroup entries that each carry a pid, vid and names, in a RecyclerView with
 * pull-to-refresh and scroll-triggered paging. The scroll listener, the refresh listener and the
 * network callbacks all share currentPage, isLoading, isLastPage and loadGeneration. A refresh
 * bumps the generation so that replies from older requests are dropped. Tapping an item turns its
 * band lists into MBEQParam JSON and opens one of two setting activities, chosen by the product
 * scheme number. Like and collect results are posted as EventBus events, which this fragment also
 * receives to patch flags and counts in place.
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

public class MineAdcShareEQFragment extends Fragment implements MineAdcShareEQItemAdapter.OnEQItemClickListener, MineAdcShareEQItemAdapter.OnEQItemLongClickListener, MineAdcShareEQItemAdapter.OnEQOperationItemClickListener {
    
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MineAdcShareEQItemAdapter adapter;
    /**
     * The adapter holds this same list instance, so the list is only cleared and refilled, never
     * replaced; every change must be followed by a notify call.
     */
    private List<MineShareEQGroup> eqGroups = new ArrayList<>();
    /**
     * One-based page for the next request. The scroll listener increments it before requesting,
     * and an error rolls it back.
     */
    private int currentPage = 1;
    private boolean isLoading = false;
    /**
     * Set when a reply has no data or fewer than PAGE_SIZE entries; it stops scroll paging until a
     * refresh clears it.
     */
    private boolean isLastPage = false;
    /**
     * Each request captures this counter, and a refresh increments it. Callbacks whose captured
     * value no longer matches return without touching any state.
     */
    private int loadGeneration = 0;
    private final int PAGE_SIZE = 10;
    /**
     * Default used when no stored ProductInfo exists; an item click overwrites it, and the new
     * value persists for later clicks. It must stay numeric because onItemClick passes it to
     * Integer.parseInt.
     */
    private String schemeNo = "13";
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mine_adc_share_eq_fragment, container, false);
        recyclerView = view.findViewById(R.id.recycler_adc_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe_adc_refresh_layout);

        // Register for EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            // The isRegistered guard matters because EventBus throws when the same subscriber
            // registers twice. This pairs with the unregister in onDestroyView, so a recreated
            // view registers again.
            EventBus.getDefault().register(this);
        }
        
        return view;
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter and listeners are set up before the first load, so the first page's callback
        // has an adapter to notify.
        setupRecyclerView();
        setupSwipeRefresh();
        loadEQItems();
    }
    
    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new MineAdcShareEQItemAdapter(getContext(), eqGroups, this, this, this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(requireContext(), 1, 15, true));

        // Add scroll listener for pagination
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Skipping while a request is in flight keeps repeated scroll callbacks from
                // bumping currentPage again and again for one gesture.
                if (layoutManager == null || isLoading || isLastPage) {
                    return;
                }

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                // If we're at the end of the list, load more items
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0) {
                    currentPage++;
                    loadEQItems();
                }
            }
        });
    }
    
    private void setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Reset pagination
            loadGeneration++;
            isLoading = false;
            currentPage = 1;
            isLastPage = false;
            
            // Clear existing items
            eqGroups.clear();
            // Clearing and notifying before the reload empties the screen while page 1 is fetched.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            
            // Reload data
            loadEQItems();
        });
    }
    
    private void loadEQItems() {
        // Scroll callbacks fire many times per gesture. This flag keeps it to one accepted request
        // in flight.
        if (isLoading) {
            return;
        }
        
        isLoading = true;
        // Captured for the callbacks to compare against the current loadGeneration.
        final int generation = loadGeneration;

        CloudEQAPI.getInstance().getMineShareEQListPage(true, currentPage, PAGE_SIZE, new OnCloudListener<ShareEQDataRes>() {
            @Override
            public void onCloudError(int code, String msg) {
                // This is a stale reply from before a refresh. isLoading is left alone because the
                // refresh already reset it for its own request.
                if (generation != loadGeneration) {
                    return;
                }
                isLoading = false;
                // Undoes the scroll's increment so the next scroll retries the same page; page 1
                // stays at 1.
                if (currentPage > 1) {
                    currentPage--;
                }
                Log.e("MineAdcShareEQFragment", "Failed to fetch shared EQ items: " + msg);
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onCloudResponse(ShareEQDataRes response) {
                if (generation != loadGeneration) {
                    return;
                }
                isLoading = false;

                // Hide refresh indicator
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                // No data is treated as the end of the list, and items already shown are kept.
                if (response == null || response.getData() == null) {
                    isLastPage = true;
                    return;
                }

                // If first page, clear existing items
                if (currentPage == 1) {
                    eqGroups.clear();
                }

                // Add new items to the list
                for (ShareEQDataRes.Data data : response.getData()) {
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

                // Update adapter
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // Example: a full page of 10 leaves paging open, while 7 marks the last page. An
                // exactly full final page costs one extra request, which then returns fewer
                // entries or none.
                isLastPage = response.getData().size() < PAGE_SIZE;

            }
        });
    }
    
    @Override
    public void onItemClick(ShareEQDataRes.Data item) {
        if (item == null || getContext() == null) {
            return;
        }
        // A stored scheme number replaces the field's value; without one, the previous value or
        // the default is used.
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        if(productInfo != null){
            schemeNo = productInfo.getSchemeNo();
        }
        // Convert EQData parameters to MBEQParam array
        MBEQParam[] eqParams = convertEQDataToParams(item);
        
        // Convert to JSON string
        String eqParamsJson = new Gson().toJson(eqParams);
        
        // Get author name from user info
        String authorName = "";
        // The author name stays empty when the item has no user info.
        if (item.getUserInfo() != null) {
            authorName = item.getUserInfo().getNickName();
        }

        Intent intent ;
        // Scheme numbers 17, 19, 999, 22, 23 and 30 open the KT setting screen, and any other
        // number opens the standard one. Example: a stored "22" goes to KT, and the default "13"
        // goes to the standard screen.
        if(schemeNo.equals("17") || schemeNo.equals("19") || schemeNo.equals("999") 
            || schemeNo.equals("22")
            || schemeNo.equals("23")
            || schemeNo.equals("30")
        ){
            intent = new Intent(getContext(), DeviceAdcShareKTEQSettingActivity.class);
        }else{
            intent = new Intent(getContext(), DeviceAdcShareEQSettingActivity.class);
        }
        // eq_id and eq_index both carry the item id, and the three name extras all carry the
        // title.
        intent.putExtra("eq_id", item.getId());
        intent.putExtra("eq_index", item.getId()); // Use ID as index
        intent.putExtra("eq_name", item.getTitle());
        intent.putExtra("eq_time", item.getCreateTime());
        intent.putExtra("eq_author", authorName);
        intent.putExtra("eq_description", item.getDescription());
        intent.putExtra("eq_name_cn", item.getTitle());
        intent.putExtra("eq_name_en", item.getTitle());
        intent.putExtra("eq_params", eqParamsJson);
        intent.putExtra("eq_offset", item.getOffset());
        
        // Pass interactive data
        intent.putExtra("eq_likes", item.getLikes());
        intent.putExtra("eq_collects", item.getCollects());
        intent.putExtra("eq_commentsNum", item.getCommentsNum());
        intent.putExtra("eq_watching", item.getWatching());
        intent.putExtra("eq_isLikes", item.getIsLike());
        intent.putExtra("eq_isCollects", item.getIsCollect());
        // The band count sent is the item's channel number.
        intent.putExtra("band_count", item.getChannelNum());
        intent.putExtra("eq_author_id", item.getUserInfo()!=null ? item.getUserInfo().getId():0);
        intent.putExtra("eq_source", 4); // Source type for mine shared EQ
        // Integer.parseInt throws NumberFormatException if schemeNo is not numeric.
        intent.putExtra("SchemeNo", Integer.parseInt(schemeNo));

        startActivity(intent);
    }
    
    @Override
    public void onItemLongClick(ShareEQDataRes.Data item) {
    }

    @Override
    public void onOperationItemClick(EQOperationItem operationItem, ShareEQDataRes.Data item) {
        // The tag is cast to String and switched on; tags other than the four cases below do
        // nothing.
        String tag = (String) operationItem.getTag();

        switch (tag) {
            case "like":
                // Handle like action
                CloudEQAPI.getInstance().addAndCancelShareEQLike(true, item.getId(), item.getIsLike(), new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes result) {
                        // The server message is shown on both outcomes, with the icon chosen by
                        // result.code.
                        TipDialog.show(result.msg, result.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        // Update the local data
                        if (result.code == 0) {
                            // Example: isLike 1 becomes 0 in the event. The -1 leaves collect
                            // unchanged. Posting through EventBus lets this fragment's subscriber
                            // and any other registered subscriber update their own copies.
                            EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(item.getId(), item.getIsLike() == 1? 0:1, -1));
                        }
                    }

                    @Override
                    public void onCloudError(int code, String msg) {
                        TipDialog.show(msg, WaitDialog.TYPE.ERROR);
                    }
                });
                break;
            case "collect":
                // Handle collect action
                CloudEQAPI.getInstance().addAndCancelShareEQCollect(true, item.getId(), item.getIsCollect(), new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes result) {
                        TipDialog.show(result.msg, result.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        // Update the local data
                        if (result.code == 0) {
                            // This mirrors the like case: the collect flag is flipped and -1
                            // leaves like unchanged.
                            EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(item.getId(), -1, item.getIsCollect() == 1? 0:1));
                        }
                    }

                    @Override
                    public void onCloudError(int code, String msg) {
                        TipDialog.show(msg, WaitDialog.TYPE.ERROR);
                    }
                });
                break;
            case "comment":
                if(getContext() != null){
                    Intent intent = new Intent(getContext(), EQCommentListActivity.class);
                    intent.putExtra("eq_id", item.getId());
                    // isAdc tells the comment list that this EQ comes from the ADC share list.
                    intent.putExtra("isAdc", true);
                    startActivity(intent);
                }
                break;
            case "report":
                if (getContext() != null) {
                    UserRes user = UserManager.getInstance().getUser();
                    // Compares the EQ's user id with the stored user's id; a match shows a tip and
                    // stops before the report screen opens.
                    if(item.getUserId() == user.getData().userId){
                        TipDialog.show(getString(R.string.report_self_tips), WaitDialog.TYPE.ERROR);
                        return;
                    }
                    Intent intent = new Intent(getContext(), ReportEQActivity.class);
                    intent.putExtra("eq_id", item.getId());
                    intent.putExtra("eq_name", item.getTitle());
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Convert EQData parameters to MBEQParam array
     * 
     * @param eqData EQData containing EQ parameters
     * @return Array of MBEQParam objects
     * @throws IllegalArgumentException if EQ data is null or parameters don't match
     */
    private MBEQParam[] convertEQDataToParams(ShareEQDataRes.Data eqData) {
        // Validate input
        if (eqData == null || eqData.getFreqs() == null || eqData.getGains() == null || eqData.getQs() == null) {
            throw new IllegalArgumentException("EQData or its parameters cannot be null");
        }

        List<Double> freqs = eqData.getFreqs();
        List<Double> gains = eqData.getGains();
        List<Double> qs = eqData.getQs();
        List<Integer> filterTypes = eqData.getFilterTypes();

        // Validate that all arrays have the same size
        if (freqs.size() != gains.size() || gains.size() != qs.size()) {
            throw new IllegalArgumentException("Mismatch in EQ parameter list sizes");
        }

        MBEQParam[] mbeqParams = new MBEQParam[freqs.size()];

        for (int i = 0; i < freqs.size(); i++) {
            MBEQParam eqParam = new MBEQParam();
            // The frequency is rounded to the nearest integer, for example 62.5 to 63 and 1000.4
            // to 1000. Gain and Q are narrowed to float.
            eqParam.freq = (int) Math.round(freqs.get(i));
            eqParam.gain = gains.get(i).floatValue();
            eqParam.q = qs.get(i).floatValue();
            eqParam.filter = filterTypes.get(i);

            mbeqParams[i] = eqParam;
        }

        return mbeqParams;
    }

    /**
     * Find the position of an EQ item in the adapter
     */
    private int findItemPosition(ShareEQDataRes.Data eqItem) {
        // Counts positions as if each group takes one header row followed by its children,
        // starting from 0.
        int position = 0;

        for (int groupIndex = 0; groupIndex < eqGroups.size(); groupIndex++) {
            MineShareEQGroup group = eqGroups.get(groupIndex);
            List<ShareEQDataRes.Data> children = group.getShareEqInfoList();

            for (int childIndex = 0; childIndex < children.size(); childIndex++) {
                // Matches by id, and the first match in list order wins.
                if (children.get(childIndex).getId() == eqItem.getId()) {
                    // Calculate position by adding group positions and item position
                    for (int i = 0; i < groupIndex; i++) {
                        // Example: groups of 3 and 2 children with the target as the second child
                        // of group 1 give (1 + 3) + 1 + 1 = 6.
                        position += 1 + eqGroups.get(i).getShareEqInfoList().size();
                    }
                    position += 1 + childIndex; // +1 for group header
                    return position;
                }
            }
        }

        return -1; // Not found
    }

    /**
     * MAIN thread mode keeps the list changes and adapter notifications on the UI thread. This
     * fragment receives the events it posts itself as well.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEQItemEvent(DeviceEvent.UpdateEQItemEvent event) {
        // Find and update the corresponding item in the data list
        int itemId = event.getItemId();
        // A value of -1 in either field means that flag is unchanged.
        int isLike = event.getIsLike();
        int isCollect = event.getIsCollect();
        
        for (MineShareEQGroup group : eqGroups) {
            for (ShareEQDataRes.Data item : group.getShareEqInfoList()) {
                if (item.getId() == itemId) {
                    // Update the item
                    if (isLike != -1) {
                        item.setIsLike(isLike);
                        // Update likes count
                        int likesCount = Math.max(0, item.getLikes() - 1);
                        if (isLike == 1) {
                            likesCount = item.getLikes() + 1;
                        }
                        item.setLikes(likesCount);
                    }
                    if (isCollect != -1) {
                        item.setIsCollect(isCollect);
                        // Update collects count
                        int collectsCount = Math.max(0, item.getCollects() - 1);
                        if (isCollect == 1) {
                            collectsCount = item.getCollects() + 1;
                        }
                        item.setCollects(collectsCount);
                    }
                    // This rescans all groups from the start to turn the item into a flat adapter
                    // position.
                    int position = findItemPosition(item);
                    if (position != -1 && adapter != null) {
                        adapter.notifyItemChanged(position);
                    }
                    // The break leaves only the inner loop, so an item with the same id in another
                    // group is updated too.
                    break; // Found in this group, continue with the next group
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregister from EventBus
        if (EventBus.getDefault().isRegistered(this)) {
            // Unregistering here stops update events from reaching the fragment while it has no
            // view.
            EventBus.getDefault().unregister(this);
        }
    }
}
