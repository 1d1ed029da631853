package com.cynevan.musicbox.ui.device;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import com.cynevan.musicbox.R;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.CloudEQAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.manager.device.cb.MBEQParam;
import com.cynevan.musicbox.manager.device.kt.WPKTDataSender;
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
 * Grid of preset EQ curves fetched from the cloud. Tapping a curve auditions it on the device;
 * saving also writes it to device flash.
 */
public class DeviceNormalEQFragment extends Fragment {

    private static final String TAG = "DeviceNormalEQFragment";

    private RecyclerView recyclerViewEQ;
    private TextView tvEmptyState;
    private DeviceEQItemAdapter adapter;
    private List<DeviceEQItem> eqItems = new ArrayList<>();
    private List<EQListDataRes.EQData> eqDataList = new ArrayList<>();
    private String userId;
    /**
     * These defaults apply only when no ProductInfo is stored; both are read again each time the
     * view is created.
     */
    private String schemeNo = "13"; // Default scheme
    private int bandCount = 8; // Default band count
    private boolean isLoadingEQItems = false; // Flag to prevent duplicate calls
    private boolean isDeviceConnected = false; // Track actual device connection state

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Get band count and scheme from ProductInfo
        ProductInfo prodInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (prodInfo != null) {
            this.schemeNo = prodInfo.getSchemeNo();
            this.bandCount = prodInfo.getChannelNum();
        }

        View view = inflater.inflate(R.layout.device_normal_eq_fragment, container, false);

        recyclerViewEQ = view.findViewById(R.id.recycler_view_eq_normal);
        tvEmptyState = view.findViewById(R.id.tv_empty_state);

        setupRecyclerView();

        // Register for event bus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Load data once the view has been created
        checkAndLoadData();
    }

    private void setupRecyclerView() {
        // Two columns with a spacing of 15 on every side, edges included.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerViewEQ.setLayoutManager(layoutManager);
        recyclerViewEQ.addItemDecoration(new GridSpacingItemDecoration(requireContext(), 2, 15, true));

        adapter = new DeviceEQItemAdapter(getContext(), eqItems, this::onEQItemClicked, null);
        adapter.setOnEQItemAuditionListener(this::onEQItemAuditionClicked);
        adapter.setOnEQItemSaveListener(this::onEQItemSaveClicked);
        adapter.setPresetMode(true); // Normal EQ preset mode
        recyclerViewEQ.setAdapter(adapter);
    }

    private void checkAndLoadData() {
        userId = String.valueOf(CloudAPI.getInstance().getLoginedUserId());
        isDeviceConnected = AppManager.getInstance().curDeviceIsConnected();

        // The list loads only for a logged-in user with a connected device. Otherwise it stays
        // empty until event 401 arrives.
        if (userId != null && !userId.isEmpty() && isDeviceConnected) {
            // Load the EQ list
            loadEQItems(false);
        }
    }

    /**
     * Load normal EQ items from server
     */
    private void loadEQItems(boolean isCustom) {
        // Prevent duplicate requests
        if (isLoadingEQItems) {
            Log.d(TAG, "EQ Items are already loading, skipping...");
            return;
        }
        
        // The flag is cleared only on the UI thread inside the callbacks, so a second tap during a
        // request does not start another fetch.
        isLoadingEQItems = true;

        // Get normal EQ list from server
        CloudEQAPI.getInstance().getNormalEQList(new OnCloudListener<EQListDataRes>() {
            @Override
            public void onCloudResponse(EQListDataRes eqListDataRes) {
                // Check if Fragment is still attached to avoid crashes
                if (!isAdded() || getActivity() == null) {
                    new Handler(Looper.getMainLooper()).post(() -> isLoadingEQItems = false);
                    return;
                }
                
                // The adapter holds this same eqItems list, so it is changed and notified only on
                // the UI thread.
                requireActivity().runOnUiThread(() -> {
                    isLoadingEQItems = false;  // Reset flag
                    eqItems.clear();
                    eqDataList.clear();
                    eqDataList.addAll(eqListDataRes.getData());

                    // Build UI items without calling device commands
                    int currentEQTag = AppManager.getInstance().getAuditionEQTag();
                    
                    for (EQListDataRes.EQData data : eqListDataRes.getData()) {
                        LogUtil.d("EQ Data EQ Data EQ Data EQ Data EQ Data 1：" + data.getTag());
                        // An item is selected when its tag equals the tag currently being
                        // auditioned.
                        data.setSelected(data.getTag() == currentEQTag);
                        eqItems.add(new DeviceEQItem(data.getEqName(), data.getEqNameCn(), data.getEqNameEn(),
                                data.getType(), data.getTag(), data.getId(), data.isSelected()));
                    }

                    // Update UI with current selection
                    updateSelectedItemState();

                    updateEmptyState();
                    adapter.notifyDataSetChanged();
                });
            }

            @Override
            public void onCloudError(int errorCode, String message) {
                // Check if Fragment is still attached to avoid crashes
                if (!isAdded() || getActivity() == null) {
                    Log.w(TAG, "Fragment is not attached, skipping onCloudError.");
                    new Handler(Looper.getMainLooper()).post(() -> isLoadingEQItems = false);
                    return;
                }
                // Only the flag is reset; the previous list stays on screen and a later call can
                // retry.
                getActivity().runOnUiThread(() -> isLoadingEQItems = false);
            }
        });
    }

    /**
     * Update EQ item selected state based on current audition tag
     * No device commands - only update local UI state
     */
    private void updateSelectedItemState() {
        int currTag = AppManager.getInstance().getAuditionEQTag();
        for (DeviceEQItem item : eqItems) {
            item.setSelected(item.getTag() == currTag);
        }
    }

    /**
     * Update empty state visibility
     */
    private void updateEmptyState() {
        if (tvEmptyState == null) return;

        if (eqItems.isEmpty()) {
            tvEmptyState.setVisibility(View.VISIBLE);
        } else {
            tvEmptyState.setVisibility(View.GONE);
        }
    }

    /**
     * Refresh EQ data
     */
    private void refreshEQData() {
        loadEQItems(false);  // Refresh only the EQ list
    }

    /**
     * EQ Item was clicked (same behavior as auditioning)
     */
    private void onEQItemClicked(DeviceEQItem eqItem) {
        onEQItemAuditionClicked(eqItem);
    }

    /**
     * EQ Item audition button clicked - apply EQ to device
     */
    private void onEQItemAuditionClicked(DeviceEQItem eqItem) {
        // Uses the last loaded list. If tags repeat, the first match wins; if the tag is gone
        // after a reload, nothing is sent.
        EQListDataRes.EQData eqData = findEQDataByTag(eqItem.getTag());
        if (eqData == null) {
            return;
        }

        // Convert EQ data to MBEQParam array
        MBEQParam[] eqParams = convertEQDataToParams(eqData);

        // Apply EQ using shared helper based on scheme
        EQAuditionHelper.audition(schemeNo, bandCount, eqItem.getTag(), eqParams, eqData.getOffset());

        // Update AppManager
        AppManager.getInstance().setCurrentEQTag(eqItem.getTag());
        // Both tags are set before the event. Event 401 comes back to this fragment's
        // onDeviceEvent and reloads the list, which re-marks the selection from the audition tag.
        AppManager.getInstance().setAuditionEQTag(eqItem.getTag());

        // Notify subscribers
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
    }

    /**
     * EQ Item save button clicked - save EQ to device
     */
    private void onEQItemSaveClicked(DeviceEQItem eqItem) {
        EQListDataRes.EQData eqData = findEQDataByTag(eqItem.getTag());
        if (eqData == null) {
            return;
        }

        // First apply the EQ (reuse audition method)
        onEQItemAuditionClicked(eqItem);

        // Then save to flash memory
        if (EQAuditionHelper.isKTScheme(schemeNo)) {
            WPKTDataSender.getInstance().saveToFlash();
        } else {
            AppManager.getInstance().saveEQ2Flash(eqItem.getTag());
        }

        Toast.makeText(getContext(), R.string.kt1213_saved_to_device, Toast.LENGTH_SHORT).show();
    }

    /**
     * Find EQ data by tag
     */
    private EQListDataRes.EQData findEQDataByTag(int tag) {
        for (EQListDataRes.EQData data : eqDataList) {
            if (data.getTag() == tag) {
                return data;
            }
        }
        return null;
    }

    /**
     * Convert EQ data from server to MBEQParam array
     */
    private MBEQParam[] convertEQDataToParams(EQListDataRes.EQData eqData) {
        List<Float> freqs = eqData.getFreqs();
        List<Float> gains = eqData.getGains();
        List<Float> qs = eqData.getQs();
        List<Integer> filterTypes = eqData.getFilterTypes();

        // The band count comes from freqs. gains, qs and filterTypes must be at least as long, or
        // get throws IndexOutOfBoundsException.
        MBEQParam[] params = new MBEQParam[freqs.size()];
        for (int i = 0; i < freqs.size(); i++) {
            MBEQParam param = new MBEQParam();
            // Frequencies are rounded to whole numbers, e.g. 31.6 becomes 32 and 62.4 becomes 62.
            param.freq = Math.round(freqs.get(i));
            param.gain = gains.get(i);
            param.q = qs.get(i);
            param.filter = filterTypes.get(i);
            params[i] = param;
        }
        return params;
    }

    /**
     * Handle device events
     * Only updates UI state, no device commands
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceEvent(DeviceEvent event) {
        // Event 401: refresh EQ data
        if (event.what == DeviceEvent.EVENT_DATABASE_UPDATED) {
            // Event 401 counts as proof of a connected device. The reload is skipped while a fetch
            // is already running.
            isDeviceConnected = true;  // Mark device as connected
            loadEQItems(false);  // Refresh only the EQ list
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }
}
