/*
 * Runs once per process start in onCreate. It stores the application as a static Context, then
 * sets up storage, the saved language, dialogs, the wxAPI handle and device management in a fixed
 * order; getContext and isChineseLang are static shortcuts that other code can call from anywhere.
 */
package com.cynevan.musicbox;

import android.app.Application;
import android.content.Context;

import com.kongzue.dialogx.DialogX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.LanguageManager;
import com.cynevan.musicbox.manager.device.DeviceStateRepository;
import com.cynevan.musicbox.manager.device.SFUtil;
import com.cynevan.musicbox.wxapi.WXEntryActivity;

/**
 * 应用入口：进程启动时初始化存储、语言、对话框、微信 API 与设备管理。
 */
public class App extends Application {

    /**
     * Set in onCreate, so getContext returns null if it is read before the Application has been
     * created.
     */
    private static Context context;

    /** 微信开放平台 API（AppID 见 {@link WXEntryActivity#AppID}）；WXEntryActivity 在为 null 时会补建。 */
    public static IWXAPI wxAPI;

    public static Context getContext() {
        return context;
    }

    public static boolean isChineseLang() {
        return LanguageManager.isChineseLang();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any initialisation so that the init calls below, and anything they
        // trigger, can already reach getContext.
        context = this;

        // 简单存储（SharedPreferences）
        SFUtil.getInstance().init(this);
        // 初始化 MMKV，并读回已保存的访问令牌
        CloudAPI.getInstance().init(this);
        // 应用保存的语言设置
        LanguageManager.setLanguage(this, LanguageManager.getSavedLanguage(this));
        DialogX.init(this);
        wxAPI = WXEntryActivity.initWX(this);

        // 设备状态中心需先订阅设备事件，再启动设备管理器（会立即尝试打开已插入的 USB 设备）
        DeviceStateRepository.getInstance();
        AppManager.getInstance().init(this, false);
    }
}
