/*
 * Keeps SavedDevice records in an in-memory list that is loaded lazily from JSON in MMKV and
 * rewritten in full after each change, plus a separate key for the last connected id. Public
 * methods are synchronized on the singleton, so load, change and persist run as one step; the
 * private helpers rely on that lock being held.
 */
package com.cynevan.musicbox.manager.device;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mmkv.MMKV;
import com.cynevan.musicbox.data.SavedDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 已连接过的设备列表（“我的设备”）。
 * <p>
 * 列表以 JSON 保存在默认 MMKV 中，按最近一次连接排序（最新在前）；另记最近连接设备的 ID。
 * USB 设备以 "mudevice_pid_vid" 为 ID，BLE 设备以蓝牙地址为 ID，同一 ID 只保留一条。
 */
public class DeviceCacheManager {

    private static final String KEY_SAVED_DEVICES = "saved_device_list";
    private static final String KEY_LAST_CONNECTED_ID = "last_connected_device_id";

    private static class SingletonHolder {
        private static final DeviceCacheManager INSTANCE = new DeviceCacheManager();
    }

    public static DeviceCacheManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private final Gson gson = new Gson();
    /** 首次访问时从 MMKV 读入，之后每次修改都整表写回。 */
    private List<SavedDevice> devices;

    private DeviceCacheManager() {
    }

    /**
     * 返回列表副本，最近连接的在前；无记录时为空列表。
     */
    public synchronized List<SavedDevice> getSavedDevices() {
        // Only the list is copied; the SavedDevice objects are shared, so calling setSchemeNo or
        // setBleAddress on a returned item changes the cached record without persisting it.
        return new ArrayList<>(load());
    }

    /**
     * 最近一次连接的设备；无记录或该设备已删除时为 null。
     */
    public synchronized SavedDevice getLastConnectedDevice() {
        String lastId = MMKV.defaultMMKV().decodeString(KEY_LAST_CONNECTED_ID);
        if (TextUtils.isEmpty(lastId)) {
            return null;
        }
        return find(lastId);
    }

    /**
     * 同一 vid/pid 的已保存设备数量（同型号的多台 BLE 设备会各占一条）。
     */
    public synchronized int countByVidPid(int vid, int pid) {
        int count = 0;
        for (SavedDevice device : load()) {
            if (device.getVid() == vid && device.getPid() == pid) {
                count++;
            }
        }
        return count;
    }

    /**
     * 按设备 ID 删除；找到并删除时返回 true。
     */
    public synchronized boolean deleteDevice(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return false;
        }
        boolean removed = false;
        // Removes every record with this id, not just the first, so duplicates in the stored JSON
        // are removed too.
        Iterator<SavedDevice> iterator = load().iterator();
        while (iterator.hasNext()) {
            if (deviceId.equals(iterator.next().getDeviceId())) {
                iterator.remove();
                removed = true;
            }
        }
        if (!removed) {
            return false;
        }
        // Only clears the last-connected pointer; no other device takes its place.
        if (deviceId.equals(MMKV.defaultMMKV().decodeString(KEY_LAST_CONNECTED_ID))) {
            MMKV.defaultMMKV().remove(KEY_LAST_CONNECTED_ID);
        }
        persist();
        LogUtil.d("DeviceCacheManager 删除设备: " + deviceId);
        return true;
    }

    /**
     * 把云端产品信息写入所有同 pid/vid 的设备。参数为 null 或空串的项保持原值。
     */
    public synchronized void updateProductInfo(int pid, int vid, String schemeNo, String imageUrl, String title) {
        List<SavedDevice> list = load();
        boolean changed = false;
        for (int i = 0; i < list.size(); i++) {
            SavedDevice old = list.get(i);
            if (old.getPid() != pid || old.getVid() != vid) {
                continue;
            }
            // Records are rebuilt rather than changed in place, because name and image have no
            // setters; the id and timestamp are kept, so the list order does not change.
            SavedDevice updated = new SavedDevice(old.getDeviceId(), old.getPid(), old.getVid(),
                    TextUtils.isEmpty(title) ? old.getName() : title,
                    TextUtils.isEmpty(schemeNo) ? old.getSchemeNo() : schemeNo,
                    TextUtils.isEmpty(imageUrl) ? old.getProductImageUrl() : imageUrl,
                    old.getTimestamp());
            // The constructor never sets bleAddress, so it must be copied across here or BLE
            // records would lose it.
            updated.setBleAddress(old.getBleAddress());
            list.set(i, updated);
            changed = true;
        }
        if (changed) {
            persist();
        }
    }

    /**
     * 保存（或更新）一台刚连接的设备，并记为最近连接。新记录未带的方案号、图片、BLE 地址沿用旧记录。
     */
    public synchronized void saveDevice(SavedDevice device) {
        if (device == null || TextUtils.isEmpty(device.getDeviceId())) {
            return;
        }
        List<SavedDevice> list = load();
        // With no earlier record, the given object itself is stored, so the caller keeps a live
        // reference to the cached entry.
        SavedDevice saved = device;
        Iterator<SavedDevice> iterator = list.iterator();
        while (iterator.hasNext()) {
            SavedDevice old = iterator.next();
            if (!device.getDeviceId().equals(old.getDeviceId())) {
                continue;
            }
            iterator.remove();
            // Example: the old record has schemeNo "3" and the new one has none, so "3" is kept;
            // the name and timestamp always come from the new device.
            saved = new SavedDevice(device.getDeviceId(), device.getPid(), device.getVid(), device.getName(),
                    TextUtils.isEmpty(device.getSchemeNo()) ? old.getSchemeNo() : device.getSchemeNo(),
                    TextUtils.isEmpty(device.getProductImageUrl()) ? old.getProductImageUrl() : device.getProductImageUrl(),
                    device.getTimestamp());
            saved.setBleAddress(TextUtils.isEmpty(device.getBleAddress()) ? old.getBleAddress() : device.getBleAddress());
        }
        // Inserting at the front keeps the most recent device first; the loop already removed the
        // old entry, so the id appears only once.
        list.add(0, saved);
        MMKV.defaultMMKV().encode(KEY_LAST_CONNECTED_ID, saved.getDeviceId());
        persist();
        LogUtil.d("DeviceCacheManager 保存设备: " + saved.getDeviceId() + ", name=" + saved.getName());
    }

    private SavedDevice find(String deviceId) {
        for (SavedDevice device : load()) {
            if (deviceId.equals(device.getDeviceId())) {
                return device;
            }
        }
        return null;
    }

    private List<SavedDevice> load() {
        // Read only once, so changes made to the MMKV key outside this class are not seen while
        // the process runs.
        if (devices == null) {
            devices = new ArrayList<>();
            String json = MMKV.defaultMMKV().decodeString(KEY_SAVED_DEVICES);
            if (!TextUtils.isEmpty(json)) {
                try {
                    List<SavedDevice> stored = gson.fromJson(json, new TypeToken<List<SavedDevice>>() {
                    }.getType());
                    if (stored != null) {
                        // Null elements, for example from a JSON array that contains null, are
                        // dropped so callers never see null entries.
                        for (SavedDevice device : stored) {
                            if (device != null) {
                                devices.add(device);
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e("DeviceCacheManager 读取设备列表失败: " + e.getMessage());
                }
            }
        }
        return devices;
    }

    private void persist() {
        // Every caller runs load first, so devices is non-null here and the whole list is written.
        MMKV.defaultMMKV().encode(KEY_SAVED_DEVICES, gson.toJson(devices));
    }
}
