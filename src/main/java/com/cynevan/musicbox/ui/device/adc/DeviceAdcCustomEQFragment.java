/*
 * Shows the user's custom ADC equalizer presets from the cloud as a two-column grid. Tapping a
 * preset opens an editor chosen by scheme number, and tapping the add entry opens it with default
 * bands; a preset can also be auditioned, saved to the device, or deleted by long press.
 * onCreateView reads the scheme number and band count from stored product info, builds the adapter
 * and registers on EventBus, then onViewCreated loads the list if a device is connected. Each load
 * fills eqDataList with the server records and eqItems with their display items, and click
 * handlers find the record by tag, convert it to MBEQParam arrays and pass JSON extras. Selection
 * follows the audition tag held in AppManager, and every EVENT_DATABASE_UPDATED event reloads the
 * list, including those this fragment posts.
 */
package com.cynevan.musicbox.ui.device.adc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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
import com.cynevan.musicbox.manager.LanguageManager;
import com.cynevan.musicbox.manager.device.cb.MBEQParam;
import com.cynevan.musicbox.ui.device.EQDefaultDataProvider;
import com.cynevan.musicbox.ui.device.EQParamNormalizer;
import com.cynevan.musicbox.ui.device.adapter.DeviceEQItemAdapter;
import com.cynevan.musicbox.ui.device.kt1213.DeviceKT1213AdcEQSettingActivity;
import com.cynevan.musicbox.ui.device.kt1213.Kt1213AdcEqSupport;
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

/**
 * 音箱的自定义EQ选项卡
 */
public class DeviceAdcCustomEQFragment extends Fragment {
    private static final String TAG = "DeviceAdcCustomEQFragment";

    private RecyclerView recyclerViewEQ;
    private DeviceEQItemAdapter adapter;
    /**
     * The list instance handed to the adapter in setupRecyclerView; it is only cleared and
     * refilled, never reassigned, and each refill ends with notifyDataSetChanged.
     */
    private List<DeviceEQItem> eqItems = new ArrayList<>();
    /**
     * Server records for the presets now shown, kept beside eqItems without the add entry;
     * findEQDataByTag searches this list, so a tag missing here makes clicks on that item do
     * nothing.
     */
    private List<EQListDataRes.EQData> eqDataList = new ArrayList<>(); // 保存EQ数据列表
    /**
     * Set when a request starts and cleared in both callbacks, so a reload arriving while one is
     * in flight is dropped rather than queued.
     */
    private boolean isLoadingEQItems = false; // 防止重复请求
    private boolean isDeviceConnected = false; // 设备连接状态

    /**
     * Stays "13" when no product info is stored; it is parsed with Integer.parseInt for the
     * "SchemeNo" extra, so it must hold digits before any editor is opened.
     */
    private String schemeNo = "13";

    /**
     * Band count passed to the editors and to the normalizer and audition helper;
     * createAndStartEQIntent rewrites it to the length of the default bands it builds, and later
     * auditions use that value.
     */
    int bandCount = 5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_custom_eq_fragment, container, false);

        recyclerViewEQ = view.findViewById(R.id.recycler_view_eq_custom);
        // Without product info the defaults above stay; otherwise scheme "29" always gives 8
        // bands, and any other scheme uses the product's channel count, for example 10 channels
        // give bandCount 10.
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        if (productInfo != null) {
            schemeNo = productInfo.getSchemeNo();
            bandCount = "29".equals(schemeNo) ? 8 : productInfo.getChannelNum();
        }
        // Runs after recyclerViewEQ is found, since it sets the layout manager and adapter on that
        // view.
        setupRecyclerView();

        // 注册EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 检查设备连接状态并加载数据
        checkAndLoadData();
    }

    private void setupRecyclerView() {
        // The item decoration is given the same span count of 2 as the grid layout.
        recyclerViewEQ.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerViewEQ.addItemDecoration(new GridSpacingItemDecoration(getContext(), 2, 15, true));

        adapter = new DeviceEQItemAdapter(getContext(), eqItems, this::onEQItemClicked, this::onEQItemLongClicked);
        adapter.setOnEQItemAuditionListener(this::onEQItemAuditionClicked);
        adapter.setOnEQItemSaveListener(this::onEQItemSaveClicked);
        // Preset mode is set before the adapter is attached, so the first bind already shows the
        // audition and save buttons.
        adapter.setPresetMode(true); // 设置为 Preset 模式，显示试听和保存按钮
        recyclerViewEQ.setAdapter(adapter);

    }

    private void checkAndLoadData() {
        // 检查设备连接状态
        AppManager appManager = AppManager.getInstance();
        // When not connected nothing loads here; the list stays empty until an
        // EVENT_DATABASE_UPDATED event reaches onDeviceEvent.
        isDeviceConnected = appManager.curDeviceIsConnected();

        if (isDeviceConnected) {
            // 设备已连接，立即加载数据
            loadEQItems();
        }
    }

    private void loadEQItems() {
        // 防止重复请求
        if (isLoadingEQItems) {
            Log.d(TAG, "EQ Items are already loading, skipping...");
            return;
        }
        
        // The flag is cleared in both the success and error callbacks, on the UI thread while the
        // fragment is attached and directly otherwise.
        isLoadingEQItems = true;

        CloudEQAPI.getInstance().getAdcCustomEQList(new OnCloudListener<EQListDataRes>() {
            @Override
            public void onCloudResponse(EQListDataRes eqListDataRes) {
                // 检查 Fragment 是否仍然附加
                if (!isAdded() || getActivity() == null) {
                    isLoadingEQItems = false;
                    return;
                }
                // Both lists are rebuilt on the UI thread because the adapter reads eqItems while
                // binding.
                requireActivity().runOnUiThread(() -> {
                    isLoadingEQItems = false; // 重置加载标志
                    eqItems.clear();
                    eqDataList.clear();
                    eqDataList.addAll(eqListDataRes.getData());

                    // 获取当前试听的EQ标识，用于更新选中状态
                    final int currentEQTag = AppManager.getInstance().getAuditionAdcEQTag();

                    for (EQListDataRes.EQData eqData : eqListDataRes.getData()) {
                        // 与当前试听的EQ标识一致的项设为选中
                        eqData.setSelected(eqData.getTag() == currentEQTag);
                        eqItems.add(new DeviceEQItem(
                                eqData.getEqName(),
                                eqData.getEqNameCn(),
                                eqData.getEqNameEn(),
                                eqData.getType(),
                                eqData.getTag(),
                                eqData.getId(),
                                eqData.isSelected()
                        ));
                    }

                    // 添加自定义添加按钮（如果数量小于20）
                    if (eqItems.size() < 20) {
                        // The add entry gets tag 0 and id 0, and tag 0 is the value
                        // updateSelectedItemState skips.
                        DeviceEQItem eqItem = new DeviceEQItem(getString(R.string.device_eq_add_custom), "", "", "", 0, 0, false);
                        eqItem.setAddButton(true);
                        eqItems.add(eqItem);
                    }

                    // Applies the audition tag again through the same rule used for later updates,
                    // which leaves every tag-0 item unselected.
                    updateSelectedItemState();
                    adapter.notifyDataSetChanged();
                });
            }

            @Override
            public void onCloudError(int code, String msg) {
                if (isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        isLoadingEQItems = false; // 重置加载标志
                        // The error tip shows the server message after a fixed prefix; the flag is
                        // cleared first so a retry is not blocked.
                        TipDialog.show("获取EQ数据失败: " + msg, WaitDialog.TYPE.ERROR);
                    });
                } else {
                    isLoadingEQItems = false;
                    Log.w(TAG, "Fragment is not attached, skipping onCloudError.");
                }
            }
        });
    }

    /**
     * 仅更新选中状态，不刷新列表
     */
    private void updateSelectedItemState() {
        // Items with tag 0 keep their current selection, which covers the add entry and also any
        // preset whose tag is 0.
        int currentEQTag = AppManager.getInstance().getAuditionAdcEQTag();

        for (DeviceEQItem item : eqItems) {
            if (item.getTag() != 0) { // 跳过添加按钮
                item.setSelected(item.getTag() == currentEQTag);
            }
        }
    }

    /**
     * 刷新EQ数据
     */
    private void refreshEQData() {

        // Goes through loadEQItems, so a refresh requested while a load is running is skipped.
        loadEQItems();
    }

    private void onEQItemClicked(DeviceEQItem eqItem) {
        // 记录试听的 EQ 标识
        AppManager.getInstance().setAuditionAdcEQTag(eqItem.getTag());

        // 发送设备更新事件
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));

        // 根据当前语言发送对应的EQ名称更新事件
        String eqName;
        // Picks the Chinese or English name by the app language, for the name event sent below.
        if (com.cynevan.musicbox.manager.LanguageManager.isChineseLang()) {
            // 中文环境使用eq_name_cn
            eqName = eqItem.getItemNameCn();
        } else {
            // 英文环境使用eq_name_en
            eqName = eqItem.getItemNameEn();
        }
        // The add entry has no name, so no name event is sent for it.
        if (!eqItem.isAddButton()) {
            EventBus.getDefault().post(new DeviceEvent.AdcEqNameChangedEvent(eqName));
        }

        // The add entry never opens an existing preset; it starts the editor with default "pure"
        // bands instead.
        if (eqItem.isAddButton()) {
            // 直接创建新EQ
            createAndStartEQIntent();
        } else {
            // 根据tag找到对应的EQData对象
            EQListDataRes.EQData eqData = findEQDataByTag(eqItem.getTag());

            if (eqData != null) {
                // 转换参数
                MBEQParam[] eqParams = convertEQDataToParams(eqData);

                // 转换为JSON字符串传递
                String eqParamsJson = new Gson().toJson(eqParams);

                Intent intent;
                // KT1213/MT2000 先发送到设备试听；部分SchemeNo使用KT均衡界面
                if (Kt1213AdcEqSupport.isKt1213Mt2000(schemeNo)) {
                    Kt1213AdcEqSupport.auditionToDevice(Kt1213AdcEqSupport.toEqParams(eqData.getFreqs(),
                            eqData.getGains(), eqData.getQs(), eqData.getFilterTypes()));
                    intent = new Intent(getContext(), DeviceKT1213AdcEQSettingActivity.class);
                } else if (schemeNo.equals("17") || schemeNo.equals("19") || schemeNo.equals("999") || schemeNo.equals("22") || schemeNo.equals("23") || schemeNo.equals("29") || schemeNo.equals("30")) {
                    intent = new Intent(getContext(), DeviceAdcKTEQSettingActivity.class);
                } else {
                    intent = new Intent(getContext(), DeviceAdcEQSettingActivity.class);
                }
                // An existing preset passes its server id and tag; new ones pass id -1 and tag 0,
                // and both pass eq_source 2.
                intent.putExtra("eq_id", eqItem.getId());
                intent.putExtra("eq_index", eqItem.getTag());
                intent.putExtra("eq_name", eqItem.getItemName());
                intent.putExtra("eq_name_cn", eqItem.getItemNameCn());
                intent.putExtra("eq_name_en", eqItem.getItemNameEn());
                intent.putExtra("eq_params", eqParamsJson);
                intent.putExtra("eq_offset", eqData.getOffset());
                intent.putExtra("is_already_selected", eqItem.isSelected());
                intent.putExtra("eq_source", 2);
                intent.putExtra("band_count",bandCount);
                intent.putExtra("SchemeNo",Integer.parseInt(schemeNo));
                Gson gson = new Gson();
                // The whole display list, including the add entry when present, is sent as JSON
                // with the intent.
                String eqItemsJson = gson.toJson(eqItems);
                intent.putExtra("eq_items", eqItemsJson);
                startActivity(intent);
            }
        }
    }

    /**
     * Builds an unsaved "pure" preset whose band layout depends on the scheme number, converts it
     * like a server record and opens the matching editor with it.
     */
    private void createAndStartEQIntent() {
        Intent intent;

        // 创建默认的EQData对象
        EQListDataRes.EQData eqData = new EQListDataRes.EQData();
        
        // 设置默认的EQ参数（纯净EQ）
        // 根据不同的schemeNo设置不同数量的均衡段
        float[] defaultFreqs, defaultGains, defaultQs;
        Integer[] defaultFilterTypes;
        if (Kt1213AdcEqSupport.isKt1213Mt2000(schemeNo)) {
            intent = new Intent(getContext(), DeviceKT1213AdcEQSettingActivity.class);
            // KT1213/MT2000: 15 段固定默认参数
            defaultFreqs = new float[Kt1213AdcEqSupport.BAND_COUNT];
            defaultGains = new float[Kt1213AdcEqSupport.BAND_COUNT];
            defaultQs = new float[Kt1213AdcEqSupport.BAND_COUNT];
            defaultFilterTypes = new Integer[Kt1213AdcEqSupport.BAND_COUNT];
            // Every KT1213/MT2000 band uses the shared default frequency and Q, gain 0 and filter
            // type 0.
            for (int i = 0; i < Kt1213AdcEqSupport.BAND_COUNT; i++) {
                defaultFreqs[i] = Kt1213AdcEqSupport.DEFAULT_FREQS[i];
                defaultGains[i] = 0f;
                defaultQs[i] = Kt1213AdcEqSupport.DEFAULT_Q;
                defaultFilterTypes[i] = 0;
            }
        } else if (schemeNo.equals("17") || schemeNo.equals("19") || schemeNo.equals("999") || schemeNo.equals("22") || schemeNo.equals("23") || schemeNo.equals("29") || schemeNo.equals("30")) {
            intent = new Intent(getContext(), DeviceAdcKTEQSettingActivity.class);
            // SchemeNo=29 使用 8 段；SchemeNo=30 按段数取默认数据；SchemeNo=17 使用 5 段；其余 6 段
            if (schemeNo.equals("29")) {
                // Scheme "29" sets bandCount to 8 before conversion below, matching its eight
                // default bands.
                this.bandCount = 8;
                defaultFreqs = new float[]{31f, 62f, 125f, 250f, 500f, 1000f, 2000f, 4000f};
                defaultGains = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
                defaultQs =    new float[]{0.75f, 0.75f, 0.75f, 0.75f, 0.75f, 0.75f, 0.75f, 0.75f};
                defaultFilterTypes = new Integer[]{1, 1, 1, 1, 1, 1, 1, 1};
            } else if (schemeNo.equals("30")) {
                // Scheme "30" keeps a positive bandCount and falls back to 10 otherwise, for
                // example bandCount 0 yields 10 bands from the default data provider.
                int numBands = this.bandCount > 0 ? this.bandCount : 10;
                this.bandCount = numBands;
                com.cynevan.musicbox.ui.device.EQDefaultDataProvider.EQDefaultData data =
                        com.cynevan.musicbox.ui.device.EQDefaultDataProvider.getDefaultData(schemeNo, numBands);
                // The provider's arrays are cloned, so the lists built from them below do not
                // share storage with the provider.
                defaultFreqs = data.freqs.clone();
                defaultGains = data.gains.clone();
                defaultQs = data.qs.clone();
                defaultFilterTypes = data.filterTypes.clone();
            } else if (schemeNo.equals("17")) {
                defaultFreqs = new float[]{20f, 50f, 100f, 200f, 500f};
                defaultGains = new float[]{0f, 0f, 0f, 0f, 0f};
                defaultQs = new float[]{0.75f, 0.75f, 0.75f, 0.75f, 0.75f};
                defaultFilterTypes = new Integer[]{0, 0, 0, 0, 0};
            } else {
                defaultFreqs = new float[]{20f, 50f, 100f, 200f, 500f, 1000f};
                defaultGains = new float[]{0f, 0f, 0f, 0f, 0f, 0f};
                defaultQs = new float[]{0.75f, 0.75f, 0.75f, 0.75f, 0.75f, 0.75f};
                defaultFilterTypes = new Integer[]{0, 0, 0, 0, 0, 0};
            }
        } else {
            intent = new Intent(getContext(), DeviceAdcEQSettingActivity.class);
            // SchemeNo=16 使用 10 段默认参数
            if (schemeNo.equals("16")) {
                defaultFreqs = new float[]{20f, 50f, 100f, 200f, 500f, 1000f, 5000f, 10000f, 15000f, 20000f};
                defaultGains = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
                defaultQs = new float[]{0.75f, 0.75f, 0.75f, 0.75f, 0.75f, 0.75f, 0.75f,
                        0.75f, 0.75f, 0.75f};
                defaultFilterTypes = new Integer[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
            } else {
                // 默认使用 5 个均衡段
                defaultFreqs = new float[]{20f, 50f, 100f, 200f, 500f};
                defaultGains = new float[]{0f, 0f, 0f, 0f, 0f};
                defaultQs = new float[]{0.75f, 0.75f, 0.75f, 0.75f, 0.75f};
                defaultFilterTypes = new Integer[]{2, 2, 2, 2, 2};
            }
        }
        eqData.setEqName("纯净");
        eqData.setEqNameCn("纯净");
        eqData.setEqNameEn("PURE");
        eqData.setFreqs(toList(defaultFreqs));
        eqData.setGains(toList(defaultGains));
        eqData.setFilterTypes(Arrays.asList(defaultFilterTypes));
        eqData.setQs(toList(defaultQs));
        eqData.setOffset(0);
        // 新增均衡使用 id=-1
        eqData.setId(-1);
        eqData.setTag(0);
        eqData.setSelected(false);
        eqData.setChannelNum(defaultFreqs.length);

        // 转换参数
        MBEQParam[] eqParams = convertEQDataToParams(eqData);

        // 更新bandCount为实际的均衡段数量
        this.bandCount = defaultFreqs.length;

        // 转换为JSON字符串传递
        String eqParamsJson = new Gson().toJson(eqParams);

        intent.putExtra("eq_id", eqData.getId());
        intent.putExtra("eq_index", eqData.getTag());
        intent.putExtra("eq_name", eqData.getEqName());
        intent.putExtra("eq_params", eqParamsJson);
        intent.putExtra("eq_name_cn", eqData.getEqNameCn());
        intent.putExtra("eq_name_en", eqData.getEqNameEn());
        intent.putExtra("eq_offset", eqData.getOffset());
        intent.putExtra("eq_source", 2);
        intent.putExtra("band_count",bandCount);
        intent.putExtra("is_already_selected", eqData.isSelected());
        intent.putExtra("SchemeNo",Integer.parseInt(schemeNo));
        Gson gson = new Gson();
        String eqItemsJson = gson.toJson(eqItems);
        intent.putExtra("eq_items", eqItemsJson);
        // 新增加均衡：打开界面前按默认值发送到设备试听
        if (Kt1213AdcEqSupport.isKt1213Mt2000(schemeNo)) {
            Kt1213AdcEqSupport.auditionToDevice(Kt1213AdcEqSupport.toEqParams(
                    eqData.getFreqs(), eqData.getGains(), eqData.getQs(), eqData.getFilterTypes()
            ));
        }

        startActivity(intent);
    }

    /**
     * Boxes each float in order, because the EQData setters take lists.
     */
    private List<Float> toList(float[] arr) {
        List<Float> list = new ArrayList<>();
        for (float f : arr)
            list.add(f);
        return list;
    }

    private void onEQItemLongClicked(DeviceEQItem eqItem) {
        // Deletion happens only after confirmation, and the dialog cannot be dismissed by tapping
        // outside it.
        MessageDialog.show(getString(R.string.deivce_eq_delected),null,getString(R.string.sure),getString(R.string.cancel)).setOkButtonClickListener((baseDialog, v) -> {
            Map<String,Object> map = new HashMap<>();
            // The server deletes by the item's id; the add entry has id 0.
            map.put("id",eqItem.getId());
            CloudEQAPI.getInstance().delectedCustomEQ(true, map, new OnCloudListener<BaseRes>() {
                @Override
                public void onCloudResponse(BaseRes baseRes) {
                    if (!isAdded()) {
                        return;
                    }
                    // A result code of 0 counts as success and reloads the list; any other code
                    // only shows a failure tip.
                    if(baseRes.code==0){
                        TipDialog.show(getString(R.string.operation_success),WaitDialog.TYPE.SUCCESS);
                        refreshEQData();
                    }else{
                        TipDialog.show(getString(R.string.operation_failed),WaitDialog.TYPE.ERROR);
                    }
                }

                @Override
                public void onCloudError(int code, String msg) {
                    // Callbacks that arrive after the fragment is detached are ignored, since
                    // getString needs an attached fragment.
                    if (!isAdded()) {
                        return;
                    }
                    TipDialog.show(getString(R.string.operation_failed)+msg,WaitDialog.TYPE.ERROR);
                }
            });
            return false;
        }).setCancelButtonClickListener((baseDialog, v) -> {
            baseDialog.dismiss();
            return false;
        }).setCancelable(false);
    }

    /**
     * 处理EQ试听点击事件
     */
    private void onEQItemAuditionClicked(DeviceEQItem eqItem) {
        // 处理添加按钮的点击事件
        if (eqItem.isAddButton()) {
            // 添加按钮不需要试听功能
            return;
        }
        // 根据tag找到对应的EQData对象
        EQListDataRes.EQData eqData = findEQDataByTag(eqItem.getTag());
        if (eqData != null) {
            // 转换参数并发送试听指令（不保存到设备）
            MBEQParam[] eqParams = convertEQDataToParams(eqData);
            // The audition and selection state are updated only when the helper reports that the
            // command was sent.
            if (AdcEQAuditionHelper.audition(schemeNo, bandCount, eqItem.getTag(), eqParams, eqData.getOffset())) {
                updateAuditionState(eqItem);
            }
        }
    }

    /**
     * 处理EQ保存点击事件
     */
    private void onEQItemSaveClicked(DeviceEQItem eqItem) {
        // 处理添加按钮的点击事件
        if (eqItem.isAddButton()) {
            // 添加按钮不需要保存功能
            return;
        }
        // 根据tag找到对应的EQData对象
        EQListDataRes.EQData eqData = findEQDataByTag(eqItem.getTag());
        if (eqData != null) {
            // 转换参数并发送保存指令
            MBEQParam[] eqParams = convertEQDataToParams(eqData);
            // After a reported successful save, the saved tag becomes both the audition tag and
            // the device's current tag.
            if (AdcEQAuditionHelper.auditionAndSave(schemeNo, bandCount, eqItem.getTag(), eqParams, eqData.getOffset())) {
                updateAuditionState(eqItem);
                AppManager.getInstance().setCurrentAdcEQTag(eqItem.getTag());

                // 显示保存成功提示
                Toast.makeText(getContext(), R.string.kt1213_saved_to_device, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Does the same bookkeeping as a normal click: stores the tag, posts the event that reloads
     * this list, and posts the name in the current language.
     */
    private void updateAuditionState(DeviceEQItem eqItem) {
        AppManager.getInstance().setAuditionAdcEQTag(eqItem.getTag());
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_DATABASE_UPDATED));
        String eqName = com.cynevan.musicbox.manager.LanguageManager.isChineseLang() ?
                eqItem.getItemNameCn() : eqItem.getItemNameEn();
        EventBus.getDefault().post(new DeviceEvent.AdcEqNameChangedEvent(eqName));
    }

    /**
     * 根据tag找到对应的EQData对象
     */
    private EQListDataRes.EQData findEQDataByTag(int tag) {
        // Returns the first record with a matching tag, so if tags repeat, the later records are
        // never reached.
        for (EQListDataRes.EQData eqData : eqDataList) {
            if (eqData.getTag() == tag) {
                return eqData;
            }
        }
        return null;
    }

    /**
     * 将EQData对象转换为MBEQParam数组
     */
    private MBEQParam[] convertEQDataToParams(EQListDataRes.EQData eqData) {
        // 将频率、增益、Q值列表转换为MBEQParam数组
        List<Float> freqs = eqData.getFreqs();
        List<Float> gains = eqData.getGains();
        List<Float> qs = eqData.getQs();
        List<Integer> filterTypes = eqData.getFilterTypes();

        // 增加空值检查，防止使用 null 列表导致空指针
        if (freqs == null || gains == null || qs == null || filterTypes == null) {
            return EQParamNormalizer.normalize(null, schemeNo, bandCount);
        }

        // Only bands present in all four lists are used: 5 frequencies, 5 gains, 4 Qs and 5 types
        // give 4 params.
        int size = Math.min(Math.min(freqs.size(), gains.size()), Math.min(qs.size(), filterTypes.size()));
        MBEQParam[] params = new MBEQParam[size];

        for (int i = 0; i < size; i++) {
            MBEQParam param = new MBEQParam();
            // Frequencies are rounded to the nearest integer, so 62.5 becomes 63 and 62.4 becomes
            // 62.
            param.freq = Math.round(freqs.get(i));  // Math.round float到int
            param.gain = gains.get(i);
            param.q = qs.get(i);
            param.filter = filterTypes.get(i);
            params[i] = param;
        }

        // Each result, whether converted or built from null, passes through the normalizer with
        // the scheme number and current band count.
        return EQParamNormalizer.normalize(params, schemeNo, bandCount);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceEvent(DeviceEvent event) {
        // Any EVENT_DATABASE_UPDATED event is taken as a connection, including those posted by
        // this fragment's own click and audition handlers, and reloads subject to the loading
        // flag.
        if (event.what == DeviceEvent.EVENT_DATABASE_UPDATED) {

            // 设备连接成功，加载数据
            isDeviceConnected = true;
            loadEQItems();


        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so events stop reaching this fragment once
        // its views are gone.
        EventBus.getDefault().unregister(this);
    }
}
