/*
 * Holds the addresses of a remote service's endpoints as static strings, each formed by appending
 * a versioned path to the one base address, plus one WebSocket address derived from that base by
 * rewriting its scheme. Callers read the fields directly; there are no methods and no shared state
 * beyond the strings. The groups cover accounts, home content, EQ presets with sharing and
 * comments, effects, and a parallel set under /v3/adc.
 */
package com.cynevan.musicbox.data.api;

/**
 * Every endpoint is built from BASE_URL once, when the class is initialized. The endpoint fields
 * are not final, so assigning one at runtime changes only that field. Moving to another host means
 * setting the system property musicbox.baseUrl before this class loads; BASE_URL takes it when set.
 */
public class CloudURL {
    public static final String BASE_URL = System.getProperty("musicbox.baseUrl", "https://api.musicbox.example/api");
    /**
     * The version segment is chosen per endpoint and mixes /v2, /v3 and /v3-1, so moving a feature
     * to a new version means editing each of its strings by hand.
     */
    public static String SMS_SINGIN=BASE_URL+ "/v3-1/user/loginByVCode";

    /**
     * Sign-in, sign-up, sign-out and the sign-in check sit under /v3-1/user, while profile detail
     * and avatar upload below sit under /v3/user.
     */
    public static String USER_SINGIN=BASE_URL+ "/v3-1/user/sign-in";
    public static String USER_SIGNUP=BASE_URL+ "/v3-1/user/sign-up";
    public static String USER_SIGNOUT=BASE_URL+ "/v3-1/user/sign-out";
    public static String USER_SINGIN_VALID=BASE_URL+ "/v3-1/user/is-sign-in";
    public static String USER_INFORMATION_SAVE=BASE_URL+ "/v3/user/saveUserDetail";
    public static String USER_GET_INFORMATIONE=BASE_URL+ "/v3/user/getUserDetail";
    public static String USER_AVATAR_UPLOAD=BASE_URL+ "/v3/user/uploadAppUserAvatar";

    /**
     * Email and phone changes use /v3, while account deletion, password reset and email creation
     * use /v3-1.
     */
    public static String USER_CHANGEEMAIL=BASE_URL+ "/v3/user/changeEmail";
    public static String USER_CHANGEPHONENO=BASE_URL+ "/v3/user/changePhoneNo";
    public static String USER_DELETE_ACCOUNT=BASE_URL+ "/v3-1/user/delete-account";
    public static String USER_RESET_PASSWD=BASE_URL+ "/v3-1/user/reset-passwd";
    public static String EMAIL_CREATE=BASE_URL+ "/v3-1/email/create";

    /**
     * Home screen content is read from /v3/appInfo, the same prefix as the system notifications
     * further down.
     */
    public static String HOME_BANNER_LIST=BASE_URL+ "/v3/appInfo/getAppBannerList";
    public static String HOME_NEWS_LIST=BASE_URL+ "/v3/appInfo/getArticleGroupList";
    public static String HOME_MORE_NEWS_LIST=BASE_URL+ "/v3/appInfo/getArticleList";

    /**
     * Read endpoints for EQ presets, covering shared, preset-by-product, user-custom, liked,
     * shared-by-user and collected lists, all under /v3/eq.
     */
    public static String ONLINE_EQ_LIST=BASE_URL+ "/v3/eq/queryAllEQShareInfoList";
    public static String NORMAL_EQ_LIST=BASE_URL+ "/v3/eq/queryEQListByPidAndVid";
    public static String CUSTOM_EQ_LIST=BASE_URL+ "/v3/eq/queryUserEQList";
    public static String MINE_LIKE_EQ_LIST=BASE_URL+ "/v3/eq/queryEqLikeMsgInfo";
    public static String MINE_SHARE_EQ_LIST=BASE_URL+ "/v3/eq/queryUserEQShareInfoGroupList";
    public static String MINE_COLLECTE_EQ_LIST=BASE_URL+ "/v3/eq/queryUserEqCollectGroupList";
    public static String MINE_ONLINE_EQ_SHARE=BASE_URL+ "/v3/eq/queryUserEQShareInfoList";

    /**
     * Write endpoints for the user's own EQ presets; the pre-made edit at the end updates a preset
     * from the list fetched by NORMAL_EQ_LIST.
     */
    public static String CUSTOM_EQ_ADD=BASE_URL+ "/v3/eq/saveUserCustomEQ";
    public static String CUSTOM_EQ_DELECTED=BASE_URL+ "/v3/eq/deleteUserCustomEQById";
    public static String CUSTOM_EQ_EDIT=BASE_URL+ "/v3/eq/updateUserCustomEQ";
    public static String NORMAL_EQ_EDIT=BASE_URL+ "/v3/eq/userUpdatePreMadeEQ";

    public static String MINE_ONLINE_EQ_DELECTED=BASE_URL+ "/v3/eq/deleteEQShareInfo";

    public static String ONLINE_EQ_SHARE=BASE_URL+ "/v3/eq/createEQShareInfo";

    public static String EQ_IMAGE_UPLOAD=BASE_URL+ "/v3/eq/upload/eqShareGraph";

    /**
     * These suffixes (list, submit, delete, like, cancelLike, report) recur under
     * /v3/effect/comments and /v3/adc/comments, so the three comment groups differ only in their
     * prefix.
     */
    public static String COMMENT_LIST=BASE_URL+ "/v3/comments/list";
    public static String COMMENT_ADD=BASE_URL+ "/v3/comments/submit";
    public static String COMMENT_DELETE=BASE_URL+ "/v3/comments/delete";
    public static String COMMENT_LIKE=BASE_URL+ "/v3/comments/like";
    public static String COMMENT_UNLIKE=BASE_URL+ "/v3/comments/cancelLike";
    public static String COMMENT_REPORT=BASE_URL+ "/v3/comments/report";

    /**
     * Like, collect and their cancel actions are separate endpoints rather than one toggle, so
     * undoing an action means calling its cancel counterpart.
     */
    public static String SHARE_EQ_LIKE=BASE_URL+ "/v3/eq/eqLike";
    public static String SHARE_EQ_UN_LIKE=BASE_URL+ "/v3/eq/eqCancelLike";
    public static String SHARE_EQ_COLLECT=BASE_URL+ "/v3/eq/eqCollect";
    public static String SHARE_EQ_UN_COLLECT=BASE_URL+ "/v3/eq/eqCancelCollect";
    public static String SHARE_EQ_REPORT_TYPE=BASE_URL+ "/v3/eq/getReportType";
    public static String SHARE_EQ_REPORT=BASE_URL+ "/v3/eq/addShareEqReport";
    public static String SHARE_EQ_WATCHING=BASE_URL+ "/v3/eq/watching";

    /**
     * Notification, firmware check and product endpoints span both /v3 and /v3-1.
     */
    public static String APP_SYSTEM_NOTIFICATION=BASE_URL+ "/v3/appInfo/getLastNotification";
    public static String APP_SYSTEM_NOTIFICATION_LIST=BASE_URL+ "/v3/appInfo/getNotificationList";
    public static String CHECK_FIRMWARE_VERSION=BASE_URL+ "/v3-1/common/checkFirmwareVersion";
    public static String PRODUCT_INFO=BASE_URL+ "/v3-1/product/detail";
    /**
     * PRODUCT_INFO extends this same path with /detail.
     */
    public static String PRODUCT_LIST=BASE_URL+ "/v3-1/product";

    /**
     * The three scan-login steps, authorize, confirm and cancel, are plain endpoints alongside the
     * WebSocket address built next.
     */
    public static String SCAN_LOGIN_AUTHORIZE=BASE_URL+ "/v3/scan-login/authorize";
    public static String SCAN_LOGIN_CONFIRM=BASE_URL+ "/v3/scan-login/confirm";
    public static String SCAN_LOGIN_CANCEL=BASE_URL+ "/v3/scan-login/cancel";

    public static String SCAN_LOGIN_WS_URL=BASE_URL.replace("https://", "wss://")+"/ws/client";

    //特效
    public static String PRE_EFFECT_LIST=BASE_URL+ "/v3/effect/queryPreEffectList";
    /**
     * The two group-list endpoints at the end of this block use /v2, unlike the other effect reads
     * under /v3.
     */
    public static String CUSTOM_EFFECT_LIST=BASE_URL+ "/v3/effect/queryCustomEffectList";
    public static String ONLINE_EFFECT_LIST=BASE_URL+ "/v3/effect/queryOnlineEffectList";
    public static String USER_SHARE_EFFECT_LIST=BASE_URL+ "/v3/effect/queryUserShareEffectList";
    public static String USER_SHARE_EFFECT_GROUP_LIST=BASE_URL+ "/v2/effect/queryUserShareEffectGroupList";
    public static String USER_COLLECT_EFFECT_GROUP_LIST=BASE_URL+ "/v2/effect/queryUserEffectCollectGroupList";

    /**
     * Effect writes follow the EQ pattern: save, update and delete for custom entries, then
     * create, delete, like, collect and watching for shared ones.
     */
    public static String CUSTOM_EFFECT_SAVE = BASE_URL + "/v3/effect/saveCustomEffect";
    public static String CUSTOM_EFFECT_UPDATE = BASE_URL + "/v3/effect/updateCustomEffect";
    public static String CUSTOM_EFFECT_DELETE = BASE_URL + "/v3/effect/deleteCustomEffect";
    public static String SHARE_EFFECT_CREATE = BASE_URL + "/v3/effect/createShareEffect";
    public static String SHARE_EFFECT_DELETE = BASE_URL + "/v3/effect/deleteShareEffect";
    public static String SHARE_EFFECT_LIKE = BASE_URL + "/v3/effect/effectLike";
    public static String SHARE_EFFECT_UN_LIKE = BASE_URL + "/v3/effect/effectCancelLike";
    public static String SHARE_EFFECT_COLLECT = BASE_URL + "/v3/effect/effectCollect";
    public static String SHARE_EFFECT_UN_COLLECT = BASE_URL + "/v3/effect/effectCancelCollect";
    public static String SHARE_EFFECT_WATCHING = BASE_URL + "/v3/effect/watching";

    //特效评论
    public static String EFFECT_COMMENT_LIST = BASE_URL + "/v3/effect/comments/list";
    /**
     * Each suffix matches its COMMENT_* counterpart with /v3/effect/comments as the prefix.
     */
    public static String EFFECT_COMMENT_ADD = BASE_URL + "/v3/effect/comments/submit";
    public static String EFFECT_COMMENT_DELETE = BASE_URL + "/v3/effect/comments/delete";
    public static String EFFECT_COMMENT_LIKE = BASE_URL + "/v3/effect/comments/like";
    public static String EFFECT_COMMENT_UNLIKE = BASE_URL + "/v3/effect/comments/cancelLike";
    public static String EFFECT_COMMENT_REPORT = BASE_URL + "/v3/effect/comments/report";

    //特效报告
    public static String EFFECT_REPORT_TYPE = BASE_URL + "/v3/effect/getReportType";
    /**
     * Pairs with EFFECT_REPORT_TYPE, the same split as SHARE_EQ_REPORT_TYPE and SHARE_EQ_REPORT
     * for EQ reports.
     */
    public static String SHARE_EFFECT_REPORT = BASE_URL + "/v3/effect/addShareEffectReport";

    
    /**
     * Each ADC field keeps the path of its EQ counterpart with /adc inserted after /v3. For
     * example, /v3/eq/queryUserEQList becomes /v3/adc/eq/queryUserEQList.
     */
    public static String ADC_CUSTOM_EQ_LIST=BASE_URL+ "/v3/adc/eq/queryUserEQList";
    public static String ADC_NORMAL_EQ_LIST=BASE_URL+ "/v3/adc/eq/queryEQListByPidAndVid";
    public static String ADC_ONLINE_EQ_LIST=BASE_URL+ "/v3/adc/eq/queryAllEQShareInfoList";
    public static String ADC_MINE_SHARE_EQ_LIST=BASE_URL+ "/v3/adc/eq/queryUserEQShareInfoGroupList";
    public static String ADC_MINE_COLLECTE_EQ_LIST=BASE_URL+ "/v3/adc/eq/queryUserEqCollectGroupList";
    public static String ADC_MINE_ONLINE_EQ_SHARE=BASE_URL+ "/v3/adc/eq/queryUserEQShareInfoList";

    /**
     * The write paths mirror CUSTOM_EQ_ADD through MINE_ONLINE_EQ_DELECTED, again differing only
     * by the /adc segment.
     */
    public static String ADC_CUSTOM_EQ_ADD=BASE_URL+ "/v3/adc/eq/saveUserCustomEQ";
    public static String ADC_CUSTOM_EQ_DELETE=BASE_URL+ "/v3/adc/eq/deleteUserCustomEQById";
    public static String ADC_CUSTOM_EQ_EDIT=BASE_URL+ "/v3/adc/eq/updateUserCustomEQ";
    public static String ADC_MINE_ONLINE_EQ_DELETE=BASE_URL+ "/v3/adc/eq/deleteEQShareInfo";

    public static String ADC_ONLINE_EQ_SHARE=BASE_URL+ "/v3/adc/eq/createEQShareInfo";
    public static String ADC_NORMAL_EQ_EDIT=BASE_URL+ "/v3/adc/eq/userUpdatePreMadeEQ";

    /**
     * The same six comment suffixes as COMMENT_LIST through COMMENT_REPORT, under
     * /v3/adc/comments.
     */
    public static String ADC_COMMENT_LIST=BASE_URL+ "/v3/adc/comments/list";
    public static String ADC_COMMENT_ADD=BASE_URL+ "/v3/adc/comments/submit";
    public static String ADC_COMMENT_DELETE=BASE_URL+ "/v3/adc/comments/delete";
    public static String ADC_COMMENT_LIKE=BASE_URL+ "/v3/adc/comments/like";
    public static String ADC_COMMENT_UNLIKE=BASE_URL+ "/v3/adc/comments/cancelLike";
    public static String ADC_COMMENT_REPORT=BASE_URL+ "/v3/adc/comments/report";

    /**
     * Counterparts of the SHARE_EQ_* fields, keeping their paths with /adc inserted after /v3.
     */
    public static String ADC_SHARE_EQ_LIKE=BASE_URL+ "/v3/adc/eq/eqLike";
    public static String ADC_SHARE_EQ_UN_LIKE=BASE_URL+ "/v3/adc/eq/eqCancelLike";
    public static String ADC_SHARE_EQ_COLLECT=BASE_URL+ "/v3/adc/eq/eqCollect";
    public static String ADC_SHARE_EQ_UN_COLLECT=BASE_URL+ "/v3/adc/eq/eqCancelCollect";
    public static String ADC_SHARE_EQ_REPORT_TYPE=BASE_URL+ "/v3/adc/eq/getReportType";
    public static String ADC_SHARE_EQ_REPORT=BASE_URL+ "/v3/adc/eq/addShareEqReport";
    public static String ADC_SHARE_EQ_WATCHING=BASE_URL+ "/v3/adc/eq/watching";

}
