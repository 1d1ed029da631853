/*
 * Static helper that builds and fires the intent that opens LoginActivity.
 */
package com.cynevan.musicbox.ui.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cynevan.musicbox.manager.device.LogUtil;

/**
 * 跳转登录页。
 */
public class LoginNavigation {

    /**
     * The private constructor limits the class to static use; it is never instantiated.
     */
    private LoginNavigation() {
    }

    /**
     * 未登录或登录已失效时打开登录页。可从非 Activity 的 context（如 Application）调用；
     * 登录页已在栈顶时不重复打开。用户信息与令牌的清除由调用方负责。
     */
    public static void startForExpiredSession(Context context) {
        // A null context is only logged; the method returns without throwing.
        if (context == null) {
            LogUtil.e("LoginNavigation: context 为空，无法打开登录页");
            return;
        }
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK, since there is no existing task to place it in.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
