/*
 * Shows the user's custom EQ presets from the cloud as a two-column grid of tiles and lets the
 * user open, audition, save to the device or delete each one. The scheme number and band count
 * come from the stored product info and decide which editor activity opens and what defaults a new
 * preset gets. Loading runs only while a device is connected. It is then repeated whenever a
 * database-updated DeviceEvent arrives, including the one this fragment posts itself on each tile
 * click. eqDataList keeps the raw preset rows, and eqItems holds the tiles built from them; both
 * are matched by tag.
 */
package com.cynevan.musicbox.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.CloudEQAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.cb.MBEQParam;
import com.cynevan.musicbox.manager.device.kt.WPKTDataSender;
import com.cynevan.musicbox.ui.device.adapter.DeviceEQItemAdapter;
import com.cynevan.musicbox.ui.device.model.EQListDataRes;
import com.cynevan.musicbox.ui.device.view.DeviceEQItem;
import com.cynevan.musicbox.util.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceCustomEQFragment extends Fragment {
    private static final String TAG = "DeviceCustomEQFragment";
    private RecyclerView recyclerViewEQ;
    private DeviceEQItemAdapter adapter;
    /**
     * Tiles backing the adapter; rebuilt in place on each load so the adapter keeps the same list
     * reference.
     */
    private List<DeviceEQItem> eqItems = new ArrayList<>();
    private List<EQListDataRes.EQData> eqDataList = new ArrayList<>();
    /**
     * Guard against overlapping fetches; a call made while one is pending is dropped, not queued,
     * and every callback path resets it.
     */
    private boolean isLoadingEQItems = false;
    private boolean isDeviceConnected = false;
    /**
     * Defaults used when no product info is stored; the string must stay numeric because it is
     * later passed to Integer.parseInt.
     */
    private String schemeNo = "13";
    int bandCount = 8;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_custom_eq_fragment, container, false);
        recyclerViewEQ = view.findViewById(R.id.recycler_view_eq_custom);

        // Read before setupRecyclerView and any load, so every intent and default lookup sees the
        // product's values.
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (productInfo != null) {
            this.schemeNo = productInfo.getSchemeNo();
            this.bandCount = productInfo.getChannelNum();
        }

        setupRecyclerView();

        // Registered here and unregistered in onDestroyView, so events are handled only while the
        // view exists.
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
        recyclerViewEQ.addItemDecoration(new GridSpacingItemDecoration(getContext(),2, 15, true));
        adapter = new DeviceEQItemAdapter(getContext(), eqItems, this::onEQItemClicked, this::onEQItemLongClicked);
        adapter.setOnEQItemAuditionListener(this::onEQItemAuditionClicked);
        adapter.setOnEQItemSaveListener(this::onEQItemSaveClicked);
        adapter.setPresetMode(true);
        recyclerViewEQ.setAdapter(adapter);
    }

    private void checkAndLoadData() {
        // Caches the connection state; with no device connected the grid stays empty until a
        // database-updated event arrives.
        isDeviceConnected = AppManager.getInstance().curDeviceIsConnected();
        if (isDeviceConnected) {
            loadEQItems(true);
        }
    }

    private void loadEQItems(boolean onlyCustom) {
        if (isLoadingEQItems) {
            Log.d(TAG, "EQ Items are already loading, skipping...");
            return;
        }

        isLoadingEQItems = true;
        // Goes through AppManager so the custom rows also land in the local table that the
        // editors' save menu lists.
        AppManager.getInstance().fetchAndMatchEQData(true, new OnCloudListener<List<EQListDataRes.EQData>>() {
            @Override
            public void onCloudResponse(List<EQListDataRes.EQData> response) {
                // The callback may fire after the fragment is detached, so the list is touched
                // only while attached, and the swap runs on the UI thread because the adapter
                // reads these lists.
                if (isAdded() && getActivity() != null) {
                    requireActivity().runOnUiThread(() -> {
                        isLoadingEQItems = false;
                        eqItems.clear();
                        eqDataList.clear();
                        eqDataList.addAll(response);
                        // The selected flag is recomputed from the audition tag rather than taken
                        // from the server, so the highlight follows the last tile auditioned or
                        // opened.
                        int currentTag = AppManager.getInstance().getAuditionEQTag();
                        for (EQListDataRes.EQData eqData : response) {
                            eqData.setSelected(eqData.getTag() == currentTag);
                            eqItems.add(new DeviceEQItem(eqData.getEqName(), eqData.getEqNameCn(), eqData.getEqNameEn(), eqData.getType(), eqData.getTag(), eqData.getId(), eqData.isSelected()));
                        }
                        // 添加“添加用户自定义”按钮
                        if (eqItems.size() < 20){
                            // Tag 0 and id 0 mark the add tile; updateSelectedItemState skips tag
                            // 0, so this tile is never highlighted.
                            DeviceEQItem addButton = new DeviceEQItem("Add Custom EQ", "", "", "", 0, 0, false);
                            addButton.setAddButton(true);
                            eqItems.add(addButton);
                        }
                        updateSelectedItemState();

                        adapter.notifyDataSetChanged();
                    });
                } else {
                    isLoadingEQItems = false;
                }
            }

            @Override
            public void onCloudError(int code, String error) {
                if (isAdded() && getActivity() != null) {
                    requireActivity().runOnUiThread(() -> {
                        isLoadingEQItems = false;
                    });
                } else {
                    isLoadingEQItems = false;
                    Log.w(TAG, "Fragment is not attached, skipping onCloudError.");
                }
            }
        });
    }

    /**
     * Reapplies the highlight to every real tile whose tag equals the audition tag; tiles with tag
     * 0 keep their current flag.
     */
    private void updateSelectedItemState() {
        int auditionTag = AppManager.getInstance().getAuditionEQTag();
        for (DeviceEQItem item : eqItems) {
            if (item.getTag() != 0) {
                item.setSelected(item.getTag() == auditionTag);
            }
        }
    }

    private void refreshEQData() {
        loadEQItems(true);
    }

    private void onEQItemClicked(DeviceEQItem item) {
        // Runs before the add-tile check, so the add tile also stores its tag 0. The posted event
        // reaches this fragment's own subscriber and reloads the grid.
        AppManager.getInstance().setAuditionEQTag(item.getTag());
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
        if (item.isAddButton()) {
            createAndStartEQIntent();
        } else {
            // A tile whose tag has no matching row does nothing.
            EQListDataRes.EQData eqData = findEQDataByTag(item.getTag());
            if (eqData != null) {
                MBEQParam[] params = convertEQDataToParams(eqData);
                String paramsJson = new Gson().toJson(params);
                Intent intent;
                // Schemes in this set open the KT editor; the new-preset path decides the same
                // question through EQDefaultDataProvider instead.
                boolean isKTDevice = schemeNo.equals("17") || schemeNo.equals("19") || schemeNo.equals("999") ||
                        schemeNo.equals("22") || schemeNo.equals("23") || schemeNo.equals("30");
                if (isKTDevice) {
                    intent = new Intent(getContext(), DeviceKTEQSettingActivity.class);
                } else {
                    intent = new Intent(getContext(), DeviceEQSettingActivity.class);
                }

                intent.putExtra("eq_id", item.getId());
                intent.putExtra("eq_index", item.getTag());
                intent.putExtra("eq_name", item.getItemName());
                intent.putExtra("eq_name_cn", item.getItemNameCn());
                intent.putExtra("eq_name_en", item.getItemNameEn());
                intent.putExtra("eq_params", paramsJson);
                intent.putExtra("eq_offset", eqData.getOffset());
                intent.putExtra("is_already_selected", item.isSelected());
                intent.putExtra("eq_source", 2);
                intent.putExtra("band_count", bandCount);
                // Throws NumberFormatException if schemeNo is not numeric.
                intent.putExtra("SchemeNo", Integer.parseInt(schemeNo));
                // Sends the whole tile list, including the add tile when present, serialized with
                // Gson.
                intent.putExtra("eq_items", new Gson().toJson(eqItems));
                startActivity(intent);

            }
        }
    }

    /**
     * Builds an unsaved preset from the scheme's defaults and opens the matching editor with the
     * same extras an existing preset gets; id -1 and tag 0 tell the editor this preset is new.
     */
    private void createAndStartEQIntent() {
        Intent intent;
        EQListDataRes.EQData eqData = new EQListDataRes.EQData();
        // 获取默认EQ数据
        EQDefaultDataProvider.EQDefaultData defaultData = EQDefaultDataProvider.getDefaultData(schemeNo, bandCount);
        // 判断设备类型并创建相应的Intent
        boolean isKTDevice = EQDefaultDataProvider.isKTDevice(schemeNo);
        if (isKTDevice) {
            intent = new Intent(getContext(), DeviceKTEQSettingActivity.class);
        } else {
            intent = new Intent(getContext(), DeviceEQSettingActivity.class);
        }

        // 从 defaultData 中获取数据
        String eqName = defaultData.eqNameCn;
        String eqNameCn = defaultData.eqNameCn;
        String eqNameEn = defaultData.eqNameEn;
        float[] freqs = defaultData.freqs;
        float[] gains = defaultData.gains;
        float[] qs = defaultData.qs;
        Integer[] filterTypes = defaultData.filterTypes;
        eqData.setEqName(eqName);
        eqData.setEqNameCn(eqNameCn);
        eqData.setEqNameEn(eqNameEn);
        eqData.setFreqs(toList(freqs));
        eqData.setGains(toList(gains));
        // The default filter-type array is wrapped, not copied, so the list has a fixed size.
        eqData.setFilterTypes(Arrays.asList(filterTypes));
        eqData.setQs(toList(qs));
        eqData.setOffset(0.0f);  // 设置默认偏移量
        eqData.setId(-1);
        eqData.setTag(0);
        eqData.setSelected(false);

        MBEQParam[] params = convertEQDataToParams(eqData);
        String paramsJson = new Gson().toJson(params);
        intent.putExtra("eq_id", eqData.getId());
        intent.putExtra("eq_index", eqData.getTag());
        intent.putExtra("eq_name", eqData.getEqName());
        intent.putExtra("eq_params", paramsJson);
        intent.putExtra("eq_name_cn", eqData.getEqNameCn());
        intent.putExtra("eq_name_en", eqData.getEqNameEn());
        intent.putExtra("eq_offset", eqData.getOffset());
        intent.putExtra("eq_source", 2);
        intent.putExtra("band_count", bandCount);
        intent.putExtra("is_already_selected", eqData.isSelected());
        intent.putExtra("SchemeNo", Integer.parseInt(schemeNo));

        intent.putExtra("eq_items", new Gson().toJson(eqItems));
        startActivity(intent);
    }

    // 辅助方法：将float数组转换为List<Float>
    private List<Float> toList(float[] array) {
        List<Float> list = new ArrayList<>();
        for (float value : array) {
            list.add(value);
        }
        return list;
    }

    /**
     * Asks for confirmation in a dialog that back presses and outside touches cannot close, then
     * deletes the preset by its server id.
     */
    private void onEQItemLongClicked(DeviceEQItem item) {
        MessageDialog.show(getString(R.string.deivce_eq_delected), null, getString(R.string.sure), getString(R.string.cancel)).setOkButtonClickListener((baseDialog, v) -> {
            Map<String, Object> params = new HashMap<>();
            params.put("id", item.getId());
            CloudEQAPI.getInstance().delectedCustomEQ(params, new OnCloudListener<BaseRes>() {
                @Override
                public void onCloudResponse(BaseRes response) {
                    if (!isAdded()) return;
                    // Only code 0 counts as success, and only then is the grid reloaded from the
                    // cloud.
                    if (response.code == 0) {
                        TipDialog.show(getString(R.string.operation_success), WaitDialog.TYPE.SUCCESS);
                        refreshEQData();
                    } else {
                        TipDialog.show(getString(R.string.operation_failed), WaitDialog.TYPE.ERROR);
                    }

                }

                @Override
                public void onCloudError(int code, String error) {
                    if (!isAdded()) return;
                    // The failure text has the server error appended directly.
                    TipDialog.show(getString(R.string.operation_failed) + error, WaitDialog.TYPE.ERROR);
                }
            });
            return false;
        }).setCancelButtonClickListener((baseDialog, v) -> {
            baseDialog.dismiss();
            return false;
        }).setCancelable(false);
    }

    /**
     * Sends the preset's bands and offset to the device through EQAuditionHelper. It then records
     * the tag as both the current and the audition EQ, so the next load highlights this tile, and
     * broadcasts DeviceEvent 401.
     */
    private void onEQItemAuditionClicked(DeviceEQItem item) {
        if (item.isAddButton()) return; // 如果是 "+" 按钮，则返回

        EQListDataRes.EQData eqData = findEQDataByTag(item.getTag());
        if (eqData != null) {
            MBEQParam[] params = convertEQDataToParams(eqData);
            EQAuditionHelper.audition(schemeNo, bandCount, item.getTag(), params, eqData.getOffset());
            AppManager.getInstance().setCurrentEQTag(item.getTag());
            AppManager.getInstance().setAuditionEQTag(item.getTag());
            EventBus.getDefault().post(new  DeviceEvent(401));
        }
    }

    /**
     * Auditions first so the device holds these parameters, then commits them to flash: KT schemes
     * through WPKTDataSender with no tag, others through AppManager with the tile's tag.
     */
    private void onEQItemSaveClicked(DeviceEQItem item) {
        if (item.isAddButton()) return; // 如果是 "+" 按钮，则返回

        EQListDataRes.EQData eqData = findEQDataByTag(item.getTag());
        if (eqData != null) {
            onEQItemAuditionClicked(item);
            // 保存到固件
            if (EQAuditionHelper.isKTScheme(schemeNo)) {
                WPKTDataSender.getInstance().saveToFlash();
            } else {
                AppManager.getInstance().saveEQ2Flash(item.getTag());
            }
            // The toast is shown right after the save calls, without waiting for any device
            // result.
            Toast.makeText(getContext(), R.string.kt1213_saved_to_device, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Linear search over the raw rows; the first row with an equal tag wins.
     */
    private EQListDataRes.EQData findEQDataByTag(int tag) {
        for (EQListDataRes.EQData eqData : eqDataList) {
            if (eqData.getTag() == tag) {
                return eqData;
            }
        }
        return null;
    }

    /**
     * Builds one MBEQParam per frequency. gains, qs and filterTypes must hold at least as many
     * entries, or get(i) throws.
     */
    private MBEQParam[] convertEQDataToParams(EQListDataRes.EQData eqData) {
        List<Float> freqs = eqData.getFreqs();
        List<Float> gains = eqData.getGains();
        List<Float> qs = eqData.getQs();
        List<Integer> filterTypes = eqData.getFilterTypes();

        MBEQParam[] params = new MBEQParam[freqs.size()];
        for (int i = 0; i < freqs.size(); i++) {
            MBEQParam param = new MBEQParam();
            // Math.round on a float rounds half up to an int: 31.5 becomes 32 and 62.4 becomes 62.
            param.freq = Math.round(freqs.get(i));
            param.gain = gains.get(i);
            param.q = qs.get(i);
            param.filter = filterTypes.get(i);
            params[i] = param;
        }
        return params;
    }

    /**
     * Runs on the main thread, so loadEQItems's guard flag is checked there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceEvent(DeviceEvent event) {
        switch (event.what) {
            case DeviceEvent.EVENT_DATABASE_UPDATED:
                // A database update is taken to mean a device is present, so the reload runs
                // without checking the connection.
                isDeviceConnected = true;
                loadEQItems(true);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }
}
