/*
 * Lists the logged-in user's EQ configurations and lets the user pick, preview, rename, edit and
 * save one, keeping the selection in step with the device. On entry, configs load from the
 * database on a background thread and the device is asked for its EQ data. The command-9 read
 * result sets curSelectEQTag from byte 36 and marks selectionKnown, so later reloads keep that
 * tag. Picking a row sends its bands to the device. Save writes the config, persists the tag in
 * MMKV under "selected_tag_" plus the user id, and asks the device to store the EQ in flash. The
 * custom editor's returned tag also becomes the selection.
 */
package com.cynevan.musicbox.ui;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynevan.musicbox.manager.device.LogUtil;
import com.google.gson.Gson;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.hjq.shape.view.ShapeButton;
import com.kongzue.dialogx.dialogs.InputDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.tencent.mmkv.MMKV;
import com.cynevan.musicbox.R;
import com.cynevan.musicbox.adapter.EQChooseAdapter;
import com.cynevan.musicbox.base.BaseActivity;
import com.cynevan.musicbox.data.EqConfig;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.HexUtil;
import com.cynevan.musicbox.manager.device.cb.MBEQParam;
import com.cynevan.musicbox.manager.device.cb.MBEQTag;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EQSettingActivity extends BaseActivity implements EQChooseAdapter.OnEQChooseItemListener, View.OnClickListener {

    private RecyclerView eqListView;
    private EQChooseAdapter eqChooseAdapter;
    /**
     * Backing list shared with the adapter; it is cleared and refilled only on the UI thread.
     */
    private List<EQChooseAdapter.EQChooseItem> eqs = new ArrayList<>();
    /**
     * Tag of the selected EQ, not a list position. The device read, user picks, saves and the
     * editor's result all write it.
     */
    private int curSelectEQTag = 0;
    /**
     * True once the device read result or a user pick has set curSelectEQTag, so a list reload
     * keeps it instead of taking the stored tag.
     */
    private boolean selectionKnown = false;

    private ShapeButton btnSave;
    /**
     * Logged-in user id as a string, refreshed before list reloads, saves and user switches.
     */
    private String userid;



    @Override
    public int getLayoutID() {
        return R.layout.activity_eqsetting;
    }

    @Override
    public void initView() {
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(TitleBar titleBar) {
                finish();
            }
        });

        eqListView = findViewById(R.id.listview_eq);
        // 创建一个 LinearLayoutManager 来指定 EQListView 的布局方式
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        eqListView.setLayoutManager(layoutManager);

        // 创建一个 RecyclerView.Adapter 实例，将数据列表传递给它
        eqChooseAdapter = new EQChooseAdapter(this, eqs);
        eqChooseAdapter.setOnEQChooseItemListener(this);
        eqListView.setAdapter(eqChooseAdapter);

        // 下方的保存EQ按钮
        btnSave = findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);
        // Save starts disabled. A tap or a new pick enables it, and a command-1 write result
        // disables it again.
        updateBtnStatus(false);

        // Unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initData() {
        userid = String.valueOf(CloudAPI.getInstance().getLoginedUserId());
        updateListView();

        // The wait dialog is dismissed only when a command-9 read result arrives in doReadResult.
        if (AppManager.getInstance().curDeviceIsConnected()) {
            WaitDialog.show("");
            AppManager.getInstance().readEQData(0, null); // 只要进来就，先读取EQ设置，代表着，当前页面的UI，一定与设备同步
        } else {
            showDeviceNotConnectedTips();
        }
    }

    /**
     * Builds the list off the UI thread. A user with no configs gets the default custom EQs
     * created and then reloaded. Unless the device or a pick has set the selection, the stored tag
     * is selected, or the first config's tag if none is stored, and the selected config's DAC
     * offset is sent to the device.
     */
    private void updateListView() {
        // The user id is read again, because a user switch may have changed it since the last
        // reload.
        userid = String.valueOf(CloudAPI.getInstance().getLoginedUserId());
        new Thread(() -> {
            List<EQChooseAdapter.EQChooseItem> items = new ArrayList<>();
            EqConfig[] eqConfigs = AppManager.getInstance().getAllEqConfigs(userid);
            // A user with no configs gets the default custom EQs and the list is read again; if
            // that still returns none, the list stays empty and the selection is not changed.
            if (eqConfigs.length == 0) {
                AppManager.getInstance().checkAndInitUserCustomEqs(userid);
                eqConfigs = AppManager.getInstance().getAllEqConfigs(userid);
            }

            final EqConfig[] configs = eqConfigs;
            // Read on the worker thread. Without a stored value, the first config's tag is used.
            // For example, tags 3 and 5 with nothing stored give 3.
            final int storedTag = configs.length > 0
                    ? MMKV.defaultMMKV().decodeInt("selected_tag_" + userid, configs[0].tag) : 0;

            for (int i = 0; i < eqConfigs.length; i++) {
                EQChooseAdapter.EQChooseItem item = makeEQChooseItem(i, eqConfigs[i]);
                items.add(item);
            }

            runOnUiThread(() -> {
                // The stored tag applies only when neither the device nor the user has chosen yet,
                // so a late reload does not undo a device-reported selection.
                if (!selectionKnown && configs.length > 0) {
                    curSelectEQTag = storedTag;
                }
                // The first config matching the selection sends its DAC offset to the device; if
                // no config matches, no offset is sent.
                for (EqConfig config : configs) {
                    if (curSelectEQTag == config.tag) {
                        AppManager.getInstance().updateDACOffset(config.offset);
                        break;
                    }
                }
                // items were built in the same order as configs, so index i refers to the same
                // config in both.
                for (int i = 0; i < configs.length; i++) {
                    items.get(i).checked = curSelectEQTag == configs[i].tag;
                }
                eqs.clear();
                eqs.addAll(items);
                eqChooseAdapter.updateDatas(eqs);
                eqChooseAdapter.notifyDataSetChanged();
            });
        }).start();
    }

    private EQChooseAdapter.EQChooseItem makeEQChooseItem(int pos, EqConfig eqConfig) {
        EQChooseAdapter.EQChooseItem item = new EQChooseAdapter.EQChooseItem();
        item.tag = eqConfig.tag;
        item.name = eqConfig.name;
        item.checked = false;
        return item;
    }

    @Override
    public void onEQChooseItemClicked(int pos, EQChooseAdapter.EQChooseItem item) {
        // is_already_selected is computed before curSelectEQTag changes, so it reports whether the
        // tapped row was selected before the tap.
        Intent intent = new Intent(this, CustomEQSettingActivity.class);
        intent.putExtra("eq_index", item.tag);
        intent.putExtra("eq_name", item.name);
        intent.putExtra("is_already_selected", item.tag == curSelectEQTag);
        updateBtnStatus(true);
        customEQLauncher.launch(intent);
        // A tap on an unselected row also selects it, but unlike onEQChooseItemSelected it sends
        // no band data.
        if (curSelectEQTag != item.tag) {
            curSelectEQTag = item.tag;
            selectionKnown = true;
            eqChooseAdapter.setCurSelectedPosition(pos);
            eqChooseAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onEQChooseItemSelected(int pos, EQChooseAdapter.EQChooseItem item) {
        // Re-selecting the current tag sends nothing to the device. A new tag first sends its
        // bands through testEQ, then its DAC offset.
        if (curSelectEQTag != item.tag) {
            updateBtnStatus(true);
            testEQ(pos, item);
            // 获取最新的 EQ 配置，并更新 DAC 偏移量
            EqConfig eqConfig = AppManager.getInstance().getDb().eqConfigDao().getOneByUserIdAndTag(userid, item.tag);
            AppManager.getInstance().updateDACOffset(eqConfig.offset);
        } else {
            LogUtil.d("已选中相同的EQ，无需发送数据");
        }
        curSelectEQTag = item.tag;
        selectionKnown = true;
    }

    @Override
    public void onEQChooseItemLongClicked(int pos, EQChooseAdapter.EQChooseItem item) {
        // Only tags at or above MBEQTag.Custom_start can be renamed; long presses on other rows do
        // nothing.
        if (item.tag >= MBEQTag.Custom_start.toInt()) {
            showRenameDialog(item.tag, item.name);
        }
    }

    private void showRenameDialog(final int tag, String name) {
        InputDialog dlg = new InputDialog(
                getString(R.string.custom_eq_setting),
                getString(R.string.custom_eq_hints),
                getString(R.string.ok),
                getString(R.string.cancel),
                name);
        dlg.setCancelable(false);
        dlg.setOkButton((baseDialog, v, inputStr) -> {
            // Returning true keeps the dialog open. Names shorter than 2 characters after trimming
            // are rejected; for example, " a " trims to "a".
            if (inputStr == null || inputStr.trim().length() < 2) {
                showTips(getString(R.string.custom_title_too_short));
                return true;
            }

            // Adds the localized custom label in parentheses when the name lacks it. For example,
            // "Rock" becomes "Rock(" plus the label plus ")".
            if (!inputStr.contains(getString(R.string.custom))) {
                inputStr = inputStr + "(" + getString(R.string.custom)+")";
            }

            String finalInputStr = inputStr;
            // The database write runs off the UI thread, then the list reloads on the UI thread to
            // show the new name.
            new Thread(() -> {
                AppManager.getInstance().getDb().eqConfigDao().updateNameByUserIdAndTag(userid, tag, finalInputStr);
                runOnUiThread(() -> updateListView());
            }).start();
            return false;
        });
        dlg.show();
    }

    private void updateBtnStatus(boolean enabled) {
        // Posted to the UI thread so callers on any thread can use it. The button is touched only
        // when its enabled state actually changes.
        runOnUiThread(() -> {
            // 检查按钮是否需要更新状态
            if (enabled != btnSave.isEnabled()) {
                btnSave.setEnabled(enabled);
                btnSave.setTextColor(Color.parseColor(enabled ? "#FFFFFF" : "#333333"));
            }
        });
    }

    private void testEQ(int pos, EQChooseAdapter.EQChooseItem item) {
        EqConfig eqConfig = AppManager.getInstance().getDb().eqConfigDao().getOneByUserIdAndTag(userid, item.tag);
        MBEQParam[] eqParams = eqConfig.toMBEQParams();
        int size = eqParams.length;
        // Sends each band of the stored config by its index, with filter type 2, the config's
        // offset and its tag. updateEQ2Register is then called once after all bands.
        for (int i = 0; i < size; i++) {
            MBEQParam param = eqParams[i];
            LogUtil.d("config #" + i + ", tag: " + eqConfig.tag + ", "+ param.toString());
            // 本地参数不带滤波器类型，按默认类型 2 发送
            AppManager.getInstance().updateEQData(i, param.freq, param.gain, param.q, 2, eqConfig.offset, eqConfig.tag);
        }
        AppManager.getInstance().updateEQ2Register();
    }

    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        switch (event.what) {
            case DeviceEvent.EVENT_DEVICE_WRITE_RESULT:
                int cmd = (int) event.data1;
                int writeResult = event.result;
                doWriteResult(cmd, writeResult);
                break;

            case DeviceEvent.EVENT_DEVICE_READ_RESULT:
                int readCmd = (int) event.data1;
                int readResult = event.result;
                byte[] readData = (byte[]) event.data2;
                doReadResult(readCmd, readResult, readData);
                break;

            case DeviceEvent.EVENT_DEVICE_DETACHED:
            case DeviceEvent.EVENT_DEVICE_CONNECT_FAILED:
                // Losing the device closes this page; the isFinishing and isDestroyed checks avoid
                // finishing it twice.
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        finish();
                    }
                });
                break;

            case DeviceEvent.EVENT_DEVICE_CONNECTED:
                // On reconnect, the device's EQ is read again so the selection matches the device.
                if (AppManager.getInstance().curDeviceIsConnected()) {
                    closeStateTips();
                    WaitDialog.show("");
                    AppManager.getInstance().readEQData(0, null); // 只要进来就，先读取EQ设置，代表着，当前页面的UI，一定与设备同步
                }
                break;

            case DeviceEvent.EVENT_MSG_UPDATE_EQNAME:
                runOnUiThread(() -> {
                    // Falls back to the stored tag, or 0 if none, and clears selectionKnown so the
                    // reload below applies the stored selection.
                    curSelectEQTag = MMKV.defaultMMKV().decodeInt("selected_tag_" + userid, 0);
                    selectionKnown = false;
                    updateListView();
                });
                break;

            case DeviceEvent.EVENT_USER_CHANGED:
                userid = String.valueOf(CloudAPI.getInstance().getLoginedUserId());
                // A new user's selection is unknown, so the reload takes that user's stored tag
                // before the settings are applied.
                selectionKnown = false;
                updateListView();
                AppManager.getInstance().loadAndApplyEQSettings(userid);
                break;
        }
    }

    private void doWriteResult(int cmd, int result) {
        runOnUiThread(() -> {
            // Only write results for command 1 are handled: they disable Save and show a tip, and
            // a result of 0 also reloads the list.
            if (cmd == 1) {
                updateBtnStatus(false);
                if (result == 0) {
                    showTips(getString(R.string.save_eqsetting_success));
                    updateListView();
                } else {
                    showTips(getString(R.string.save_eqsetting_failde));
                }
            }
        });
    }

    private void doReadResult(int cmd, int result, byte[] respData) {
        runOnUiThread(() -> {
            // Only command 9 read results end the wait dialog and update the selection.
            if (cmd == 9) {
                WaitDialog.dismiss();
                updateEQData(result, respData);
            }
        });
    }

    private void updateEQData(int result, byte[] respData) {
        if (result != 0) {
            LogUtil.d("获取EQData失败");
            return;
        }

        // 确保数据长度至少为37，因为我们需要访问 data[36]
        if (respData == null || respData.length < 36 + 1) {
            LogUtil.d("数据长度不足，无法访问 data[36]");
            return;
        }

        LogUtil.d("获取EQData, result: " + result + ", data: " + HexUtil.formatHexString(respData, true));

        // Byte 36 is taken as the device's current EQ tag and becomes the selection even when no
        // row in the list matches it.
        byte eqTag = respData[36];
        curSelectEQTag = eqTag;
        selectionKnown = true;
        boolean found = false;

        // Selects the adapter position whose tag matches; if none matches, only a log line is
        // written.
        for (int i = 0; i < eqs.size(); i++) {
            if (eqs.get(i).tag == eqTag) {
                int position = i;
                runOnUiThread(() -> {
                    eqChooseAdapter.setCurSelectedPosition(position);
                    eqChooseAdapter.notifyDataSetChanged();
                });
                found = true;
                break; // 找到目标元素，退出循环
            }
        }

        if (!found) {
            LogUtil.d("未在EQ列表中找到对应的tag: " + eqTag);
        }
    }

    @Override
    public void onClick(View v) {
        if (R.id.btn_save == v.getId()) {
            saveEQ();
        }
    }

    private void saveEQ() {
        userid = String.valueOf(CloudAPI.getInstance().getLoginedUserId());
        // Looks up the config for the current tag. getAllEqParams reads the same row again and
        // stores its params as a JSON array.
        EqConfig eqConfig = AppManager.getInstance().getDb().eqConfigDao().getOneByUserIdAndTag(userid, curSelectEQTag);
        if (eqConfig != null) {
            eqConfig.params = getAllEqParams();
            new Thread(() -> {
                // The update runs on a worker thread. Afterwards, the tag is persisted and the
                // list reloads on the UI thread, so the stored selection survives the next reload.
                AppManager.getInstance().getDb().eqConfigDao().update(eqConfig);
                runOnUiThread(() -> {
                    curSelectEQTag = eqConfig.tag;
                    MMKV.defaultMMKV().encode("selected_tag_" + userid, curSelectEQTag);
                    updateListView();
                });
            }).start();
        }

        // The flash-save command is sent whether or not a config was found; the DAC offset is sent
        // only when one was.
        AppManager.getInstance().saveEQ2Flash(); // 保存EQ参数
        if (eqConfig != null) {
            AppManager.getInstance().updateDACOffset(eqConfig.offset);
        }
    }

    private String getAllEqParams() {
        EqConfig eqConfig = AppManager.getInstance().getDb().eqConfigDao().getOneByUserIdAndTag(userid, curSelectEQTag);
        MBEQParam[] params = eqConfig.toMBEQParams();
        Gson gson = new Gson();
        return gson.toJson(params);
    }

    /**
     * Created at field initialization because an activity-result launcher must be registered
     * before the activity starts. The editor's returned tag is stored and becomes the selection.
     */
    private ActivityResultLauncher<Intent> customEQLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        // If the editor returns no tag, the current selection is kept and stored
                        // again.
                        int tag = data.getIntExtra("selected_tag", curSelectEQTag);
                        MMKV.defaultMMKV().encode("selected_tag_" + userid, tag);
                        curSelectEQTag = tag;
                        updateListView();
                    }
                }
            }
    );

    // 处理返回结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles request code 1 the same way as the launcher: the returned tag is stored,
        // selected and the list reloaded.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            int tag = data.getIntExtra("selected_tag", curSelectEQTag);
            MMKV.defaultMMKV().encode("selected_tag_" + userid, tag);
            curSelectEQTag = tag;
            updateListView();
        }
    }

}
