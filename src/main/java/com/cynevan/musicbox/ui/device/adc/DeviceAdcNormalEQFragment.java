/*
 * Shows the vendor's preset ADC EQ list, fetched from the cloud, in a two-column grid and lets the
 * user audition a preset or audition and save it to the device. A load fills two parallel lists
 * matched by tag: eqDataList holds the full cloud records used to build band parameters, and
 * eqItems holds the display items bound to the adapter. The item whose tag equals AppManager's
 * audition tag is marked selected. Auditioning converts the matching record into MBEQParam bands,
 * hands them to AdcEQAuditionHelper and, on success, records the tag and posts events. Any
 * EVENT_DATABASE_UPDATED event, including the one this fragment posts itself, triggers a reload.
 */
package com.cynevan.musicbox.ui.device.adc;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.CloudEQAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.LanguageManager;
import com.cynevan.musicbox.manager.device.cb.MBEQParam;
import com.cynevan.musicbox.ui.device.EQParamNormalizer;
import com.cynevan.musicbox.ui.device.adapter.DeviceEQItemAdapter;
import com.cynevan.musicbox.ui.device.model.EQListDataRes;
import com.cynevan.musicbox.ui.device.view.DeviceEQItem;
import com.cynevan.musicbox.util.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * ADC 普通模式 EQ Fragment
 * 展示厂商预设的 EQ 列表（系统预设），不支持创建、编辑、删除
 */
public class DeviceAdcNormalEQFragment extends Fragment {
    private static final String TAG = "DeviceAdcNormalEQFragment";

    private RecyclerView recyclerViewEQ;
    private TextView tvEmptyState;

    private DeviceEQItemAdapter adapter;
    private List<DeviceEQItem> eqItems = new ArrayList<>();
    private List<EQListDataRes.EQData> eqDataList = new ArrayList<>();

    /**
     * Defaults that stay in effect when no product info is stored.
     */
    private String schemeNo = "13";
    private int bandCount = 5;
    private String userId;
    /**
     * Set while a cloud request is in flight. A load requested during that time is dropped, not
     * queued.
     */
    private boolean isLoadingEQItems = false;
    private boolean isDeviceConnected = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        ProductInfo pi = CloudAPI.getInstance().getStoredProductInfo();
        if (pi != null) {
            schemeNo = pi.getSchemeNo();
            // Scheme "29" always gets 8 bands, and every other scheme takes the product's channel
            // count.
            bandCount = "29".equals(schemeNo) ? 8 : pi.getChannelNum();
        }
        View view = inflater.inflate(R.layout.device_normal_eq_fragment, container, false);
        recyclerViewEQ = view.findViewById(R.id.recycler_view_eq_normal);
        tvEmptyState = view.findViewById(R.id.tv_empty_state);

        setupRecyclerView();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        checkAndLoadData();
    }

    private void setupRecyclerView() {
        recyclerViewEQ.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerViewEQ.addItemDecoration(new GridSpacingItemDecoration(
                requireContext(), 2, 15, true));

        // A plain click is routed to the audition handler as well (see onEQItemClicked).
        adapter = new DeviceEQItemAdapter(getContext(), eqItems,
                this::onEQItemClicked, null);
        adapter.setOnEQItemAuditionListener(this::onEQItemAuditionClicked);
        adapter.setOnEQItemSaveListener(this::onEQItemSaveClicked);
        adapter.setPresetMode(true);
        recyclerViewEQ.setAdapter(adapter);
    }

    private void checkAndLoadData() {
        userId = String.valueOf(CloudAPI.getInstance().getLoginedUserId());
        isDeviceConnected = AppManager.getInstance().curDeviceIsConnected();
        // The first load is not forced; the isForceRefresh argument is not read by loadEQItems.
        loadEQItems(false);
    }

    private void loadEQItems(boolean isForceRefresh) {
        if (isLoadingEQItems) {
            Log.d(TAG, "EQ Items are already loading, skipping...");
            return;
        }
        isLoadingEQItems = true;

        CloudEQAPI.getInstance().getAdcNormalEQList(new OnCloudListener<EQListDataRes>() {
            @Override
            public void onCloudResponse(EQListDataRes data) {
                // The loading flag is still cleared when the fragment is detached, so a later load
                // is not blocked permanently.
                if (!isAdded() || getActivity() == null) {
                    Log.w(TAG, "Fragment is not attached, skipping onCloudResponse.");
                    isLoadingEQItems = false;
                    return;
                }
                // Both lists and the adapter are changed only on the UI thread, and while attached
                // the loading flag is cleared there too.
                requireActivity().runOnUiThread(() -> {
                    isLoadingEQItems = false;
                    eqItems.clear();
                    eqDataList.clear();
                    if (data != null && data.getData() != null) {
                        eqDataList.addAll(data.getData());
                        int auditionTag = AppManager.getInstance().getAuditionAdcEQTag();
                        for (EQListDataRes.EQData eqData : data.getData()) {
                            // The cloud record's own selected flag is set as well, so it matches
                            // the display item built from it.
                            eqData.setSelected(eqData.getTag() == auditionTag);
                            eqItems.add(new DeviceEQItem(
                                    eqData.getEqName(), eqData.getEqNameCn(),
                                    eqData.getEqNameEn(), eqData.getType(),
                                    eqData.getTag(), eqData.getId(),
                                    eqData.isSelected()
                            ));
                        }
                    }
                    // Selection is recomputed from the audition tag currently in AppManager after
                    // both lists are rebuilt.
                    updateSelectedItemState();
                    updateEmptyState();
                    // The whole grid is redrawn because both lists were replaced entirely.
                    adapter.notifyDataSetChanged();
                });
            }

            @Override
            public void onCloudError(int code, String msg) {
                if (!isAdded() || getActivity() == null) {
                    Log.w(TAG, "Fragment is not attached, skipping onCloudError.");
                    isLoadingEQItems = false;
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    isLoadingEQItems = false;
                    // On error, both lists are left untouched, so any entries from a previous load
                    // stay visible beneath the error tip.
                    TipDialog.show("获取EQ数据失败: " + msg, WaitDialog.TYPE.ERROR);
                    adapter.notifyDataSetChanged();
                });
            }
        });
    }

    private void updateSelectedItemState() {
        int auditionTag = AppManager.getInstance().getAuditionAdcEQTag();
        for (DeviceEQItem item : eqItems) {
            item.setSelected(item.getTag() == auditionTag);
        }
    }

    private void updateEmptyState() {
        if (tvEmptyState == null) return;
        if (eqItems.isEmpty()) {
            tvEmptyState.setVisibility(View.VISIBLE);
        } else {
            tvEmptyState.setVisibility(View.GONE);
        }
    }

    private void refreshEQData() {
        loadEQItems(false);
    }

    // ===================== EQ Item Click / Audition / Save =====================

    private void onEQItemClicked(DeviceEQItem item) {
        // A click auditions only and never saves, so the device's current tag is left unchanged.
        onEQItemAuditionClicked(item);
    }

    private void onEQItemAuditionClicked(DeviceEQItem item) {
        EQListDataRes.EQData eqData = findEQDataByTag(item.getTag());
        // An item whose tag matches no loaded record is ignored.
        if (eqData == null) return;

        MBEQParam[] params = convertEQDataToParams(eqData);
        // The record's offset is passed along with the bands. State changes only when the helper
        // reports success, so a failed send leaves the selection as it was.
        boolean success = AdcEQAuditionHelper.audition(
                schemeNo, bandCount, item.getTag(), params, eqData.getOffset());

        if (success) {
            updateAuditionState(item);
        }
    }

    private void onEQItemSaveClicked(DeviceEQItem item) {
        EQListDataRes.EQData eqData = findEQDataByTag(item.getTag());
        if (eqData == null) return;

        MBEQParam[] params = convertEQDataToParams(eqData);
        boolean success = AdcEQAuditionHelper.auditionAndSave(
                schemeNo, bandCount, item.getTag(), params, eqData.getOffset());

        if (success) {
            updateAuditionState(item);
            // Only a save updates the current tag; auditioning alone changes just the audition
            // tag.
            AppManager.getInstance().setCurrentAdcEQTag(item.getTag());
            Toast.makeText(getContext(), R.string.kt1213_saved_to_device, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateAuditionState(DeviceEQItem item) {
        AppManager.getInstance().setAuditionAdcEQTag(item.getTag());
        // This post also reaches this fragment's own subscriber, which reloads the list and
        // re-marks selection from the audition tag just set.
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));

        // The name sent to listeners follows the app language: the Chinese name under a Chinese
        // locale, otherwise the English name.
        String eqName = LanguageManager.isChineseLang() ? item.getItemNameCn() : item.getItemNameEn();
        EventBus.getDefault().post(new DeviceEvent.AdcEqNameChangedEvent(eqName));
    }

    /**
     * Linear scan over the cloud records, in which the first record with the tag wins if tags
     * repeat; null means the tag is not loaded.
     */
    private EQListDataRes.EQData findEQDataByTag(int tag) {
        for (EQListDataRes.EQData data : eqDataList) {
            if (data.getTag() == tag) return data;
        }
        return null;
    }

    private MBEQParam[] convertEQDataToParams(EQListDataRes.EQData eqData) {
        List<Float> freqs = eqData.getFreqs();
        List<Float> gains = eqData.getGains();
        List<Float> qs = eqData.getQs();
        List<Integer> filterTypes = eqData.getFilterTypes();

        // If any of the four lists is missing, the normalizer receives null together with the
        // scheme and band count.
        if (freqs == null || gains == null || qs == null || filterTypes == null) {
            return EQParamNormalizer.normalize(null, schemeNo, bandCount);
        }

        // The band count is the shortest list. For example, 10 freqs, 10 gains, 8 qs and 10 filter
        // types give 8 bands before normalizing.
        int size = Math.min(Math.min(freqs.size(), gains.size()),
                Math.min(qs.size(), filterTypes.size()));
        MBEQParam[] params = new MBEQParam[size];
        for (int i = 0; i < size; i++) {
            MBEQParam param = new MBEQParam();
            // The frequency is rounded to the nearest integer, so 99.5 becomes 100 and 99.4
            // becomes 99.
            param.freq = Math.round(freqs.get(i));
            param.gain = gains.get(i);
            param.q = qs.get(i);
            param.filter = filterTypes.get(i);
            params[i] = param;
        }
        return EQParamNormalizer.normalize(params, schemeNo, bandCount);
    }

    // ===================== EventBus =====================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceEvent(DeviceEvent event) {
        if (event.what == DeviceEvent.EVENT_DATABASE_UPDATED) {
            // The connection flag is forced to true on every database update, whatever the actual
            // connection state.
            isDeviceConnected = true;
            loadEQItems(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the registration in onCreateView, so a recreated view registers again without a
        // duplicate-registration error.
        EventBus.getDefault().unregister(this);
    }
}
