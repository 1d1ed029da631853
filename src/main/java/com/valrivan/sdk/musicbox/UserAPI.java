/*
 * Static account methods that do no work: login, isLogined, register and resetPasswd always return
 * false, and getToken always returns null.
 */
package com.valrivan.sdk.musicbox;

public class UserAPI {
    public static boolean login() {
        return false;
    }

    public static String getToken() {
        return null;
    }

    public static boolean isLogined() {
        return false;
    }

    public static boolean register() {
        return false;
    }

    public static boolean resetPasswd() {
        return false;
    }
}
