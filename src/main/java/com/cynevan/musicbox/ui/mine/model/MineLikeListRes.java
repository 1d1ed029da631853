/*
 * Holds the like-notification reply and picks the list for the app's current language.
 */
package com.cynevan.musicbox.ui.mine.model;

import com.cynevan.musicbox.manager.LanguageManager;

import java.util.List;

/**
 * 我的点赞消息列表响应 {code, msg, data: {cn: [Item], en: [Item]}}，中英文各一份。
 */
public class MineLikeListRes {
    private int code;
    private String msg;
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    /**
     * 按当前语言取消息列表：中文取 data.cn，其它语言取 data.en。data 为空时返回 null。
     */
    public List<DataBean.Item> getCurrentLocaleItems() {
        if (data == null) {
            return null;
        }
        // There is no fallback: if the chosen list is absent, this returns null even when the
        // other language has items.
        return LanguageManager.isChineseLang() ? data.cn : data.en;
    }

    /**
     * cn and en can only be read through getCurrentLocaleItems.
     */
    public static class DataBean {
        private List<Item> cn;
        private List<Item> en;

        /**
         * 一条点赞消息：msg 展示文本，timeStr 展示时间。
         */
        public static class Item {
            private String msg;
            private String timeStr;

            public String getMsg() {
                return msg;
            }

            public String getTimeStr() {
                return timeStr;
            }
        }
    }
}
