/*
 * Shows one of four effect lists (preset, custom, online or shared), chosen by the type argument,
 * loaded from the cloud effect API and filtered locally by a search keyword. allEffectItems holds
 * the last server result and effectItems holds the filtered view that both adapters read. Every
 * reload therefore goes through applyEffectList and then applySearchFilter before the adapters are
 * notified. While the current device is connected, the first load reads the device's active tag
 * once and stores it as the app-wide audition tag that drives card highlighting. Click, audition
 * and save paths branch on device family (BP1532, then DAH8972, otherwise KT1213), and
 * database-updated events re-apply the highlight and reload the list.
 */
package com.cynevan.musicbox.ui.device.kt1213;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.base.ReportEQActivity;
import com.cynevan.musicbox.base.view.CustomEQSearchBar;
import com.cynevan.musicbox.base.view.EQOperationItem;
import com.cynevan.musicbox.data.api.CloudEQAPI;
import com.cynevan.musicbox.data.api.CloudEffectAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.effect.BaseEffectRes;
import com.cynevan.musicbox.data.api.bean.effect.EffectItem;
import com.cynevan.musicbox.data.api.bean.effect.EffectListRes;
import com.cynevan.musicbox.data.api.bean.effect.EffectParamsRow;
import com.cynevan.musicbox.data.api.bean.effect.EffectParamsV2;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.MBDeviceManager;
import com.cynevan.musicbox.manager.device.bp1532.Bp1532BleManager;
import com.cynevan.musicbox.manager.device.dah8972.Dah8972BleManager;
import com.cynevan.musicbox.ui.device.EQCommentListActivity;
import com.cynevan.musicbox.ui.device.bp1532.BP1532AuditionHelper;
import com.cynevan.musicbox.ui.device.bp1532.BP1532DeviceCallbackAdapter;
import com.cynevan.musicbox.ui.device.bp1532.DeviceBP1532EQSettingActivity;
import com.cynevan.musicbox.ui.device.dah8972.DAH8972AuditionHelper;
import com.cynevan.musicbox.ui.device.dah8972.Dah8972DeviceCallbackAdapter;
import com.cynevan.musicbox.ui.device.dah8972.DeviceDah8972ParamsActivity;
import com.cynevan.musicbox.ui.device.model.EQListDataRes;
import com.cynevan.musicbox.util.GridSpacingItemDecoration;
import com.melnemex.sdk.bp1532.WpBP1532DeviceApi;
import com.melnemex.sdk.dah8972.WpDah8972DeviceApi;
import com.melnemex.sdk.dah8972.model.WpDah8972DeviceInfo;
import com.melnemex.sdk.kt1213mt2000.WpKT1213MT2000DeviceApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 效果 / 均衡列表。
 *
 * <p>按类型展示预设、自定义、在线和分享效果：预设/自定义使用网格卡片（试听、保存、新建），
 * 在线/分享使用带分享/点赞/收藏/举报操作的列表。</p>
 */
public class DeviceKT1213EffectFragment extends Fragment {

    private static final String TAG = "DeviceKT1213EffectFragment";
    /**
     * Bundle key written by newInstance and read in onCreateView. A missing key falls back to
     * TYPE_PRESET.
     */
    private static final String ARG_TYPE = "arg_type";

    public static final int TYPE_PRESET = 1; // 预设效果
    public static final int TYPE_CUSTOM = 2; // 自定义效果
    public static final int TYPE_ONLINE = 3; // 在线效果
    public static final int TYPE_SHARE = 4; // 分享效果
    /**
     * Upper bound for showing the "new" card in the custom list. With 19 loaded items the card is
     * shown; with 20 or more it is hidden.
     */
    private static final int MAX_CUSTOM_EFFECT_COUNT = 20;

    private RecyclerView recyclerView;
    private CustomEQSearchBar searchBar;
    /**
     * Only one of adapter and shareAdapter is created, depending on the list type, so the other
     * stays null and every use is null-checked.
     */
    private DeviceKT1213EffectAdapter adapter;
    private DeviceEffectShareAdapter shareAdapter;
    private TextView tvEmptyState;
    private int listType = TYPE_PRESET;

    /**
     * The adapters are built with this same list instance, so it is cleared and refilled in place
     * and never reassigned. Reassigning it would leave the adapters showing a stale list.
     */
    private final List<EffectItem> effectItems = new ArrayList<>();
    /**
     * Unfiltered copy of the last successful response. It is cleared to empty when a load fails or
     * returns no data.
     */
    private final List<EffectItem> allEffectItems = new ArrayList<>();
    /**
     * Trimmed search text. An empty string means no filter and selects the empty-list message
     * rather than the no-results message.
     */
    private String currentKeyword = "";
    /**
     * Prevents overlapping cloud loads. It is cleared in applyEffectList, on both the detached and
     * the UI-thread path.
     */
    private boolean isLoading = false;
    /**
     * Blocks repeated save taps until notifyPresetSaveResult runs on the main thread and clears
     * it.
     */
    private boolean isSavingPreset = false;
    /**
     * Device callbacks post through this handler to touch views and AppManager on the main thread.
     * Pending posts are dropped in onDestroyView.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps KT1213 reads, auditions and saves from this fragment in submission
     * order. It is shut down in onDestroy.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set just before a tag read is issued, so the read runs at most once per fragment instance,
     * even if it later fails. It stays false when no API is available, allowing a later retry.
     */
    private boolean hasReadEqTagId = false;

    /**
     * Stores the type in the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static DeviceKT1213EffectFragment newInstance(int type) {
        DeviceKT1213EffectFragment fragment = new DeviceKT1213EffectFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // listType must be set before setupSearchBar and setupRecyclerView, since both branch on
        // it.
        if (getArguments() != null) {
            listType = getArguments().getInt(ARG_TYPE, TYPE_PRESET);
        }

        View view = inflater.inflate(R.layout.device_kt1213_effect_fragment, container, false);
        recyclerView = view.findViewById(R.id.recycler_view_kt1213_effect);
        tvEmptyState = view.findViewById(R.id.tv_empty_state);
        searchBar = view.findViewById(R.id.effect_search_bar);

        setupSearchBar();
        setupRecyclerView();

        // 监听设备事件，刷新试听高亮和列表
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only after the views and adapters exist, because applyEffectList writes
        // to both.
        checkAndLoadData();
    }

    /**
     * 选择适配器。
     *
     * <p>TYPE_ONLINE 和 TYPE_SHARE 使用带操作栏的列表；
     * 自定义/预设使用网格卡片。</p>
     */
    private void setupRecyclerView() {
        // Online and shared lists use a single-column list whose adapter carries the like,
        // collect, comment and report actions. They have no audition or save buttons.
        if (isShareStyleList()) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(
                    requireContext(), 1, 15, true));
            shareAdapter = new DeviceEffectShareAdapter(
                    getContext(),
                    effectItems,
                    this::onEffectClicked,
                    this::onEffectLongClicked,
                    this::onEffectOperationClicked);
            recyclerView.setAdapter(shareAdapter);
            return;
        }

        // Preset and custom lists, and any unknown type value, use a two-column card grid.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(
                requireContext(), 2, 15, true));

        adapter = new DeviceKT1213EffectAdapter(
                getContext(),
                effectItems,
                this::onEffectClicked,
                this::onEffectLongClicked);
        adapter.setOnAuditionClickListener(this::onAuditionClicked);
        adapter.setOnSaveClickListener(this::onSaveClicked);
        // True for the two grid types. An unrecognised type value reaches this branch with false.
        adapter.setPresetMode(listType == TYPE_PRESET || listType == TYPE_CUSTOM);
        adapter.setOnAddClickListener(this::onAddEffectClicked);
        recyclerView.setAdapter(adapter);
    }

    private boolean isShareStyleList() {
        return listType == TYPE_ONLINE || listType == TYPE_SHARE;
    }

    /**
     * Notifies whichever adapter exists, so callers need not know the list style.
     */
    private void notifyListChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (shareAdapter != null) {
            shareAdapter.notifyDataSetChanged();
        }
    }

    private void setupSearchBar() {
        if (searchBar == null) {
            return;
        }
        // Search is offered only for online and shared lists. Grid lists hide the bar, so
        // currentKeyword stays empty for them.
        boolean visible = isShareStyleList();
        searchBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            return;
        }
        searchBar.setSearchHint(getString(R.string.effect_search_hint));
        searchBar.setOnSearchClickListener(this::onSearch);
    }

    private void onSearch(String keyword) {
        // A null keyword is treated as empty, which restores the full list.
        currentKeyword = keyword == null ? "" : keyword.trim();
        applySearchFilter();
        updateEmptyState();
        notifyListChanged();
    }

    /**
     * Rebuilds effectItems from allEffectItems using the lowercased keyword. For example, "Bass"
     * becomes "bass" and matches an item titled "Deep BASS".
     */
    private void applySearchFilter() {
        effectItems.clear();
        String filter = currentKeyword.toLowerCase();
        if (filter.isEmpty()) {
            effectItems.addAll(allEffectItems);
            return;
        }

        for (EffectItem item : allEffectItems) {
            if (matchesKeyword(item, filter)) {
                effectItems.add(item);
            }
        }
    }

    /**
     * An item matches when any of its title, Chinese name or English name contains the filter.
     */
    private boolean matchesKeyword(EffectItem item, String filter) {
        return containsIgnoreCase(item.getTitle(), filter)
                || containsIgnoreCase(item.getNameCn(), filter)
                || containsIgnoreCase(item.getNameEn(), filter);
    }

    private boolean containsIgnoreCase(String value, String filter) {
        // Null or empty names never match, so an item with no names is hidden by any non-empty
        // keyword.
        return value != null && !value.isEmpty() && value.toLowerCase().contains(filter);
    }

    /**
     * 仅在设备已连接时同步设备 TAG，并拉取对应云端数据。
     */
    private void checkAndLoadData() {
        // When nothing is connected, neither the tag sync nor the load runs here. A later
        // database-updated event still calls loadEffectList without this check.
        if (AppManager.getInstance().curDeviceIsConnected()) {
            syncDeviceEqTag();
            loadEffectList();
        }
    }

    /**
     * 同步设备音频效果 TAG，仅需执行一次。
     * <p>
     * 读取设备当前生效的 TAG，有效时以设备为准写入本地试听 TAG 并刷新列表高亮。
     */
    private void syncDeviceEqTag() {
        if (hasReadEqTagId) {
            return;
        }

        // BP1532 is tested before DAH8972. Any other device is read through the KT1213/MT2000 API.
        if (AppManager.getInstance().isBp1532Device()) {
            syncBp1532EqSlot();
            return;
        }
        if (AppManager.getInstance().isDah8972Device()) {
            syncDah8972Tag();
            return;
        }

        WpKT1213MT2000DeviceApi api = MBDeviceManager.getInstance().getKT1213MT2000Api();
        if (api == null) {
            return;
        }
        // Set only after the API is known to exist, so a missing API leaves the sync retryable.
        hasReadEqTagId = true;
        // The read is queued on ioExecutor, so it is ordered with other KT1213 commands from this
        // fragment. The result is applied through mainHandler.
        ioExecutor.execute(() -> api.readEqTagId(new KT1213DeviceCallbackAdapter() {
            @Override
            public void onEqTagIdRead(int result, int tagId) {
                if (result != 0) {
                    Log.w(TAG, "readEqTagId failed: result=" + result + ", tagId=" + tagId);
                    return;
                }
                // A tag of 0 or less is ignored for KT1213 and the local tag is kept, unlike
                // DAH8972 and BP1532, where 0 is accepted.
                if (tagId <= 0) {
                    Log.d(TAG, "readEqTagId: device tag is 0, keep local audition tag");
                    return;
                }
                mainHandler.post(() -> {
                    // The callback can arrive after the fragment is detached, and AppManager and
                    // the adapter are then left untouched.
                    if (!isAdded()) {
                        return;
                    }
                    // 以设备为准：更新本地试听 TAG 与列表高亮。
                    AppManager.getInstance().setAuditionEQTag(tagId);
                    if (adapter != null) {
                        // Only the grid adapter draws the audition highlight. Share-style lists
                        // skip this step.
                        adapter.setAuditionTag(tagId);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }));
    }

    /**
     * DAH8972 读设备信息里的当前 dacTag，
     * 用它维护本地效果列表的「当前选中」UI 状态。
     */
    private void syncDah8972Tag() {
        Dah8972BleManager manager = Dah8972BleManager.getInstance();
        WpDah8972DeviceApi api = manager.getApi();
        // A disconnected manager or missing API leaves hasReadEqTagId false, so the read can be
        // tried again.
        if (!manager.isConnected() || api == null) {
            return;
        }
        hasReadEqTagId = true;
        // Requests only the DAC tag field of the device info, on the manager's own command
        // executor rather than ioExecutor.
        manager.getCommandExecutor().execute(() -> api.getDeviceInfo(new int[]{
                WpDah8972DeviceApi.TLV_DAC_TAG
        }, new Dah8972DeviceCallbackAdapter() {
            @Override
            public void onDeviceInfoRead(int result, WpDah8972DeviceInfo info) {
                // info, and its dacTag, may each be null. Both cases end in the early return
                // below.
                Integer dacTag = info != null ? info.dacTag : null;
                // Any tag of 0 or more is accepted. A result of 0 is the success code.
                if (result != 0 || dacTag == null || dacTag < 0) {
                    return;
                }
                mainHandler.post(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    AppManager.getInstance().setAuditionEQTag(dacTag);
                    if (adapter != null) {
                        adapter.setAuditionTag(dacTag);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }));
    }

    /**
     * 读取 BP1532 当前 EQ 槽位，作为本地试听 TAG。
     */
    private void syncBp1532EqSlot() {
        Bp1532BleManager manager = Bp1532BleManager.getInstance();
        WpBP1532DeviceApi api = manager.getApi();
        if (!manager.isConnected() || api == null) {
            return;
        }
        hasReadEqTagId = true;
        // The current EQ slot number is used directly as the audition tag.
        manager.getCommandExecutor().execute(() -> api.getCurrentEqSlot(new BP1532DeviceCallbackAdapter() {
            @Override
            public void onCurrentEqSlotRead(int result, int slotId) {
                if (result != 0) {
                    Log.w(TAG, "getCurrentEqSlot failed: result=" + result + ", slotId=" + slotId);
                    return;
                }
                // Slot 0 is valid. Only negative slots are rejected.
                if (slotId < 0) {
                    Log.d(TAG, "getCurrentEqSlot: invalid slot " + slotId + ", keep local audition tag");
                    return;
                }
                mainHandler.post(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    AppManager.getInstance().setAuditionEQTag(slotId);
                    if (adapter != null) {
                        adapter.setAuditionTag(slotId);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }));
    }

    private void loadEffectList() {
        // A second call while a request is outstanding is dropped, not queued. A change that
        // arrives mid-load is picked up only by a later call.
        if (isLoading) {
            Log.d(TAG, "effect list is already loading, skipping...");
            return;
        }
        isLoading = true;

        OnCloudListener<EffectListRes> listener = new OnCloudListener<EffectListRes>() {
            @Override
            public void onCloudResponse(EffectListRes result) {
                // DAH8972 grid lists switch to the legacy EQ endpoints when the effect response is
                // null or has no items.
                if (shouldLoadLegacyEq(result)) {
                    loadLegacyEqList();
                    return;
                }

                applyEffectList(result);
            }

            @Override
            public void onCloudError(int code, String msg) {
                // For DAH8972 grid lists a cloud error also falls back to the legacy list. Other
                // lists are cleared by passing null.
                if (isDah8972GridList()) {
                    loadLegacyEqList();
                    return;
                }
                applyEffectList(null);
            }
        };

        // Unknown type values fall through to the default and load the preset list.
        switch (listType) {
            case TYPE_PRESET:
            default:
                CloudEffectAPI.getInstance().getPreEffectList(listener);
                break;
            case TYPE_CUSTOM:
                CloudEffectAPI.getInstance().getCustomEffectList(listener);
                break;
            case TYPE_ONLINE:
                CloudEffectAPI.getInstance().getOnlineEffectList(listener);
                break;
            case TYPE_SHARE:
                CloudEffectAPI.getInstance().getUserShareEffectList(listener);
                break;
        }
    }

    /**
     * DAH8972 的预设/自定义仍用网格卡片展示；云端效果列表为空或出错时回退到原 EQ 云端列表。
     */
    private boolean isDah8972GridList() {
        // True only for a DAH8972 device on the preset or custom tab. Online and shared tabs never
        // fall back.
        return AppManager.getInstance().isDah8972Device()
                && (listType == TYPE_PRESET || listType == TYPE_CUSTOM);
    }

    private boolean shouldLoadLegacyEq(EffectListRes result) {
        // For example, a DAH8972 custom tab whose response has an empty data list returns true,
        // while the same response on a KT1213 device returns false and shows an empty list.
        return isDah8972GridList()
                && (result == null || result.getData() == null || result.getData().isEmpty());
    }

    private void loadLegacyEqList() {
        OnCloudListener<EQListDataRes> listener = new OnCloudListener<EQListDataRes>() {
            @Override
            public void onCloudResponse(EQListDataRes result) {
                EffectListRes effectRes = new EffectListRes();
                // The legacy code is carried over so applyEffectList can apply its usual success
                // check. A null response is recorded with code 0 and no items.
                effectRes.setCode(result != null ? result.getCode() : 0);
                effectRes.setData(convertLegacyEqItems(result));
                // getData is never null here, because convertLegacyEqItems always returns a list.
                Log.d(TAG, "DAH8972 legacy EQ fallback count=" + effectRes.getData().size());
                applyEffectList(effectRes);
            }

            @Override
            public void onCloudError(int code, String msg) {
                applyEffectList(null);
            }
        };

        // Only preset and custom tabs reach this method, so every non-preset call here loads the
        // custom EQ list.
        if (listType == TYPE_PRESET) {
            CloudEQAPI.getInstance().getNormalEQList(listener);
        } else {
            CloudEQAPI.getInstance().getCustomEQList(listener);
        }
    }

    /**
     * 把旧 EQ 数据包装成效果项（单个 "eq" 参数行），表现层复用效果卡片。
     */
    private List<EffectItem> convertLegacyEqItems(EQListDataRes response) {
        // A null response, a non-zero code or missing data yields an empty list, which the caller
        // shows as no effects.
        List<EffectItem> items = new ArrayList<>();
        if (response == null || response.getCode() != 0 || response.getData() == null) {
            return items;
        }
        for (EQListDataRes.EQData eq : response.getData()) {
            // Entries without frequencies are skipped. The frequency count sets the number of
            // bands.
            if (eq == null || eq.getFreqs() == null) {
                continue;
            }
            EffectParamsV2.Eq params = new EffectParamsV2.Eq();
            params.freqs = new java.util.ArrayList<>();
            params.gains = new java.util.ArrayList<>();
            params.qs = new java.util.ArrayList<>();
            params.filterTypes = new java.util.ArrayList<>();
            // Shorter gain, Q or filter-type lists are padded with defaults. For example, with 3
            // frequencies and 2 gains the third band gets gain 0.0, and with no Q list every band
            // gets 0.75.
            int count = eq.getFreqs().size();
            for (int i = 0; i < count; i++) {
                params.freqs.add((double) eq.getFreqs().get(i));
                params.gains.add(eq.getGains() != null && i < eq.getGains().size()
                        ? (double) eq.getGains().get(i) : 0d);
                params.qs.add(eq.getQs() != null && i < eq.getQs().size()
                        ? (double) eq.getQs().get(i) : 0.75d);
                params.filterTypes.add(eq.getFilterTypes() != null && i < eq.getFilterTypes().size()
                        ? eq.getFilterTypes().get(i) : 2);
            }
            params.offset = (double) eq.getOffset();

            EffectParamsRow row = new EffectParamsRow();
            row.setEffecterType("eq");
            // The band parameters are stored as JSON in a single "eq" row, so the effect cards and
            // audition helpers read legacy EQs like other effects.
            row.setParamsJson(new Gson().toJson(params));

            EffectItem item = new EffectItem();
            item.setId(eq.getId());
            item.setTag(eq.getTag());
            item.setNameCn(eq.getEqNameCn());
            item.setNameEn(eq.getEqNameEn());
            item.setPid(eq.getPid());
            item.setVid(eq.getVid());
            item.setType(eq.getType());
            // singletonList is immutable, so this converted item's parameter rows cannot be added
            // to later.
            item.setEffectParamsList(Collections.singletonList(row));
            items.add(item);
        }
        return items;
    }

    /**
     * 接口响应后统一在主线程刷新列表状态。
     * 自定义列表额外加一个“新建”卡片，但只有在 20 个上限以内才展示。
     */
    private void applyEffectList(EffectListRes result) {
        // When detached, the loading flag is still cleared so a later load is not blocked forever.
        if (!isAdded() || getActivity() == null) {
            isLoading = false;
            return;
        }
        // List fields and adapters are changed only on the UI thread, where the adapters read
        // them.
        requireActivity().runOnUiThread(() -> {
            isLoading = false;
            allEffectItems.clear();
            // A failed or empty response replaces the old items with nothing rather than keeping
            // them.
            if (result != null && BaseEffectRes.isSuccessCode(result.getCode())
                    && result.getData() != null) {
                allEffectItems.addAll(result.getData());
            }
            // The current keyword is re-applied so a search survives a reload.
            applySearchFilter();

            if (adapter != null) {
                adapter.setAuditionTag(AppManager.getInstance().getAuditionEQTag());
                // The add card appears only on the custom tab under the limit, and the count uses
                // the unfiltered list.
                adapter.setShowAddCard(listType == TYPE_CUSTOM
                        && allEffectItems.size() < MAX_CUSTOM_EFFECT_COUNT);
            }
            updateEmptyState();
            notifyListChanged();
        });
    }

    private void updateEmptyState() {
        if (tvEmptyState == null) {
            return;
        }
        // This repeats the add-card condition from applyEffectList, so an empty custom list shows
        // the add card instead of the message.
        boolean showAddCard = listType == TYPE_CUSTOM
                && allEffectItems.size() < MAX_CUSTOM_EFFECT_COUNT;
        // For example, an online list searched down to zero items shows the no-results text, while
        // a custom tab with 5 items never shows a message.
        boolean empty = effectItems.isEmpty() && !showAddCard;
        tvEmptyState.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) {
            tvEmptyState.setText(currentKeyword.isEmpty()
                    ? R.string.kt1213_effect_empty
                    : R.string.effect_search_empty);
        }
    }

    /**
     * 新建自定义效果入口。
     * 按设备类型打开 BP1532、DAH8972 或 KT1213 的参数页。
     */
    private void onAddEffectClicked() {
        // getContext is null once detached, and building the Intent needs a context.
        if (getContext() == null) {
            return;
        }
        Class<?> targetActivity = AppManager.getInstance().isBp1532Device()
                ? DeviceBP1532EQSettingActivity.class
                : AppManager.getInstance().isDah8972Device()
                ? DeviceDah8972ParamsActivity.class
                : DeviceKT1213EQSettingActivity.class;
        Intent intent = new Intent(getContext(), targetActivity);
        // A new effect is opened with id 0, index 0, the custom source and a default name in both
        // languages, marked as not selected.
        intent.putExtra("eq_id", 0);
        intent.putExtra("eq_index", 0);
        intent.putExtra("eq_source", TYPE_CUSTOM);
        intent.putExtra("eq_name_cn", getString(R.string.effect_new_custom_name));
        intent.putExtra("eq_name_en", getString(R.string.effect_new_custom_name));
        intent.putExtra("is_already_selected", false);
        startActivity(intent);
    }

    private void onAuditionClicked(EffectItem eq) {
        // Items without a tag cannot be auditioned, so nothing is recorded or sent.
        if (eq.getTag() == null) {
            return;
        }
        // 记录试听 TAG，用于列表高亮
        AppManager.getInstance().setAuditionEQTag(eq.getTag());
        // 发 401 让首页马上显示刚试听的 EQ 名称
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
        // The tag and event are recorded before the device is written, whichever family is
        // connected.
        if (AppManager.getInstance().isBp1532Device()) {
            BP1532AuditionHelper.audition(eq, eq.getTag());
            return;
        }
        if (AppManager.getInstance().isDah8972Device()) {
            DAH8972AuditionHelper.audition(eq, eq.getTag());
            return;
        }
        // KT1213 audition runs on ioExecutor with the MT2000 flag, so it is ordered after any
        // pending tag read or save.
        KT1213AuditionHelper.audition(ioExecutor, eq, KT1213AuditionHelper.isMt2000Device());
    }

    /**
     * 卡片上的保存按钮只写设备，不跳转到参数页。
     * KT1213 会先发送该效果的参数，再写 TAG 和 Flash；BP1532 / DAH8972 先试听再保存。
     */
    private void onSaveClicked(EffectItem eq) {
        // Ignores taps while a save is in flight, and items without a tag.
        if (isSavingPreset || eq.getTag() == null) {
            return;
        }
        // Cleared by notifyPresetSaveResult, which each branch below calls, or by onDestroyView.
        isSavingPreset = true;
        if (AppManager.getInstance().isBp1532Device()) {
            // BP1532 auditions first, which records the tag, posts the event and sends the
            // parameters, then saves everything to flash.
            onAuditionClicked(eq);
            Bp1532BleManager manager = Bp1532BleManager.getInstance();
            WpBP1532DeviceApi api = manager.getApi();
            if (api == null) {
                notifyPresetSaveResult(false);
                return;
            }
            // A write result of 0 counts as success.
            manager.getCommandExecutor().execute(() -> api.saveAllDataToFlash(new BP1532DeviceCallbackAdapter() {
                @Override
                public void onWriteResult(int cmd, int result) {
                    notifyPresetSaveResult(result == 0);
                }
            }));
            return;
        }
        if (AppManager.getInstance().isDah8972Device()) {
            onAuditionClicked(eq);
            Dah8972BleManager manager = Dah8972BleManager.getInstance();
            WpDah8972DeviceApi api = manager.getApi();
            if (api == null) {
                notifyPresetSaveResult(false);
                return;
            }
            manager.getCommandExecutor().execute(() -> {
                // A one-element array lets the callback record failures from inside the lambda.
                // Any non-zero result is kept, and a later failure overwrites an earlier one.
                final int[] lastError = {0};
                Dah8972DeviceCallbackAdapter callback = new Dah8972DeviceCallbackAdapter() {
                    @Override
                    public void onWriteResult(int cmd, int result) {
                        if (result != 0) {
                            lastError[0] = result;
                        }
                    }
                };
                // DAC parameters are saved first, then ADC parameters, both reporting through the
                // same callback.
                DAH8972AuditionHelper.saveDacParamsAfterCustomMode(api, callback);
                // 同时保存 ADC 参数
                api.saveAdcParams(callback);
                // Success is decided from lastError as it stands after both save calls return.
                notifyPresetSaveResult(lastError[0] == 0);
            });
            return;
        }
        // 保存前先更新试听 TAG 并通知首页
        AppManager.getInstance().setAuditionEQTag(eq.getTag());
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));

        // KT1213 sends the effect's full parameters, then the tag, then the flash save, so the
        // stored parameters match the tag.
        ioExecutor.execute(() -> {
            WpKT1213MT2000DeviceApi api = MBDeviceManager.getInstance().getKT1213MT2000Api();
            if (api == null) {
                notifyPresetSaveResult(false);
                return;
            }

            final int[] lastError = {0};
            KT1213DeviceCallbackAdapter callback = new KT1213DeviceCallbackAdapter() {
                @Override
                public void onWriteResult(int cmd, int result) {
                    if (result != 0) {
                        lastError[0] = result;
                    }
                }
            };
            // The parameters and the send both use the same MT2000 flag.
            KT1213AuditionHelper.sendAll(api, KT1213AuditionHelper.paramsFromEffectItem(eq, KT1213AuditionHelper.isMt2000Device()),
                    KT1213AuditionHelper.isMt2000Device(), callback);
            api.writeEqTagId(eq.getTag(), callback);
            api.saveToFlash(callback);
            notifyPresetSaveResult(lastError[0] == 0);
        });
    }

    /**
     * The flag is cleared even when detached, so a save attempt after reattachment is not blocked.
     * The dialog is shown only while attached.
     */
    private void notifyPresetSaveResult(boolean success) {
        mainHandler.post(() -> {
            isSavingPreset = false;
            if (!isAdded()) {
                return;
            }
            TipDialog.show(
                    getString(success ? R.string.kt1213_saved_to_device : R.string.operation_failed),
                    success ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);
        });
    }

    private void onEffectClicked(EffectItem eq) {
        // 没有 TAG 的数据只在在线/分享列表中允许进入参数页。
        if (eq.getTag() == null && !isShareStyleList()) {
            return;
        }

        // Untagged items, allowed only in share-style lists, open the parameter page without
        // touching the audition tag.
        boolean untagged = eq.getTag() == null;
        // Worked out before the tag is overwritten below. Computing it afterwards would make every
        // tagged click look already selected.
        boolean isAlreadySelected = !untagged && eq.getTag().intValue() == AppManager.getInstance().getAuditionEQTag();

        // 有 TAG 的效果点击即设为试听 TAG
        if (!untagged) {
            AppManager.getInstance().setAuditionEQTag(eq.getTag());
            // 发 401 让首页马上显示刚试听的 EQ 名称
            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
        }

        // The parameter page is chosen with the same family order as onAddEffectClicked.
        Class<?> targetActivity = AppManager.getInstance().isBp1532Device()
                ? DeviceBP1532EQSettingActivity.class
                : AppManager.getInstance().isDah8972Device()
                ? DeviceDah8972ParamsActivity.class
                : DeviceKT1213EQSettingActivity.class;
        Intent intent = new Intent(getContext(), targetActivity);
        // A null id is sent as 0, and untagged items use index 0.
        intent.putExtra("eq_id", eq.getId() == null ? 0 : eq.getId());
        intent.putExtra("eq_index", untagged ? 0 : eq.getTag());
        intent.putExtra("eq_name_cn", eq.getNameCn());
        intent.putExtra("eq_name_en", eq.getNameEn());
        intent.putExtra("eq_source", listType);
        intent.putExtra("is_already_selected", isAlreadySelected);
        // The whole item is passed as JSON so the parameter page has its effect parameters.
        intent.putExtra("effect_json", new Gson().toJson(eq));
        startActivity(intent);

        // Online and shared items with an id also report a view to the cloud, and the response is
        // ignored.
        if (isShareStyleList() && eq.getId() != null) {
            CloudEffectAPI.getInstance().addEffectWatching(eq.getId(), new OnCloudListener<BaseEffectRes>() {
                @Override
                public void onCloudResponse(BaseEffectRes result) {
                }

                @Override
                public void onCloudError(int code, String msg) {
                }
            });
        }
    }

    /**
     * Shared items can be deleted from the share list and custom items from the custom list. Long
     * clicks in other lists, or on items without an id, do nothing.
     */
    private void onEffectLongClicked(EffectItem eq) {
        if (listType == TYPE_SHARE && eq.getId() != null) {
            showDeleteShareEffectDialog(eq);
            return;
        }

        // 自定义列表不加底部操作栏，长按删除
        if (listType == TYPE_CUSTOM && eq.getId() != null) {
            MessageDialog.show(getString(R.string.deivce_eq_delected), null,
                    getString(R.string.sure), getString(R.string.cancel))
                    .setOkButtonClickListener((dialog, v) -> {
                        CloudEffectAPI.getInstance().deleteCustomEffect(eq.getId(),
                                new OnCloudListener<BaseEffectRes>() {
                                    @Override
                                    public void onCloudResponse(BaseEffectRes result) {
                                        if (!isAdded() || getActivity() == null) {
                                            return;
                                        }
                                        requireActivity().runOnUiThread(() -> {
                                            if (result != null && result.isSuccess()) {
                                                TipDialog.show(getString(R.string.operation_success),
                                                        WaitDialog.TYPE.SUCCESS);
                                                // A successful delete reloads the list from the
                                                // cloud instead of removing the item locally.
                                                loadEffectList();
                                            } else {
                                                TipDialog.show(getString(R.string.operation_failed),
                                                        WaitDialog.TYPE.ERROR);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onCloudError(int code, String msg) {
                                        if (!isAdded() || getActivity() == null) {
                                            return;
                                        }
                                        requireActivity().runOnUiThread(() -> TipDialog.show(
                                                getString(R.string.operation_failed),
                                                WaitDialog.TYPE.ERROR));
                                    }
                                });
                        return false;
                    })
                    .setCancelButtonClickListener((dialog, v) -> {
                        dialog.dismiss();
                        return false;
                    })
                    .setCancelable(false);
        }
    }

    private void showDeleteShareEffectDialog(EffectItem eq) {
        MessageDialog.show(getString(R.string.mine_effect_delete_confirm), null,
                getString(R.string.sure), getString(R.string.cancel))
                .setOkButtonClickListener((dialog, v) -> {
                    CloudEffectAPI.getInstance().deleteShareEffect(eq.getId(),
                            new OnCloudListener<BaseEffectRes>() {
                                @Override
                                public void onCloudResponse(BaseEffectRes result) {
                                    if (!isAdded() || getActivity() == null) {
                                        return;
                                    }
                                    requireActivity().runOnUiThread(() -> {
                                        if (result != null && result.isSuccess()) {
                                            TipDialog.show(getString(R.string.operation_success),
                                                    WaitDialog.TYPE.SUCCESS);
                                            // After a successful delete the list is reloaded,
                                            // which also rebuilds the filtered view.
                                            loadEffectList();
                                        } else {
                                            TipDialog.show(getString(R.string.operation_failed),
                                                    WaitDialog.TYPE.ERROR);
                                        }
                                    });
                                }

                                @Override
                                public void onCloudError(int code, String msg) {
                                    if (!isAdded() || getActivity() == null) {
                                        return;
                                    }
                                    requireActivity().runOnUiThread(() -> TipDialog.show(
                                            getString(R.string.operation_failed),
                                            WaitDialog.TYPE.ERROR));
                                }
                            });
                    return false;
                })
                .setCancelButtonClickListener((dialog, v) -> {
                    dialog.dismiss();
                    return false;
                })
                .setCancelable(false);
    }

    /**
     * Action tags are compared as strings. Unknown tags are ignored, and the cast assumes each tag
     * is a String.
     */
    private void onEffectOperationClicked(EQOperationItem opItem, EffectItem eq) {
        Object tag = opItem.getTag();
        if (tag == null || eq.getId() == null) {
            return;
        }

        switch ((String) tag) {
            case "like":
                toggleLikeEffect(eq);
                break;

            case "collect":
                toggleCollectEffect(eq);
                break;

            // The braces scope this case's intent so the report case can declare its own variable
            // with the same name.
            case "comment": {
                // 跳转到评论列表
                Intent intent = new Intent(getContext(), EQCommentListActivity.class);
                intent.putExtra("eq_id", eq.getId());
                intent.putExtra("isAdc", false);
                intent.putExtra("use_effect_api", true);
                startActivity(intent);
                break;
            }

            case "report":
                // 跳转到举报页面
                Intent intent = new Intent(getContext(), ReportEQActivity.class);
                intent.putExtra("eq_id", eq.getId());
                intent.putExtra("eq_name", eq.getNameCn());
                intent.putExtra("use_effect_api", true);
                startActivity(intent);
                break;
        }
    }

    private void toggleLikeEffect(EffectItem eq) {
        // A null flag counts as not liked. The state is captured before the request so the
        // response handler knows which way it toggled.
        boolean previousLike = eq.getIsLike() != null && eq.getIsLike() == 1;
        OnCloudListener<BaseEffectRes> listener = new OnCloudListener<BaseEffectRes>() {
            @Override
            public void onCloudResponse(BaseEffectRes result) {
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                requireActivity().runOnUiThread(() -> {
                    boolean shouldLike = !previousLike;
                    boolean success = result != null && result.isSuccess();

                    TipDialog.show(
                            getString(success ? R.string.operation_success : R.string.operation_failed),
                            success ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);

                    if (success) {
                        eq.setIsLike(shouldLike ? 1 : 0);
                        // Counts change only on success. For example, 5 likes with a previous like
                        // becomes 4, a null count with no previous like becomes 1, and the floor
                        // at 0 stops the count going negative.
                        int likes = eq.getLikes() == null ? 0 : eq.getLikes();
                        if (previousLike) {
                            eq.setLikes(Math.max(0, likes - 1));
                        } else {
                            eq.setLikes(likes + 1);
                        }
                        notifyShareItemChanged(eq);
                    }
                });
            }

            @Override
            public void onCloudError(int code, String msg) {
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                requireActivity().runOnUiThread(() -> TipDialog.show(
                        getString(R.string.operation_failed),
                        WaitDialog.TYPE.ERROR));
            }
        };
        // The previous state selects between the cancel and like calls, so one tap toggles.
        if (previousLike) {
            CloudEffectAPI.getInstance().effectCancelLike(eq.getId(), listener);
        } else {
            CloudEffectAPI.getInstance().effectLike(eq.getId(), listener);
        }
    }

    private void toggleCollectEffect(EffectItem eq) {
        // A null flag counts as not collected.
        boolean previousCollect = eq.getIsCollect() != null && eq.getIsCollect() == 1;
        OnCloudListener<BaseEffectRes> listener = new OnCloudListener<BaseEffectRes>() {
            @Override
            public void onCloudResponse(BaseEffectRes result) {
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                requireActivity().runOnUiThread(() -> {
                    boolean shouldCollect = !previousCollect;
                    boolean success = result != null && result.isSuccess();

                    TipDialog.show(
                            getString(success ? R.string.operation_success : R.string.operation_failed),
                            success ? WaitDialog.TYPE.SUCCESS : WaitDialog.TYPE.ERROR);

                    if (success) {
                        eq.setIsCollect(shouldCollect ? 1 : 0);
                        // As with likes, a null count becomes 1 on collect, and uncollecting never
                        // drops below 0.
                        int collects = eq.getCollects() == null ? 0 : eq.getCollects();
                        if (previousCollect) {
                            eq.setCollects(Math.max(0, collects - 1));
                        } else {
                            eq.setCollects(collects + 1);
                        }
                        notifyShareItemChanged(eq);
                    }
                });
            }

            @Override
            public void onCloudError(int code, String msg) {
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                requireActivity().runOnUiThread(() -> TipDialog.show(
                        getString(R.string.operation_failed),
                        WaitDialog.TYPE.ERROR));
            }
        };
        if (previousCollect) {
            CloudEffectAPI.getInstance().effectCancelCollect(eq.getId(), listener);
        } else {
            CloudEffectAPI.getInstance().effectCollect(eq.getId(), listener);
        }
    }

    /**
     * Only the share adapter shows like and collect counts. Grid lists skip this step.
     */
    private void notifyShareItemChanged(EffectItem eq) {
        if (shareAdapter == null) {
            return;
        }
        // indexOf relies on EffectItem equality. An item filtered out of effectItems gets no
        // refresh.
        int position = effectItems.indexOf(eq);
        if (position >= 0) {
            shareAdapter.notifyItemChanged(position);
        }
    }

    /**
     * 收到 401 事件后刷新试听高亮并重新加载列表。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceEvent(DeviceEvent event) {
        // This fragment posts this event itself on audition, click and KT1213 save, so those
        // actions also reload its own list unless a load is already running.
        if (event.what == DeviceEvent.EVENT_DATABASE_UPDATED) {
            if (adapter != null) {
                adapter.setAuditionTag(AppManager.getInstance().getAuditionEQTag());
            }
            notifyListChanged();
            loadEffectList();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending main-thread posts are dropped so callbacks cannot touch the destroyed view. The
        // save flag is reset and the subscriber unregistered, which lets onCreateView register
        // again.
        mainHandler.removeCallbacksAndMessages(null);
        isSavingPreset = false;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the single-thread executor and discards queued KT1213 tasks. It is created with
        // the instance, so it is not reused.
        ioExecutor.shutdownNow();
    }
}
