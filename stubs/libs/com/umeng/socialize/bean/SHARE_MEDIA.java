// Stand-in for the UMeng share SDK (com.umeng.socialize.bean): the share platforms the app lists, with the names the board shows.
package com.umeng.socialize.bean;

import java.util.Locale;

public enum SHARE_MEDIA {
    WEIXIN("微信", "WeChat"),
    WEIXIN_CIRCLE("朋友圈", "Moments"),
    WEIXIN_FAVORITE("微信收藏", "WeChat Favorites"),
    QQ("QQ", "QQ"),
    QZONE("QQ空间", "Qzone"),
    DINGTALK("钉钉", "DingTalk");

    private final String chineseName;
    private final String englishName;

    SHARE_MEDIA(String chineseName, String englishName) {
        this.chineseName = chineseName;
        this.englishName = englishName;
    }

    /** The name on the share board, in Chinese when the default locale is Chinese. */
    public String getShowName() {
        return "zh".equals(Locale.getDefault().getLanguage()) ? chineseName : englishName;
    }
}
