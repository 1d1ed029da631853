/*
 * Shows equalizer presets from the cloud in two list screens: the outer fragment pages through the
 * online list with an optional search name, and the static nested fragment pages through the
 * shared list and lets a row be deleted by long press. Each fragment keeps raw records in
 * eqDataList and display rows in eqItems. loadEQItems fills both lists together, and later lookups
 * match them by id. A row click converts the record's bands to JSON and opens a settings activity
 * picked by schemeNo. Like and collect go through the cloud API and return as an EventBus
 * UpdateEQItemEvent that every registered fragment receives; each fragment registers in
 * onCreateView and unregisters in onDestroyView.
 */
package com.cynevan.musicbox.ui.device.adc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.cynevan.musicbox.ui.device.EQCommentListActivity;
import com.cynevan.musicbox.ui.device.adapter.DeviceShareEQItemAdapter;
import com.cynevan.musicbox.ui.device.kt1213.DeviceKT1213AdcEQSettingActivity;
import com.cynevan.musicbox.ui.device.kt1213.Kt1213AdcEqSupport;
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
 * Online list screen whose paging state (currentPage, isLoading, loadToken, isLastPage) is shared
 * by the scroll listener, the search bar, pull to refresh and the EventBus handler, all of which
 * end in loadEQItems.
 */
public class DeviceAdcOnlineEQFragment extends Fragment {


    private static final String TAG = "DeviceAdcOnlineEQFragment";
    private RecyclerView recyclerViewEQ;
    private DeviceShareEQItemAdapter adapter;
    /**
     * Display rows, one per entry of eqDataList and in the same order, since both are cleared on
     * page 1 and appended from the same reply; the list is changed in place and never reassigned.
     */
    private List<DeviceShareEQItem> eqItems = new ArrayList<>();
    /**
     * Raw records from the cloud, kept so a click or an update event can reach the full band data,
     * offset and counts of a row through findEQDataById.
     */
    private List<ShareEQDataRes.Data> eqDataList = new ArrayList<>();
    /**
     * One-based page number of the next or pending request; the scroll listener raises it before
     * loading and an error lowers it again, so a failed page is asked for once more on the next
     * scroll.
     */
    private int currentPage = 1; // 当前页数
    /**
     * True from the start of a request until its current-token reply or error arrives; while set,
     * the scroll listener loads nothing and loadEQItems refuses any page but 1.
     */
    private boolean isLoading = false; // 标记是否正在加载数据
    /**
     * Raised by each request and captured as its token, so a reply whose token no longer matches
     * is dropped. Example: page 2 is in flight with token 4, a refresh sends page 1 with token 5,
     * and the late page 2 reply sees 4 != 5 and returns.
     */
    private int loadToken = 0; // 标识最新一次请求
    /**
     * Set when a reply carries fewer than PAGE_SIZE items or no data; reset by search, refresh and
     * the share-updated event, and read only by the scroll listener.
     */
    private boolean isLastPage = false; // 标记是否为最后一页
    /**
     * Sent as the page size; a reply shorter than this ends paging.
     */
    private final int PAGE_SIZE = 10; // 每页条数
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Search name sent with every online request; a search replaces it and a refresh empties it,
     * so paging after a search keeps filtering by the same name.
     */
    private String eqName = "";
    /**
     * Band count passed to the settings page as band_count; starts at 5 from the constructor, then
     * takes the stored product's channel count and later the clicked record's, except that scheme
     * "29" always gives 8.
     */
    int bandCount; // 声道数（从数据中获取）
    /**
     * Scheme number that picks the settings page on click and is sent as the SchemeNo extra
     * through Integer.parseInt, so it must hold an integer; stays "13" when no product info is
     * stored.
     */
    private String schemeNo = "13";

    private CustomEQSearchBar customEQSearchBar;

    /**
     * Sets the fallback band count used until product info or a clicked record supplies one.
     */
    public DeviceAdcOnlineEQFragment() {
        bandCount = 5;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onDestroyView unregisters, so each new view registers again; the check keeps a second
        // register call away from an instance that is still registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // With no stored product the defaults stay: scheme "13" and 5 bands.
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (productInfo != null) {
            schemeNo = productInfo.getSchemeNo();
            // SchemeNo=29 固定为 8 个频段
            bandCount = "29".equals(schemeNo) ? 8 : productInfo.getChannelNum();
        }
        View root = inflater.inflate(R.layout.device_online_eq_fragment, container, false);
        recyclerViewEQ = root.findViewById(R.id.recycler_view_eq_online);
        swipeRefreshLayout = root.findViewById(R.id.swipe_eq_online_refresh_layout);
        customEQSearchBar = root.findViewById(R.id.custom_eq_search_bar);
        // Without the search bar only paging and refresh work, and eqName is changed only by
        // refresh.
        if (customEQSearchBar != null) {
            customEQSearchBar.setSearchHint(getString(R.string.device_eq_search_title));
            customEQSearchBar.setOnSearchClickListener(new CustomEQSearchBar.OnSearchClickListener() {
                @Override
                public void onSearchClick(String query) {
                    // 搜索功能
                    eqName = query;
                    // Going back to page 1 lets loadEQItems start even while an older request
                    // runs, and the new token makes that older reply ignored, so results for the
                    // new name replace the list instead of joining it.
                    currentPage = 1; // 重置页数
                    isLastPage = false; // 重置加载标记
                    loadEQItems();
                }
            });
        } else {
            Log.e(TAG, "CustomEQSearchBar is null!");
        }

        // The adapter and the refresh layout must exist before the first load, because the reply
        // handlers call adapter.notifyDataSetChanged and swipeRefreshLayout.setRefreshing.
        setupRecyclerView();
        setupSwipeRefresh();
        loadEQItems(); // 初始加载数据
        return root;
    }

    private void setupRecyclerView() {
        recyclerViewEQ.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewEQ.addItemDecoration(new GridSpacingItemDecoration(requireContext(), 1, 15, true));
        // No long-click handler is passed, so rows of the online list offer no delete; clicks go
        // to onEQItemClicked and the like, collect, comment and report buttons to
        // onEQOperationItemClicked.
        adapter = new DeviceShareEQItemAdapter(getContext(), eqItems, this::onEQItemClicked ,null, this::onEQOperationItemClicked);
        recyclerViewEQ.setAdapter(adapter);

        // 添加滚动监听
        recyclerViewEQ.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // No page is asked for while one is loading or after the last page.
                if (layoutManager != null && !isLoading && !isLastPage) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // 当用户滚动到底部时加载下一页
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0) {
                        // isLoading was false in the check above, so loadEQItems does not drop
                        // this call.
                        currentPage++;
                        loadEQItems();
                    }
                }
            }
        });
    }

    private void setupSwipeRefresh() {
        // Pull to refresh starts over from page 1 without a search name; the spinner stops in
        // either callback of the resulting request.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            currentPage = 1; // 重置页数
            isLastPage = false; // 重置加载标记
            // 调用清空搜索框的方法
            eqName = "";
            if (customEQSearchBar != null) {
                customEQSearchBar.clearSearchInput();
            } else {
                Log.e(TAG, "CustomEQSearchBar is null in setupSwipeRefresh!");
            }
            loadEQItems();
        });
    }

    /**
     * Dispatches a row button by the String tag of the clicked operation item; a tag other than
     * like, collect, comment or report does nothing.
     */
    private void onEQOperationItemClicked(EQOperationItem ei, DeviceShareEQItem entity) {
        String tag = (String) ei.getTag();
        switch (tag) {
            case "like":
                // The request gets the current like state. On a code-0 response, the posted event
                // carries the flipped state (1 becomes 0, anything else becomes 1) and -1 for the
                // collect field so that field is left unchanged.
                CloudEQAPI.getInstance().addAndCancelShareEQLike(true, entity.getId(), entity.getIsLike(), new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes result) {
                        // The tip shows the server message for any reply, styled as success only
                        // for code 0.
                        TipDialog.show(result.msg, result.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        if (result.code != 0) {
                            return;
                        }
                        // The post reaches onUpdateEQItemEvent in every registered fragment, so
                        // the shared list also updates a row with this id if it holds one.
                        EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(entity.getId(), entity.getIsLike() == 1 ? 0 : 1, -1));

                    }

                    @Override
                    public void onCloudError(int code, String message) {
                        TipDialog.show(message, WaitDialog.TYPE.ERROR);
                    }
                });
                break;

            case "collect":
                // The request carries the current collect state; on code 0 the event flips it and
                // passes -1 for the like field so likes stay as they are.
                CloudEQAPI.getInstance().addAndCancelShareEQCollect(true, entity.getId(), entity.getIsCollect(), new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes result) {
                        TipDialog.show(result.msg, result.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                        if (result.code != 0) {
                            return;
                        }
                        EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(entity.getId(), -1, entity.getIsCollect() == 1 ? 0 : 1));


                    }

                    @Override
                    public void onCloudError(int code, String message) {
                        TipDialog.show(message, WaitDialog.TYPE.ERROR);
                    }
                });
                break;

            case "comment":
                // The comment list opens with the row id and isAdc set to true, whichever scheme
                // is active.
                Intent intent = new Intent(getContext(), EQCommentListActivity.class);
                intent.putExtra("eq_id", entity.getId());
                intent.putExtra("isAdc", true);
                startActivity(intent);
                break;

            case "report":

                // 举报自己提示
                UserRes user = UserManager.getInstance().getUser();
                if (entity.getUserId() == user.getData().userId) {
                    TipDialog.show(getString(R.string.report_self_tips), WaitDialog.TYPE.ERROR);
                    return;
                }
                // intent is the variable declared in the comment case; all cases of a switch share
                // one scope, so it is assigned again here rather than declared.
                intent = new Intent(requireContext(), ReportEQActivity.class);
                intent.putExtra("eq_id", entity.getId());
                intent.putExtra("eq_name", entity.getTitle());
                intent.putExtra("isAdc", true);
                startActivity(intent);
                break;
        }
    }


    /**
     * Linear scan over the display rows; returns the first position whose id matches, or -1, which
     * the update handler treats as not in this list.
     */
    private int findItemPositionById(int id) {
        for (int i = 0; i < eqItems.size(); i++) {
            if (eqItems.get(i).getId() == id) {
                return i;
            }
        }
        return -1; // Not found
    }


    /**
     * Fetches currentPage of the online list, PAGE_SIZE items filtered by eqName; a page-1 reply
     * replaces both lists and later pages append to them.
     */
    private void loadEQItems() {
        // A next-page call made while a request is in flight is dropped, not queued. A page-1
        // call replaces the pending request, whose reply is then ignored.
        if (isLoading && currentPage != 1) {
            return;
        }

        isLoading = true;
        // The token is taken before the call so both callbacks can tell whether a newer request
        // has started since.
        final int token = ++loadToken;

        // 调用 API 获取分享的 EQ 列表
        AppManager.getInstance().fetchAdcOnlineEQList(currentPage, PAGE_SIZE, eqName, new OnCloudListener<ShareEQDataRes>() {
            @Override
            public void onCloudError(int code, String message) {
                // A stale error changes nothing, so it cannot lower the page of the newer request
                // or clear its loading flag.
                if (token != loadToken) {
                    return;
                }
                isLoading = false;
                // Undoes the scroll listener's increment. Example: page 3 fails, currentPage goes
                // back to 2, and the next scroll to the bottom asks for 3 again; page 1 never goes
                // below 1.
                if (currentPage > 1) {
                    currentPage--;
                }
                Log.e(TAG, "Failed to fetch shared EQ items: " + message);
                // Stops the pull-to-refresh spinner if this request came from a refresh.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onCloudResponse(ShareEQDataRes result) {
                // The newer request still owns isLoading and the spinner, so a stale reply leaves
                // both alone.
                if (token != loadToken) {
                    return;
                }
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                // A null reply or null data keeps the current rows and stops further paging.
                if (result != null && result.getData() != null) {
                    // Page 1 clears both lists together so they stay aligned index by index.
                    if (currentPage == 1) {
                        eqDataList.clear(); // 如果是第一页，清空原有数据
                        eqItems.clear();
                    }
                    eqDataList.addAll(result.getData());

                    // 将 API 数据转换为显示数据
                    for (ShareEQDataRes.Data data : result.getData()) {
                        // A record without user info shows an empty author name and author id 0.
                        String name = "";
                        int userId = 0;
                        if (data.getUserInfo() != null) {
                            name = data.getUserInfo().getNickName();
                            userId = data.getUserInfo().getId();
                        }
                        DeviceShareEQItem item = new DeviceShareEQItem(
                                data.getId(),
                                data.getTitle(),
                                data.getDescription(),
                                data.getImg(),
                                name,
                                data.getCreateTime(),
                                data.getWatching(),
                                data.getLikes(),
                                data.getCollects(),
                                data.getReports(),
                                data.getIsLike(),
                                data.getIsCollect(),
                                userId,
                                data.getCommentsNum()
                        );
                        eqItems.add(item);
                    }

                    // The whole list is redrawn, since a page-1 reply may have removed rows.
                    adapter.notifyDataSetChanged(); // 通知适配器数据更新
                    // Example: a page of 7 ends paging; a full page of 10 leaves paging on, and if
                    // the next page is empty the loop adds nothing and 0 < 10 ends it.
                    isLastPage = result.getData().size() < PAGE_SIZE; // 判断是否为最后一页
                } else {
                    isLastPage = true; // 如果没有数据，标记为最后一页
                }
            }
        });
    }

    /**
     * Opens the settings page for a clicked row with the record's full data as extras, reports a
     * view to the cloud, and then clears the current and audition EQ tags.
     */
    private void onEQItemClicked(DeviceShareEQItem item) {
        // 根据点击的 item 获取对应的 EQ 数据
        ShareEQDataRes.Data eqData = findEQDataById(item.getId());
        // A row with no matching record opens nothing but still reaches the tag reset and event
        // post at the end.
        if (eqData != null) {
            // 有新的通道数直接更新
            bandCount = "29".equals(schemeNo) ? 8 : eqData.getChannelNum();

            Gson gson = new Gson();
            // Conversion runs before any branch, so data that fails its checks is skipped before
            // audition or navigation begins.
            String eqParamsJson;
            try {
                // Gson turns the MBEQParam array into the JSON sent as eq_params; a failed check
                // also returns before the tag reset and the event post at the end.
                eqParamsJson = gson.toJson(convertEQDataToParams(eqData));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Invalid EQ data: " + e.getMessage());
                return;
            }

            // KT1213 MT2000 走 Kt1213AdcEQSetting 页面
            if (Kt1213AdcEqSupport.isKt1213Mt2000(schemeNo)) {
                // The bands go to the device for audition before the page opens, built from the
                // raw record lists rather than from eqParamsJson.
                Kt1213AdcEqSupport.auditionToDevice(Kt1213AdcEqSupport.toEqParams(
                        eqData.getFreqs(), eqData.getGains(), eqData.getQs(), eqData.getFilterTypes()));
                Intent intent = new Intent(getContext(), DeviceKT1213AdcEQSettingActivity.class);
                intent.putExtra("eq_id", eqData.getId());
                intent.putExtra("eq_index", item.getId());
                intent.putExtra("eq_name", eqData.getTitle());
                intent.putExtra("eq_time", eqData.getCreateTime());
                String nickName = "";
                if (eqData.getUserInfo() != null) { nickName = eqData.getUserInfo().getNickName(); }
                intent.putExtra("eq_author", nickName);
                intent.putExtra("eq_description", eqData.getDescription());
                intent.putExtra("eq_name_cn", eqData.getTitle());
                intent.putExtra("eq_name_en", eqData.getTitle());
                intent.putExtra("eq_params", eqParamsJson);
                intent.putExtra("eq_offset", eqData.getOffset());
                intent.putExtra("eq_likes", eqData.getLikes());
                intent.putExtra("eq_collects", eqData.getCollects());
                intent.putExtra("eq_isLikes", eqData.getIsLike());
                intent.putExtra("eq_isCollects", eqData.getIsCollect());
                intent.putExtra("eq_watching", eqData.getWatching());
                // Source 3 marks the online list; the shared list sends 4 for the same extra.
                intent.putExtra("eq_source", 3);
                intent.putExtra("band_count", bandCount);
                intent.putExtra("eq_author_id", eqData.getUserInfo() != null ? eqData.getUserInfo().getId() : 0);
                // parseInt throws NumberFormatException if schemeNo holds anything but an integer.
                intent.putExtra("SchemeNo", Integer.parseInt(schemeNo));
                intent.putExtra("eq_commentsNum", eqData.getCommentsNum());

                startActivity(intent);
            } else if (schemeNo.equals("17") || schemeNo.equals("19") || schemeNo.equals("999")||schemeNo.equals("22")||schemeNo.equals("23") || schemeNo.equals("29") || schemeNo.equals("30")) {
                // 这些方案走 KT 均衡页（29 使用 DeviceAdcKTEQSettingActivity）
                Intent intent = new Intent(getContext(),
                        schemeNo.equals("29") ? DeviceAdcKTEQSettingActivity.class : DeviceAdcShareKTEQSettingActivity.class);
                intent.putExtra("eq_id", eqData.getId());
                intent.putExtra("eq_index", item.getId());
                intent.putExtra("eq_name", eqData.getTitle());
                intent.putExtra("eq_time", eqData.getCreateTime());
                String nickName = "";
                if (eqData.getUserInfo() != null) { nickName = eqData.getUserInfo().getNickName(); }
                intent.putExtra("eq_author", nickName);
                intent.putExtra("eq_description", eqData.getDescription());
                intent.putExtra("eq_name_cn", eqData.getTitle());
                intent.putExtra("eq_name_en", eqData.getTitle());
                intent.putExtra("eq_params", eqParamsJson);
                intent.putExtra("eq_offset", eqData.getOffset());
                intent.putExtra("eq_likes", eqData.getLikes());
                intent.putExtra("eq_collects", eqData.getCollects());
                intent.putExtra("eq_isLikes", eqData.getIsLike());
                intent.putExtra("eq_isCollects", eqData.getIsCollect());
                intent.putExtra("eq_watching", eqData.getWatching());
                intent.putExtra("eq_commentsNum", eqData.getCommentsNum());
                intent.putExtra("eq_source", 3);
                intent.putExtra("band_count", bandCount);
                intent.putExtra("eq_author_id", eqData.getUserInfo() != null ? eqData.getUserInfo().getId() : 0);
                intent.putExtra("SchemeNo", Integer.parseInt(schemeNo));

                startActivity(intent);
            } else {
                // Every other scheme, including the default "13", opens
                // DeviceAdcShareEQSettingActivity with the same extras.
                Intent intent = new Intent(getContext(), DeviceAdcShareEQSettingActivity.class);
                intent.putExtra("eq_id", eqData.getId());
                intent.putExtra("eq_index", item.getId());
                intent.putExtra("eq_name", eqData.getTitle());
                intent.putExtra("eq_time", eqData.getCreateTime());
                String nickName = "";
                if (eqData.getUserInfo() != null) {
                    nickName = eqData.getUserInfo().getNickName();
                }
                intent.putExtra("eq_author", nickName);
                intent.putExtra("eq_description", eqData.getDescription());
                intent.putExtra("eq_name_cn", eqData.getTitle());
                intent.putExtra("eq_name_en", eqData.getTitle());
                intent.putExtra("eq_params", eqParamsJson);
                intent.putExtra("eq_offset", eqData.getOffset());
                intent.putExtra("eq_likes", eqData.getLikes());
                intent.putExtra("eq_collects", eqData.getCollects());
                intent.putExtra("eq_isLikes", eqData.getIsLike());
                intent.putExtra("eq_isCollects", eqData.getIsCollect());
                intent.putExtra("eq_watching", eqData.getWatching());
                intent.putExtra("eq_commentsNum", eqData.getCommentsNum());
                intent.putExtra("eq_source", 3);
                intent.putExtra("band_count", bandCount);
                intent.putExtra("eq_author_id", eqData.getUserInfo() != null ? eqData.getUserInfo().getId() : 0);
                intent.putExtra("SchemeNo", Integer.parseInt(schemeNo));
                startActivity(intent);
            }



            // A view is reported after the page is started; both callbacks are empty, so neither
            // the outcome nor an error reaches the user or the list counts.
            CloudEQAPI.getInstance().addEQWatchingWithTag(true, eqData.getId(), new OnCloudListener<BaseRes>() {
                @Override
                public void onCloudResponse(BaseRes result) {

                }

                @Override
                public void onCloudError(int code, String message) {

                }
            });
        }
        // Runs after every click that passes conversion, including one with no matching record;
        // both tags are 0 by the time EVENT_DATABASE_UPDATED is posted.
        AppManager.getInstance().setCurrentEQTag(0);
        AppManager.getInstance().setAuditionEQTag(0);
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
    }


    /**
     * Linear scan over the raw records; returns the first with a matching id, or null.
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
     * Builds one MBEQParam per band from parallel lists. freqs, gains and qs must be non-null and
     * of equal length, and filterTypes non-null with an entry for each band, or
     * IllegalArgumentException is thrown.
     */
    private MBEQParam[] convertEQDataToParams(ShareEQDataRes.Data eqData) {
        // 检查 EQ 数据是否有效
        if (eqData == null || eqData.getFreqs() == null || eqData.getGains() == null || eqData.getQs() == null) {
            throw new IllegalArgumentException("EQData or its parameters cannot be null");
        }

        List<Double> freqs = eqData.getFreqs();
        List<Double> gains = eqData.getGains();
        List<Double> qs = eqData.getQs();

        List<Integer> filterTypes = eqData.getFilterTypes();

        // 检查列表长度是否一致
        if (freqs.size() != gains.size() || gains.size() != qs.size()) {
            throw new IllegalArgumentException("Mismatch in EQ parameter list sizes");
        }
        // A longer filterTypes list is accepted and its extra entries are ignored. Example: 5
        // bands with 6 filter types give 5 params.
        if (filterTypes == null || filterTypes.size() < freqs.size()) {
            throw new IllegalArgumentException("Missing EQ filter types");
        }

        // 创建 MBEQParam 数组
        MBEQParam[] params = new MBEQParam[freqs.size()];
        for (int i = 0; i < freqs.size(); i++) {
            MBEQParam param = new MBEQParam();
            // Math.round rounds halves up: 62.5 becomes 63 and 999.4 becomes 999.
            param.freq = (int) Math.round(freqs.get(i)); // 频率四舍五入为整数
            param.gain = gains.get(i).floatValue();   // 转换增益为 float
            param.q = qs.get(i).floatValue();         // 转换 Q 值为 float
            param.filter = filterTypes.get(i); // 滤波器类型
            params[i] = param;
        }
        return params;
    }





    /**
     * Delivered on the main thread, where the scroll and refresh listeners also change the paging
     * fields.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceEvent(DeviceEvent event) {

        switch (event.what) {
            // 402 is posted by deleteEQItem in the nested fragment, so both lists reload from page 1
            // after a delete.
            case DeviceEvent.EVENT_SHARE_EQ_UPDATED:
                // 保存成功后重新加载EQ列表
                currentPage = 1;
                // Setting page 1 lets this reload run even while a page is loading; the newer
                // token then drops the older reply.
                isLastPage = false;
                loadEQItems();
                break;
        }
    }

    /**
     * Applies a like or collect change to the row with the event's id. A value of -1 leaves that
     * field alone, 1 sets it and adds one to its count, and any other value sets it and takes one
     * away, never below 0. Example: likes 5 with isLike 0 gives 4, and likes 0 stays 0. An id not
     * in this list is ignored, as when the other fragment's row changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEQItemEvent(DeviceEvent.UpdateEQItemEvent event) {
        int itemId = event.getItemId();
        int isLike = event.getIsLike();
        int isCollect = event.getIsCollect();

        // 查找对应的 DeviceShareEQItem
        int itemPosition = findItemPositionById(itemId);
        if (itemPosition != -1) {
            DeviceShareEQItem item = eqItems.get(itemPosition);
            // The raw record is updated too, so a later click passes the new counts and states as
            // extras; it is null only if the two lists no longer hold the same ids.
            ShareEQDataRes.Data eqData = findEQDataById(itemId); // 获取对应的 ShareEQDataRes.Data

            // 更新 isLike 状态
            if (isLike != -1) {
                item.setIsLike(isLike);
                // 更新 likes 计数
                if (isLike == 1) {
                    item.setLikes(item.getLikes() + 1);
                    if (eqData != null) {
                        eqData.setLikes(eqData.getLikes() + 1);
                    }
                } else {
                    item.setLikes(Math.max(0, item.getLikes() - 1)); // 防止负数
                    if (eqData != null) {
                        eqData.setLikes(Math.max(0, eqData.getLikes() - 1));
                    }
                }
                if (eqData != null) {
                    eqData.setIsLike(isLike); // 同步更新 ShareEQDataRes.Data
                }
            }

            // 更新 isCollect 状态
            if (isCollect != -1) {
                item.setIsCollect(isCollect);
                // 更新 collects 计数
                if (isCollect == 1) {
                    item.setCollects(item.getCollects() + 1);
                    if (eqData != null) {
                        eqData.setCollects(eqData.getCollects() + 1);
                    }
                } else {
                    item.setCollects(Math.max(0, item.getCollects() - 1)); // 防止负数
                    if (eqData != null) {
                        eqData.setCollects(Math.max(0, eqData.getCollects() - 1));
                    }
                }
                if (eqData != null) {
                    eqData.setIsCollect(isCollect); // 同步更新 ShareEQDataRes.Data
                }
            }

            // 通知适配器更新指定项
            adapter.notifyItemChanged(itemPosition);

        }
    }

    /**
     * Unregistering here pairs with the register in onCreateView, so events stop reaching a
     * fragment whose views are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


    /**
     * 用于显示设备分享的EQ列表的Fragment类
     */
    public static class DeviceAdcShareEQFragment extends Fragment {

        /**
         * Static nested class, so it keeps no reference to the outer fragment and has its own
         * lists, paging fields and helpers; the two fragments share state only through EventBus
         * events.
         */
        private static final String TAG = "DeviceAdcShareEQFragment";

        /** 用于显示EQ列表的RecyclerView实例 */
        private RecyclerView recyclerViewEQ;

        /** 设备分享EQ的适配器实例，用于绑定列表数据到RecyclerView */
        private DeviceShareEQItemAdapter adapter;

        /** 存储EQ项目的列表，初始化为空列表 */
        private final List<DeviceShareEQItem> eqItems = new ArrayList<>();

        private final List<ShareEQDataRes.Data> eqDataList = new ArrayList<>(); // 添加 EQData 列表

        /**
         * Paging fields follow the outer fragment's rules: the page is raised by scrolling and
         * lowered on error, the token drops stale replies, and a short page ends paging.
         */
        private int currentPage = 1; // 当前页数
        private boolean isLoading = false; // 标记是否正在加载数据
        private int loadToken = 0; // 标识最新一次请求
        private boolean isLastPage = false; // 标记是否为最后一页
        private final int PAGE_SIZE = 10; // 每页条数

        private SwipeRefreshLayout swipeRefreshLayout;

        /**
         * Same fallback and override rules as the outer fragment's bandCount, with 5 set here
         * instead of in a constructor.
         */
        private int bandCount = 5; // 声道数（从数据中获取）
        private String schemeNo = "13";


        /**
         * Inflates the layout for this Fragment and sets up the view.
         *
         * @param inflater    The LayoutInflater object that can be used to inflate the layout.
         * @param container   The parent view to which the inflated layout will be attached.
         * @param savedInstanceState  A Bundle containing the activity's previously saved instance state.
         * @return The inflated View for this Fragment.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Product info is read before registering and inflating; this layout has no search
            // bar, so shared requests carry no name.
            ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
            if (productInfo != null) {
                schemeNo = productInfo.getSchemeNo();
                // SchemeNo=29 固定为 8 个频段
                bandCount = "29".equals(schemeNo) ? 8 : productInfo.getChannelNum();
            }
            // Guards against a second register call for an instance still registered when the view
            // is created again.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            // 加载用于此Fragment的XML布局
            View root = inflater.inflate(R.layout.device_share_eq_fragment, container, false);

            // 初始化RecyclerView，绑定到布局中的ID
            recyclerViewEQ = root.findViewById(R.id.recycler_view_eq_share);

            swipeRefreshLayout = root.findViewById(R.id.swipe_eq_share_refresh_layout);

            // Both must run before loadEQItems, whose callbacks use the adapter and the refresh
            // layout.
            setupRecyclerView(); // 配置RecyclerView
            setupSwipeRefresh(); // 配置下拉刷新

            loadEQItems(); // 初始加载数据
            return root;
        }

        /**
         * 配置RecyclerView的相关设置，包括布局管理器、分割线、适配器和分页滚动监听
         */
        private void setupRecyclerView() {
            // 设置RecyclerView的布局管理器为线性布局管理器
            recyclerViewEQ.setLayoutManager(new LinearLayoutManager(getContext()));

            // 添加自定义的垂直分割线，设置间距和边框是否显示
            recyclerViewEQ.addItemDecoration(new GridSpacingItemDecoration(
                    requireContext(), 1, 15, true));

            // 初始化适配器并传入当前上下文、EQ项目列表及点击事件的回调
            adapter = new DeviceShareEQItemAdapter(getContext(), eqItems, this::onEQItemClicked, this::onEQItemLongClicked, this::onEQOperationItemClicked);

            // 将适配器绑定到RecyclerView
            recyclerViewEQ.setAdapter(adapter);

            // Same bottom rule as the online list: visible count plus first visible position
            // reaching the item count loads the next page, but never while loading or after the
            // last page.
            recyclerViewEQ.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null && !isLoading && !isLastPage) {
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                        // 当用户滚动到底部时加载下一页
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0) {
                            // isLoading was false in the check above, so this call is not dropped.
                            currentPage++;
                            loadEQItems();
                        }
                    }
                }
            });
        }

        /**
         * Handles clicks on operation items (like, collect, comment, report) for an EQ item.
         *
         * @param ei     The EQOperationItem that was clicked.
         * @param entity The DeviceShareEQItem corresponding to the clicked item.
         */
        private void onEQOperationItemClicked(EQOperationItem ei, DeviceShareEQItem entity) {

            // Same dispatch as the online list, except that report never opens a page here.
            String tag = (String) ei.getTag();
            switch (tag) {
                case "like":
                    // 变更点赞状态
                    CloudEQAPI.getInstance().addAndCancelShareEQLike(true, entity.getId(), entity.getIsLike(), new OnCloudListener<BaseRes>() {
                        @Override
                        public void onCloudResponse(BaseRes result) {
                            TipDialog.show(result.msg, result.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                            if (result.code != 0) {
                                return;
                            }
                            // As in the online list, the event also reaches the other fragment,
                            // which changes its copy of the row only if that id is listed there.
                            EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(entity.getId(), entity.getIsLike() == 1 ? 0 : 1, -1));
                        }

                        @Override
                        public void onCloudError(int code, String message) {
                            TipDialog.show(message, WaitDialog.TYPE.ERROR);
                        }
                    });
                    break;

                case "collect":
                    // 变更收藏状态
                    CloudEQAPI.getInstance().addAndCancelShareEQCollect(true, entity.getId(), entity.getIsCollect(), new OnCloudListener<BaseRes>() {
                        @Override
                        public void onCloudResponse(BaseRes result) {
                            TipDialog.show(result.msg, result.code == 0 ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
                            if (result.code != 0) {
                                return;
                            }
                            // -1 leaves the like state alone; only the collect flag flips.
                            EventBus.getDefault().post(new DeviceEvent.UpdateEQItemEvent(entity.getId(), -1, entity.getIsCollect() == 1 ? 0 : 1));

                        }

                        @Override
                        public void onCloudError(int code, String message) {
                            TipDialog.show(message, WaitDialog.TYPE.ERROR);
                        }
                    });
                    break;

                case "comment":
                    // 跳转到评论列表页
                    Intent intent = new Intent(getContext(), EQCommentListActivity.class);
                    intent.putExtra("eq_id", entity.getId());
                    intent.putExtra("isAdc",true);
                    startActivity(intent);
                    break;

                case "report":
                    // Reports are refused from this list with the self-report tip, without
                    // checking the author.
                    TipDialog.show(getString(R.string.report_self_tips), WaitDialog.TYPE.ERROR);
                    break;
            }
        }

        /**
         * Refresh resets only paging; this list has no search name to clear.
         */
        private void setupSwipeRefresh() {
            swipeRefreshLayout.setOnRefreshListener(() -> {
                currentPage = 1; // 重置页数
                isLastPage = false; // 重置加载标记
                loadEQItems();
            });
        }


        /**
         * Fetches currentPage of the shared list with no name; page 1 replaces both lists while
         * later pages append.
         */
        private void loadEQItems() {
            // A page-1 call replaces a pending request, whose reply is then ignored.
            if (isLoading && currentPage != 1) {
                return;
            }

            isLoading = true;
            // The token is captured before the call so either callback can tell whether a newer
            // request has begun.
            final int token = ++loadToken;

            // 调用 API 获取分享的 EQ 列表
            AppManager.getInstance().fetchAdcShareEQList(currentPage, PAGE_SIZE, new OnCloudListener<ShareEQDataRes>() {
                @Override
                public void onCloudError(int code, String message) {
                    if (token != loadToken) {
                        return;
                    }
                    isLoading = false;
                    // Example: page 2 fails and currentPage returns to 1, so the next scroll asks
                    // for 2 again.
                    if (currentPage > 1) {
                        currentPage--;
                    }
                    Log.e(TAG, "Failed to fetch shared EQ items: " + message);
                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onCloudResponse(ShareEQDataRes result) {
                    // A reply from an older request is dropped without touching isLoading, which
                    // the newer request still owns.
                    if (token != loadToken) {
                        return;
                    }
                    isLoading = false;
                    swipeRefreshLayout.setRefreshing(false);
                    // A null reply or null data ends paging and keeps the rows.
                    if (result != null && result.getData() != null) {
                        if (currentPage == 1) {
                            eqDataList.clear(); // 如果是第一页，清空原有数据
                            eqItems.clear();
                        }
                        eqDataList.addAll(result.getData());

                        // 将 API 数据转换为显示数据
                        for (ShareEQDataRes.Data data : result.getData()) {
                            String name = "";
                            int userId = 0;
                            if (data.getUserInfo() != null) {
                                name = data.getUserInfo().getNickName();
                                userId = data.getUserInfo().getId();
                            }
                            DeviceShareEQItem item = new DeviceShareEQItem(
                                    data.getId(),
                                    data.getTitle(),
                                    data.getDescription(),
                                    data.getImg(),
                                    name,
                                    data.getCreateTime(),
                                    data.getWatching(),
                                    data.getLikes(),
                                    data.getCollects(),
                                    data.getReports(),
                                    data.getIsLike(),
                                    data.getIsCollect(),
                                    userId,
                                    data.getCommentsNum()
                            );
                            eqItems.add(item);
                        }

                        adapter.notifyDataSetChanged(); // 通知适配器数据更新
                        // A page of exactly PAGE_SIZE items leaves paging on; the next reply,
                        // possibly empty, ends it.
                        isLastPage = result.getData().size() < PAGE_SIZE; // 判断是否为最后一页
                    } else {
                        isLastPage = true; // 如果没有数据，标记为最后一页
                    }
                }
            });
        }

        /**
         * 处理设备分享EQ项目被点击的回调方法，并启动EQ设置Activity
         * @param item 当前点击的设备共享EQ项目对象
         */
        private void onEQItemClicked(DeviceShareEQItem item) {
            // 根据点击的 item 获取对应的 EQ 数据
            ShareEQDataRes.Data eqData = findEQDataById(item.getId());
            // A click on a row with no record skips the page and the view report but still resets
            // the tags below.
            if (eqData != null) {
                // 有新的通道数直接更新
                bandCount = "29".equals(schemeNo) ? 8 : eqData.getChannelNum();

                Gson gson = new Gson();
                // Invalid band data is skipped here, before audition or any page is opened.
                String eqParamsJson;
                try {
                    // A conversion failure returns before the tag reset and event post as well.
                    eqParamsJson = gson.toJson(convertEQDataToParams(eqData));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Invalid EQ data: " + e.getMessage());
                    return;
                }

                // KT1213 MT2000 走 Kt1213AdcEQSetting 页面
                if (Kt1213AdcEqSupport.isKt1213Mt2000(schemeNo)) {
                    // Audition is sent from the raw lists before the KT1213 page opens.
                    Kt1213AdcEqSupport.auditionToDevice(Kt1213AdcEqSupport.toEqParams(
                            eqData.getFreqs(), eqData.getGains(), eqData.getQs(), eqData.getFilterTypes()));
                    Intent intent = new Intent(getContext(), DeviceKT1213AdcEQSettingActivity.class);
                    intent.putExtra("eq_id", eqData.getId());
                    intent.putExtra("eq_index", item.getId());
                    intent.putExtra("eq_name", eqData.getTitle());
                    intent.putExtra("eq_time", eqData.getCreateTime());
                    String nickName = "";
                    if (eqData.getUserInfo() != null) { nickName = eqData.getUserInfo().getNickName(); }
                    intent.putExtra("eq_author", nickName);
                    intent.putExtra("eq_description", eqData.getDescription());
                    intent.putExtra("eq_name_cn", eqData.getTitle());
                    intent.putExtra("eq_name_en", eqData.getTitle());
                    intent.putExtra("eq_params", eqParamsJson);
                    intent.putExtra("eq_offset", eqData.getOffset());
                    intent.putExtra("eq_likes", eqData.getLikes());
                    intent.putExtra("eq_collects", eqData.getCollects());
                    intent.putExtra("eq_commentsNum", eqData.getCommentsNum());
                    intent.putExtra("eq_isLikes", eqData.getIsLike());
                    intent.putExtra("eq_isCollects", eqData.getIsCollect());
                    intent.putExtra("eq_watching", eqData.getWatching());
                    // Source 4 marks the shared list; the online list sends 3.
                    intent.putExtra("eq_source", 4);
                    intent.putExtra("band_count", bandCount);
                    intent.putExtra("eq_author_id", eqData.getUserInfo() != null ? eqData.getUserInfo().getId() : 0);
                    // parseInt needs schemeNo to be an integer string.
                    intent.putExtra("SchemeNo", Integer.parseInt(schemeNo));

                    startActivity(intent);
                } else if (schemeNo.equals("17") || schemeNo.equals("19") || schemeNo.equals("999")||schemeNo.equals("22")||schemeNo.equals("23") || schemeNo.equals("29") || schemeNo.equals("30")) {
                    // 这些方案走 KT 均衡页（29 使用 DeviceAdcKTEQSettingActivity）
                    Intent intent = new Intent(getContext(),
                            schemeNo.equals("29") ? DeviceAdcKTEQSettingActivity.class : DeviceAdcShareKTEQSettingActivity.class);
                    intent.putExtra("eq_id", eqData.getId());
                    intent.putExtra("eq_index", item.getId());
                    intent.putExtra("eq_name", eqData.getTitle());
                    intent.putExtra("eq_time", eqData.getCreateTime());
                    String nickName = "";
                    if (eqData.getUserInfo() != null) { nickName = eqData.getUserInfo().getNickName(); }
                    intent.putExtra("eq_author", nickName);
                    intent.putExtra("eq_description", eqData.getDescription());
                    intent.putExtra("eq_name_cn", eqData.getTitle());
                    intent.putExtra("eq_name_en", eqData.getTitle());
                    intent.putExtra("eq_params", eqParamsJson);
                    intent.putExtra("eq_offset", eqData.getOffset());
                    intent.putExtra("eq_likes", eqData.getLikes());
                    intent.putExtra("eq_collects", eqData.getCollects());
                    intent.putExtra("eq_commentsNum", eqData.getCommentsNum());
                    intent.putExtra("eq_isLikes", eqData.getIsLike());
                    intent.putExtra("eq_isCollects", eqData.getIsCollect());
                    intent.putExtra("eq_watching", eqData.getWatching());
                    intent.putExtra("eq_source", 4);
                    intent.putExtra("band_count", bandCount);
                    intent.putExtra("eq_author_id", eqData.getUserInfo() != null ? eqData.getUserInfo().getId() : 0);
                    intent.putExtra("SchemeNo", Integer.parseInt(schemeNo));
                    startActivity(intent);
                } else {
                    // Any scheme not matched above opens DeviceAdcShareEQSettingActivity.
                    Intent intent = new Intent(getContext(), DeviceAdcShareEQSettingActivity.class);
                    intent.putExtra("eq_id", eqData.getId());
                    intent.putExtra("eq_index", item.getId());
                    intent.putExtra("eq_name", eqData.getTitle());
                    intent.putExtra("eq_time", eqData.getCreateTime());
                    String nickName = "";
                    if (eqData.getUserInfo() != null) {
                        nickName = eqData.getUserInfo().getNickName();
                    }
                    intent.putExtra("eq_author", nickName);
                    intent.putExtra("eq_description", eqData.getDescription());
                    intent.putExtra("eq_name_cn", eqData.getTitle());
                    intent.putExtra("eq_name_en", eqData.getTitle());
                    intent.putExtra("eq_params", eqParamsJson);
                    intent.putExtra("eq_offset", eqData.getOffset());
                    intent.putExtra("eq_likes", eqData.getLikes());
                    intent.putExtra("eq_collects", eqData.getCollects());
                    intent.putExtra("eq_commentsNum", eqData.getCommentsNum());
                    intent.putExtra("eq_isLikes", eqData.getIsLike());
                    intent.putExtra("eq_isCollects", eqData.getIsCollect());
                    intent.putExtra("eq_watching", eqData.getWatching());
                    intent.putExtra("eq_source", 4);
                    intent.putExtra("band_count", bandCount);
                    intent.putExtra("eq_author_id", eqData.getUserInfo() != null ? eqData.getUserInfo().getId() : 0);
                    intent.putExtra("SchemeNo", Integer.parseInt(schemeNo));
                    startActivity(intent);
                }
                // The view report runs after the page starts, and its result is ignored.
                CloudEQAPI.getInstance().addEQWatchingWithTag(true, eqData.getId(), new OnCloudListener<BaseRes>() {
                    @Override
                    public void onCloudResponse(BaseRes result) {

                    }

                    @Override
                    public void onCloudError(int code, String message) {

                    }
                });
            }
            // Reached by every click except one whose conversion failed.
            AppManager.getInstance().setCurrentEQTag(0);
            AppManager.getInstance().setAuditionEQTag(0);
            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
        }

        /**
         * Handles long-click events on an EQ item and shows a confirmation dialog for deletion.
         *
         * @param item The DeviceShareEQItem that was long-clicked.
         */
        private void onEQItemLongClicked(DeviceShareEQItem item) {
            // Asks for confirmation; only the sure button leads to deleteEQItem, and cancel
            // dismisses the dialog.
            MessageDialog.show(getString(R.string.deivce_eq_delected), null, getString(R.string.sure), getString(R.string.cancel))
                    .setOkButtonClickListener((dialog, v) -> {
                        deleteEQItem(item); // 删除项目
                        return false;
                    })
                    .setCancelButtonClickListener((dialog, v) -> {
                        dialog.dismiss();
                        return false;
                    })
                    .setCancelable(false);
        }

        /**
         * Deletes an EQ item by its ID.
         *
         * @param item The DeviceShareEQItem to delete.
         */
        private void deleteEQItem(DeviceShareEQItem item) {
            // The delete request body holds only the row id under "id".
            Map<String, Object> map = new HashMap<>();
            map.put("id", item.getId());
            AppManager.getInstance().deleteShareEQ(true, map, new OnCloudListener<Boolean>() {
                @Override
                public void onCloudResponse(Boolean isSuccess) {
                    // A false reply shows nothing and leaves the list as it is.
                    if (isSuccess) {
                        TipDialog.show(getString(R.string.operation_success), WaitDialog.TYPE.SUCCESS);
                        // isLoading is cleared, then the posted event makes each registered
                        // fragment reset to page 1 and reload.
                        isLoading = false;
                        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_SHARE_EQ_UPDATED));
                    }
                }

                @Override
                public void onCloudError(int code, String message) {
                    // The failure tip appends the server message directly to the operation_failed
                    // text.
                    TipDialog.show(getString(R.string.operation_failed) + message, WaitDialog.TYPE.ERROR);
                }
            });
        }

        /**
         * 根据传入的EQ数据对象，构造并返回一个包含EQ参数的数组
         * @param eqData 包含频率、增益、Q值等EQ参数的数据对象
         * @return MBEQParam[] 返回一个转换后的EQ参数数组
         * @throws IllegalArgumentException 如果输入的EQ数据对象无效、参数列表长度不一致或缺少滤波器类型
         */
        private MBEQParam[] convertEQDataToParams(ShareEQDataRes.Data eqData) {

            // 检查 EQ 数据是否有效
            if (eqData == null || eqData.getFreqs() == null || eqData.getGains() == null || eqData.getQs() == null) {
                throw new IllegalArgumentException("EQData or its parameters cannot be null");
            }

            List<Double> freqs = eqData.getFreqs();
            List<Double> gains = eqData.getGains();
            List<Double> qs = eqData.getQs();
            List<Integer> filterTypes = eqData.getFilterTypes();

            // 检查列表长度是否一致
            if (freqs.size() != gains.size() || gains.size() != qs.size()) {
                throw new IllegalArgumentException("Mismatch in EQ parameter list sizes");
            }
            // Extra filter types are ignored; fewer than the band count throw.
            if (filterTypes == null || filterTypes.size() < freqs.size()) {
                throw new IllegalArgumentException("Missing EQ filter types");
            }

            // 创建 MBEQParam 数组
            MBEQParam[] params = new MBEQParam[freqs.size()];
            for (int i = 0; i < freqs.size(); i++) {
                MBEQParam param = new MBEQParam();
                // Halves round up, so 62.5 becomes 63.
                param.freq = (int) Math.round(freqs.get(i)); // 频率四舍五入为整数
                param.gain = gains.get(i).floatValue();   // 转换增益为 float
                param.q = qs.get(i).floatValue();         // 转换 Q 值为 float
                param.filter = filterTypes.get(i); // 滤波器类型
                params[i] = param;
            }
            return params;
        }

        /**
         * Handles device-related events; reloads the EQ list from page 1 on event 402.
         *
         * @param event The DeviceEvent received.
         */

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onDeviceEvent(DeviceEvent event) {

            // Delivered on the main thread; only EVENT_SHARE_EQ_UPDATED reloads, and every other
            // DeviceEvent is ignored here.
            switch (event.what) {
                case DeviceEvent.EVENT_SHARE_EQ_UPDATED:
                    // 保存成功后重新加载EQ列表
                    currentPage = 1;
                    isLastPage = false;
                    loadEQItems();
                    break;
            }
        }

        /**
         * Same update rules as the online list: -1 leaves a field alone, 1 adds one to its count,
         * any other value subtracts one down to 0, and an id not listed here is ignored.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onUpdateEQItemEvent(DeviceEvent.UpdateEQItemEvent event) {
            int itemId = event.getItemId();
            int isLike = event.getIsLike();
            int isCollect = event.getIsCollect();

            // 查找对应的 DeviceShareEQItem
            int itemPosition = findItemPositionById(itemId);
            if (itemPosition != -1) {
                DeviceShareEQItem item = eqItems.get(itemPosition);
                // Keeping the raw record in step means a later click sends the updated counts and
                // states.
                ShareEQDataRes.Data eqData = findEQDataById(itemId); // 获取对应的 ShareEQDataRes.Data

                // 更新 isLike 状态
                if (isLike != -1) {
                    item.setIsLike(isLike);
                    // 更新 likes 计数
                    if (isLike == 1) {
                        item.setLikes(item.getLikes() + 1);
                        if (eqData != null) {
                            eqData.setLikes(eqData.getLikes() + 1);
                        }
                    } else {
                        item.setLikes(Math.max(0, item.getLikes() - 1)); // 防止负数
                        if (eqData != null) {
                            eqData.setLikes(Math.max(0, eqData.getLikes() - 1));
                        }
                    }
                    if (eqData != null) {
                        eqData.setIsLike(isLike); // 同步更新 ShareEQDataRes.Data
                    }
                }

                // 更新 isCollect 状态
                if (isCollect != -1) {
                    item.setIsCollect(isCollect);
                    // 更新 collects 计数
                    if (isCollect == 1) {
                        item.setCollects(item.getCollects() + 1);
                        if (eqData != null) {
                            eqData.setCollects(eqData.getCollects() + 1);
                        }
                    } else {
                        item.setCollects(Math.max(0, item.getCollects() - 1)); // 防止负数
                        if (eqData != null) {
                            eqData.setCollects(Math.max(0, eqData.getCollects() - 1));
                        }
                    }
                    if (eqData != null) {
                        eqData.setIsCollect(isCollect); // 同步更新 ShareEQDataRes.Data
                    }
                }

                // 通知适配器更新指定项
                adapter.notifyItemChanged(itemPosition);

            }
        }

        /**
         * Returns the first matching position, or -1.
         */
        private int findItemPositionById(int id) {
            for (int i = 0; i < eqItems.size(); i++) {
                if (eqItems.get(i).getId() == id) {
                    return i;
                }
            }
            return -1; // Not found
        }

        /**
         * Returns the first matching record, or null.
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
         * Pairs with the register in onCreateView, so events stop once the view is gone.
         */
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            EventBus.getDefault().unregister(this);
        }
    }
}
