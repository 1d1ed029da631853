package com.cynevan.musicbox.manager;

import com.tencent.mmkv.MMKV;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.bean.UserRes;

/**
 * 登录用户状态。
 * <p>
 * 用户信息与 {@link CloudAPI} 共用同一份存储：默认 MMKV 的 "login_user"（UserRes 以 Parcelable 保存）。
 * 读取与登录判断交给 CloudAPI；访问令牌仍由 AppManager / CloudAPI 各自管理，这里不涉及。
 */
public class UserManager {

    private static final String KEY_LOGINED_USER = "login_user";

    private static class SingletonHolder {
        private static final UserManager INSTANCE = new UserManager();
    }

    public static UserManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private UserManager() {
    }

    /**
     * 当前登录用户；未登录时为 null。
     */
    public UserRes getUser() {
        return CloudAPI.getInstance().getLoginedUser();
    }

    /**
     * 已保存用户信息即视为已登录。
     */
    public boolean isUserLoggedIn() {
        return CloudAPI.getInstance().isLogined();
    }

    // 保存（或覆盖）登录用户信息
    public void saveUser(UserRes user) {
        MMKV.defaultMMKV().encode(KEY_LOGINED_USER, user);
    }

    // 清除登录用户信息
    public void clearUser() {
        MMKV.defaultMMKV().remove(KEY_LOGINED_USER);
    }
}
