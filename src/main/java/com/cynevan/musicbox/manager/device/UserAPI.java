/*
 * Static account methods with no arguments or state: the four boolean methods each return false
 * and getToken returns null.
 */
package com.cynevan.musicbox.manager.device;

public class UserAPI {

    public static boolean isLogined() {
        return false;
    }

    public static boolean register() {
        // TODO: 注册
        return false;
    }

    public static boolean resetPasswd() {
        // TODO: 重置密码
        return false;
    }

    public static boolean login() {
        // TODO: 登录
        return false;
    }

    public static String getToken() {
        // TODO: 获取token
        return null;
    }


}
