/*
 * Wraps the app's cloud HTTP endpoints behind one shared instance. Each request method builds a
 * parameter map and sends it through a new EasyHttp carrying the current access token. The reply
 * is parsed into a response bean and handed to an optional OnCloudListener. The token lives in
 * mAccessToken and is copied into AppManager when a login succeeds. getUserInfo then stores the
 * user in MMKV, which is what isLogined and getLoginedUserId read. Product details and the
 * device-list sync stamp are also kept in MMKV, which init sets up when it has no root directory
 * yet.
 */
package com.cynevan.musicbox.data.api;

import android.content.Context;

import com.google.gson.Gson;
import com.tencent.mmkv.MMKV;
import com.cynevan.musicbox.App;
import com.cynevan.musicbox.data.api.bean.AppSystemNotificationListRes;
import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.data.api.bean.FirmwareCheckRes;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.data.api.bean.ProductInfoRes;
import com.cynevan.musicbox.data.api.bean.ProductListRes;
import com.cynevan.musicbox.data.api.bean.UploadPictureRes;
import com.cynevan.musicbox.data.api.bean.UserRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.DeviceCacheManager;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.ui.home.model.HomeBannerRes;
import com.cynevan.musicbox.ui.home.model.HomeNewsListRes;
import com.cynevan.musicbox.ui.home.model.HomeNewsRes;
import com.cynevan.musicbox.ui.mine.model.LoginRes;
import com.cynevan.musicbox.util.DeviceNameUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class CloudAPI {
    /**
     * Defers creating the single CloudAPI until getInstance first touches this holder; the JVM
     * runs the static initializer once, so every caller shares the same token and state.
     */
    private static class SingletonHolder {
        private static final CloudAPI instance = new CloudAPI();
    }


    public static CloudAPI getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Token attached to each request by getEasyHttp. It is the empty string until init copies it
     * from AppManager or a login succeeds. It is read when each request is built, so changing it
     * later does not affect requests already sent.
     */
    private String mAccessToken = "";

    public void init(Context context) {
        // The MMKV-backed methods below call defaultMMKV, which needs a root directory;
        // initializing only when none exists lets init run more than once without re-initializing.
        if (MMKV.getRootDir() == null) {
            MMKV.initialize(context);
        }
        // Restores a token saved by an earlier login, so requests carry it right after start-up; a
        // null token leaves mAccessToken empty.
        String token = AppManager.getInstance().accessToken();
        if (token != null) {
            mAccessToken = token;
        } else {
            LogUtil.d("用户未登录");
        }
    }

    /**
     * Changes only this instance's copy; the login methods also write the token to AppManager so
     * it survives a restart.
     */
    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    /**
     * A new EasyHttp is built for every request, so each call picks up whatever mAccessToken holds
     * at that moment.
     */
    private EasyHttp getEasyHttp() {
        return EasyHttp.create(true).setAccessToken(mAccessToken);
    }

    /**
     * Codes sent as LoginType. The email and mobile codes are chosen by validateString, and
     * signinWithWechat sends the WeChat code.
     */
    private static final String LoginTypeEmail = "EM";
    private static final String LoginTypeMobile = "MB";
    private static final String LoginTypeWechat = "WX";
    private static final String LoginTypeGoogle = "GG";
    private static final String LoginTypeApple = "AP";

    /**
     * MMKV keys. The EQ key is a format pattern: for user id 42 it becomes
     * user_eq_list_synctime_42.
     */
    private static final String KEY_LOGINED_USER = "login_user";
    private static final String KEY_PRODUCT_INFO = "product_info";
    private static final String KEY_DEVICE_LIST_SYNC_TIME = "devicelist_synctime";
    private static final String KEY_USER_EQ_LIST_SYNC_TIME = "user_eq_list_synctime_%s";

    /**
     * Logged in means a UserRes is stored, and only getUserInfo stores one, after a code-0 reply.
     * A login that set the token but whose getUserInfo failed still reads as logged out here.
     */
    public boolean isLogined() {
        return MMKV.defaultMMKV().decodeParcelable(KEY_LOGINED_USER, UserRes.class) != null;
    }

    private void saveUserLoginInfo(UserRes res) {
        MMKV.defaultMMKV().encode(KEY_LOGINED_USER, res);
    }

    /**
     * Returns 0 when no user is stored; uploadAppUserAvatar then sends 0 as UserId.
     */
    public int getLoginedUserId() {
        UserRes res = MMKV.defaultMMKV().decodeParcelable(KEY_LOGINED_USER, UserRes.class);
        if (res != null) {
            return res.data.userId;
        }
        return 0;
    }

    /**
     * Returns the same stored bean that isLogined checks, or null when none is stored.
     */
    public UserRes getLoginedUser() {
        return MMKV.defaultMMKV().decodeParcelable(KEY_LOGINED_USER, UserRes.class);
    }

    /**
     * 微信登录
     *
     * @param code     微信登录凭证
     * @param listener 回调
     */
    public void signinWithWechat(String code, final OnCloudListener listener) {
        // On a code-0 reply the returned token goes into both this instance and AppManager, so
        // later requests and later app starts use it.
        Map<String, Object> map = new HashMap<>();
        map.put("LoginType", LoginTypeWechat);
        map.put("Code", code);

        getEasyHttp().post(CloudURL.USER_SINGIN, null, map, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                LogUtil.d("微信登录失败， code=" + code + ", msg=" + msg);
                if (listener != null) {
                    listener.onCloudError(code, msg);
                }
            }

            @Override
            public void onResponse(String result) {
                LoginRes res = LoginRes.fromJson(result);
                // The token is taken only from a code-0 reply.
                if (res.code == 0) {
                    String token = res.data.LoginAccessToken;
                    setAccessToken(token);
                    AppManager.getInstance().setAccessToken(token);
                }
                // The listener gets the parsed reply whatever its code, so callers must check
                // res.code; only transport failures reach onCloudError.
                if (listener != null) {
                    listener.onCloudResponse(res);
                }
            }
        });
    }

    /**
     * 用户登录
     *
     * @param email    登录邮件
     * @param passwd   登录密码
     * @param listener 回调接口
     */
    public void signinWithEmail(String email, String passwd, final OnCloudListener<LoginRes> listener) {
        Map<String, Object> map = new HashMap<>();
        // LoginType follows the input's shape, so this method also serves phone logins.
        // 12345678901 yields MB, a mail-shaped string yields EM, and anything else yields an empty
        // string.
        map.put("LoginType", validateString(email));
        map.put("Username", email);
        map.put("Password", passwd);
        // Language flag is cn when App.isChineseLang is true, otherwise en.
        map.put("lang", App.isChineseLang() ? "cn" : "en");

        getEasyHttp().post(CloudURL.USER_SINGIN, null, map, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    listener.onCloudError(code, msg);
                }
            }

            @Override
            public void onResponse(String result) {
                LoginRes res = LoginRes.fromJson(result);
                // Everything in this branch, storing the token included, runs only when a listener
                // was passed.
                if (listener != null) {
                    if (res.code == 0) {
                        String token = res.data.LoginAccessToken;
                        setAccessToken(token);
                        AppManager.getInstance().setAccessToken(token);

                        // Fetches and stores the user profile in the background. Its callbacks are
                        // empty and the listener below is told at once, so isLogined may still be
                        // false when onCloudResponse runs.
                        getUserInfo(new OnCloudListener<UserRes>() {
                            @Override
                            public void onCloudResponse(UserRes res) {

                            }

                            @Override
                            public void onCloudError(int code, String msg) {

                            }
                        });

                        listener.onCloudResponse(res);
                    } else {
                        // A non-zero server code goes to onCloudError with the server's own code
                        // and message.
                        listener.onCloudError(res.code, res.msg);
                    }
                }
            }
        });
    }

    /**
     * Unlike the email login, parameters use lower-case names, the caller supplies lang, and the
     * request goes through postJson.
     */
    public void signinWithSms(String phone, String lang, String code, OnCloudListener listener) {
        Map<String, Object> map = new HashMap<>();
        map.put("lang", lang);
        map.put("userName", phone);
        map.put("vcode", code);

        getEasyHttp().postJson(CloudURL.SMS_SINGIN, null, map, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    listener.onCloudError(code, msg);
                }
            }

            @Override
            public void onResponse(String result) {
                LoginRes res = LoginRes.fromJson(result);
                // 结果中含有登录令牌，只记录返回码
                LogUtil.d("登录结果1：code=" + res.code);
                // Same token handling as the WeChat login; the reply is passed on even when code
                // is non-zero.
                if (res.code == 0) {
                    String token = res.data.LoginAccessToken;
                    setAccessToken(token);
                    AppManager.getInstance().setAccessToken(token);
                }
                if (listener != null) {
                    listener.onCloudResponse(res);
                }
            }
        });
    }

    /**
     * The three scan-login calls differ only in the endpoint; all share scanLoginRequest's parsing
     * and error routing.
     */
    public void scanLoginConfirm(String sceneId, OnCloudListener<BaseRes> listener) {
        scanLoginRequest(CloudURL.SCAN_LOGIN_CONFIRM, sceneId, listener);
    }

    public void scanLoginAuthorize(String sceneId, OnCloudListener<BaseRes> listener) {
        scanLoginRequest(CloudURL.SCAN_LOGIN_AUTHORIZE, sceneId, listener);
    }

    public void scanLoginCancel(String sceneId, OnCloudListener<BaseRes> listener) {
        scanLoginRequest(CloudURL.SCAN_LOGIN_CANCEL, sceneId, listener);
    }

    private void scanLoginRequest(String url, String sceneId, OnCloudListener<BaseRes> listener) {
        Map<String, Object> map = new HashMap<>();
        map.put("sceneId", sceneId);
        getEasyHttp().postJson(url, null, map, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    listener.onCloudError(code, msg);
                }
            }

            @Override
            public void onResponse(String result) {
                LogUtil.d("扫码登录接口结果：" + result);
                // Gson returns null for an empty body; the checks below turn that case into error
                // code -1.
                BaseRes res = new Gson().fromJson(result, BaseRes.class);
                if (listener != null) {
                    if (res != null && res.code == 0) {
                        listener.onCloudResponse(res);
                    } else {
                        // A non-zero code or an unparseable reply both go to onCloudError; -1 and
                        // response parse error mark the parse case.
                        listener.onCloudError(res != null ? res.code : -1, res != null ? res.msg : "response parse error");
                    }
                }
            }
        });
    }

    /**
     * type is sent unchanged as Type alongside the address and language.
     */
    public void getVerificationCode(String email, String lang, long type, OnCloudListener listener) {
        Map<String, Object> map = new HashMap<>();
        map.put("Email", email);
        map.put("Type", type);
        map.put("Lang", lang);
        getEasyHttp().post(CloudURL.EMAIL_CREATE, null, map, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    listener.onCloudError(code, msg);
                }
            }

            @Override
            public void onResponse(String result) {
                BaseRes res = new Gson().fromJson(result, BaseRes.class);
                if (listener != null) {
                    // Code 0 counts as success; otherwise the server's code and message go to
                    // onCloudError.
                    if (res.code == 0) {
                        listener.onCloudResponse(res);
                    } else {
                        listener.onCloudError(res.code, res.msg);
                    }
                }
            }
        });
    }

    /**
     * LoginType is always EM here, whatever validateString would say about the input; both
     * password fields are sent for the server to compare.
     */
    public void signupWithEmail(String email, String code, String passwd, String passwd2, OnCloudListener<BaseRes> listener) {
        Map<String, Object> map = new HashMap<>();
        map.put("LoginType", LoginTypeEmail);
        map.put("Username", email);
        map.put("ValidCode", code);
        map.put("Password", passwd);
        map.put("Password2", passwd2);
        getEasyHttp().post(CloudURL.USER_SIGNUP, null, map, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    listener.onCloudError(code, msg);
                }
            }

            @Override
            public void onResponse(String result) {
                BaseRes res = BaseRes.fromJson(result);
                if (listener != null) {
                    if (res.code == 0) {
                        listener.onCloudResponse(res);
                    } else {
                        listener.onCloudError(res.code, res.msg);
                    }
                }
            }
        });
    }

    // 重置密码、找回密码
    public void resetPasswdWithEmail(String email, String code, String passwd, String passwd2, OnCloudListener listener) {
        Map<String, Object> map = new HashMap<>();
        map.put("Email", email);
        map.put("ValidCode", code);
        map.put("Password", passwd);
        getEasyHttp().post(CloudURL.USER_RESET_PASSWD, null, map, new EasyHttp.OnHttpListener() {
            // A transport failure reaches onCloudResponse as a BaseRes built from the failure code
            // and message. A non-zero server code goes to onCloudError instead, so callers must
            // look for errors in both callbacks.
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    listener.onCloudResponse(BaseRes.create(code, msg));
                }
            }

            @Override
            public void onResponse(String result) {
                LogUtil.d("获取找回密码结果：" + result);
                BaseRes res = BaseRes.fromJson(result);
                if (listener != null) {
                    if (res.code == 0) {
                        listener.onCloudResponse(res);
                    } else {
                        listener.onCloudError(res.code, res.msg);
                    }
                }
            }
        });
    }

    // 设置-修改邮箱/电话号码
    public void changeMobileOrEmail(String email, String code, int type, OnCloudListener listener) {
        Map<String, Object> map = new HashMap<>();
        map.put("userName", email);
        map.put("vcode", code);

        // type 1 selects the email endpoint and type 2 the phone endpoint; userName carries the
        // new address or number in both cases.
        String url = "";
        if (type == 1)// 1 邮箱
        {
            url = CloudURL.USER_CHANGEEMAIL;
        } else if (type == 2)// 2 电话号码
        {
            url = CloudURL.USER_CHANGEPHONENO;

        }

        getEasyHttp().postJson(url, null, map, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    listener.onCloudError(code, msg);
                }
            }

            @Override
            public void onResponse(String result) {
                LogUtil.d("获取找回密码结果：" + result);
                BaseRes res = BaseRes.fromJson(result);
                if (listener != null) {
                    if (res.code == 0) {
                        // On success the listener receives the reply's msg string rather than the
                        // BaseRes, which the raw OnCloudListener type allows.
                        listener.onCloudResponse(res.msg);
                    } else {
                        listener.onCloudError(res.code, res.msg);
                    }
                }
            }
        });
    }

    public void getUserInfo(final OnCloudListener listener) {
        // On code 0 the token is re-read from AppManager into mAccessToken and the whole UserRes
        // is stored. isLogined, getLoginedUserId and getLoginedUser read that stored bean
        // afterwards.
        getEasyHttp().getJson(CloudURL.USER_GET_INFORMATIONE, null, null, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    listener.onCloudError(code, msg);
                }
            }

            @Override
            public void onResponse(String result) {
                LogUtil.d("登录结果1：" + result);
                UserRes res = UserRes.fromJson(result);
                if (res.code == 0) {
                    String token = AppManager.getInstance().accessToken();
                    setAccessToken(token);
                    saveUserLoginInfo(res);
                }
                // The reply is handed on whatever its code, so a failed lookup still arrives
                // through onCloudResponse.
                if (listener != null) {
                    listener.onCloudResponse(res);
                }
            }
        });
    }

    public void signAuthentication(final OnCloudListener<BaseRes> listener) {
        // Asks the server whether the current token is accepted; the parsed reply is handed on
        // without looking at its code.
        getEasyHttp().get(CloudURL.USER_SINGIN_VALID, null, null, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    listener.onCloudError(code, msg);
                }
            }

            @Override
            public void onResponse(String result) {
                BaseRes res = BaseRes.fromJson(result);
                if (listener != null) {
                    listener.onCloudResponse(res);
                }
            }
        });
    }

    /**
     * 退出登录
     *
     * @param userid 用户id
     */
    public void signout(String userid) {
        // The outcome is only logged: there is no callback, and neither the stored user nor the
        // token is cleared here.
        Map<String, Object> map = new HashMap<>();
        map.put("UserId", userid);
        getEasyHttp().post(CloudURL.USER_SIGNOUT, null, map, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                LogUtil.d("退出登录失败， code=" + code + ", msg=" + msg);
            }

            @Override
            public void onResponse(String result) {
                UserRes res = UserRes.fromJson(result);
                if (res.code != 0) {
                    LogUtil.d("退出登录返回错误数据， code=" + res.code + ", msg=" + res.msg);
                    return;
                }

                LogUtil.d("退出登录成功， result=" + result);
            }
        });
    }

    /**
     * 注销账户，删除用户
     *
     * @param userid   用户ID
     * @param reason   删除原因
     * @param listener 回调接口
     */
    public void deleteAccount(String userid, String reason, final OnCloudListener<BaseRes> listener) {
        Map map = new HashMap();
        map.put("UserId", userid);
        map.put("Reason", reason);

        getEasyHttp().post(CloudURL.USER_DELETE_ACCOUNT, null, map, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    listener.onCloudError(code, msg);
                }
            }

            @Override
            public void onResponse(String result) {
                // The reply goes to the listener regardless of code; no local login data is
                // removed by this method.
                BaseRes res = BaseRes.fromJson(result);
                if (listener != null) {
                    listener.onCloudResponse(res);
                }
            }
        });
    }

    // 获取产品列表
    public void getProductList(final OnCloudListener listener) {
        // SyncTime is the last stored stamp, 0 if none was ever saved, and size is fixed at 50.
        // This method does not advance the stamp; callers do that through
        // updateDeviceListSyncTime.
        long deviceListSyncTime = getDeviceListSyncTime();

        Map<String, Object> map = new HashMap<>();
        map.put("SyncTime", deviceListSyncTime);
        map.put("size", 50);
        getEasyHttp().get(CloudURL.PRODUCT_LIST, null, map, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                LogUtil.d("获取到列表失败： code" + code + ", msg=" + msg);
                if (listener != null) {
                    listener.onCloudError(code, msg);
                }

            }

            @Override
            public void onResponse(String result) {
                LogUtil.d("获取到列表： " + result);
                ProductListRes res = ProductListRes.fromJson(result);
                if (listener != null) {
                    listener.onCloudResponse(res);
                }
            }
        });
    }


    // 把10进制的字符串转为16进制的字符串
    private String convertDecimalToHex(String decimalString) {
        // Formats as 0x plus at least four upper-case hex digits. For example, 4660 gives 0x1234
        // and 255 gives 0x00FF. A negative value prints its 32-bit two's-complement form, e.g. -1
        // gives 0xFFFFFFFF. Non-numeric text returns Invalid Input.
        try {
            // 将字符串解析为整数
            int decimalNumber = Integer.parseInt(decimalString);

            // 将整数转换为十六进制字符串
            String hexString = String.format("0x%04X", decimalNumber);

            return hexString;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return "Invalid Input";
        }
    }

    public void getProductInfo(int pid, int vid, final OnCloudListener<ProductInfoRes> listener) {
        Map<String, Object> map = new HashMap<>();
        // pid and vid go to the server as hex strings. They come from String.valueOf of an int, so
        // parsing here always succeeds.
        String strPid = convertDecimalToHex(String.valueOf(pid));
        map.put("pid", strPid);
        String strVid = convertDecimalToHex(String.valueOf(vid));
        map.put("vid", strVid);

        getEasyHttp().postJson(CloudURL.PRODUCT_INFO, null, map, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                LogUtil.d("获取产品信息失败： code" + code + ", msg=" + msg);
                if (listener != null) {
                    listener.onCloudError(code, msg);
                }
                // An event with null info is posted on failure too, so subscribers get one
                // ProductInfoUpdatedEvent per request either way.
                EventBus.getDefault().post(new DeviceEvent.ProductInfoUpdatedEvent(null));
            }

            @Override
            public void onResponse(String result) {
                LogUtil.d("获取产品信息： " + result);
                ProductInfoRes res = ProductInfoRes.fromJson(result);
                // Caching the product and updating DeviceCacheManager both need code 0 and
                // non-null data.
                if (res.code == 0 && res.data != null) {
                    saveProductInfo(res);
                    // 获取 一系列图片地址，如果没有，则获取cdnURL作为封面
                    String[] image = res.data.getImageUrls();
                    String imageUrl = null;
                    if(image != null && image.length > 0){
                        imageUrl = image[0];
                    }
                    // The cover is the first image URL, falling back to cdnUrl when there is no
                    // image or the first is empty. Images [a.png, b.png] give a.png; an empty
                    // array gives cdnUrl.
                    String coverUrl = imageUrl;// 封面
                    if (coverUrl == null || coverUrl.isEmpty()) {
                        coverUrl = res.data.getCdnUrl();
                    }
                    DeviceCacheManager.getInstance().updateProductInfo(pid, vid, res.data.getSchemeNo(),
                            coverUrl, DeviceNameUtil.productTitle(res.data));
                }

                if (listener != null) {
                    listener.onCloudResponse(res);
                }
                // info is res.data for any code-0 reply, so it can still be null when the server
                // sent no data.
                ProductInfo info = null;
                if (res != null && res.code == 0) {
                    info = res.data;
                }
                EventBus.getDefault().post(new DeviceEvent.ProductInfoUpdatedEvent(info));
            }
        });
    }

    /**
     * Copies the reply into a new ProductInfo and stores it as JSON under one key, so only the
     * latest product fetched is kept. Manufacturer, model, title and brand come from the
     * ProductInfoRes getters, the rest from res.data.
     */
    private void saveProductInfo(ProductInfoRes res) {
        String manufactureName = res.getManufactureName();
        String productModel = res.getProductModel();
        String productTitle = res.getProductTitle();
        String productBrand = res.getProductBrand();
        // Image URLs are flattened into one comma-separated string, e.g. [a, b] becomes a,b.
        String images = String.join(",", res.data.imagesToList());
        int id = res.data.getId();
        int productId = res.data.getProductId();
        int vendorId = res.data.getVendorId();
        String serialNum = res.data.getSerialNum();
        String productModelEn = res.data.getProductModelEn();
        String productTitleEn = res.data.getProductTitleEn();
        String productBrandEn = res.data.getProductBrandEn();
        String manufactureNameEn = res.data.getManufactureNameEn();
        String url = res.data.getUrl();
        String baseUrl = res.data.getBaseUrl();
        String cdnUrl = res.data.getCdnUrl();
        String description = res.data.getDescription();
        String descriptionEn = res.data.getDescriptionEn();
        String createTime = res.data.getCreateTime();
        String updateTime = res.data.getUpdateTime();
        long syncTime = res.data.getSyncTime();
        String deleteTime = res.data.getDeleteTime();
        String schemeNo = res.data.getSchemeNo();
        int channelNum = res.data.getChannelNum();
        int status = res.data.getStatus();

        ProductInfo productInfo = new ProductInfo(id, productId, vendorId, serialNum, productModel,
                productModelEn, productTitle, productTitleEn, productBrand, productBrandEn,
                manufactureName, manufactureNameEn, url, baseUrl, cdnUrl, images, description,
                descriptionEn, createTime, updateTime, syncTime, deleteTime,
                schemeNo, channelNum, status);

        String jsonStr = new Gson().toJson(productInfo);
        MMKV.defaultMMKV().encode(KEY_PRODUCT_INFO, jsonStr);
    }

    public ProductInfo getStoredProductInfo() {
        // Returns null when nothing has been stored yet; otherwise it parses back the JSON written
        // by saveProductInfo.
        String jsonStr = MMKV.defaultMMKV().decodeString(KEY_PRODUCT_INFO);
        if (jsonStr != null) {
            Gson gson = new Gson();
            ProductInfo productInfo = gson.fromJson(jsonStr, ProductInfo.class);
            return productInfo;
        }
        return null;
    }

    // 更新最新设备列表的最后同步的时间
    public void updateDeviceListSyncTime(long syncTime) {
        // The stamp only moves forward: with 100 stored, 90 is ignored and 120 replaces it. A
        // missing key reads as 0, so the first positive stamp is always saved.
        long stampTime = MMKV.defaultMMKV().decodeLong(KEY_DEVICE_LIST_SYNC_TIME);
        if (syncTime > stampTime) {
            MMKV.defaultMMKV().encode(KEY_DEVICE_LIST_SYNC_TIME, syncTime);
        }
    }

    // 获取最后读取的时间
    public long getDeviceListSyncTime() {
        // Reads 0 until a stamp is first stored, which makes getProductList send SyncTime 0.
        return MMKV.defaultMMKV().decodeLong(KEY_DEVICE_LIST_SYNC_TIME);
    }


    /**
     * Builds the per-user key from the pattern and reads its stamp, 0 when none is stored.
     */
    public long getUserEQSyncTime(String userid) {
        String key = String.format(KEY_USER_EQ_LIST_SYNC_TIME, userid);
        return MMKV.defaultMMKV().decodeLong(key);
    }

    /**
     * 上传头像到服务器
     * @param avatarFile 图像文件，不能为null
     * @param listener 回调接口
     */
    public void uploadAppUserAvatar(File avatarFile, final OnCloudListener<UploadPictureRes> listener) {
        // A null or missing file is reported through onCloudResponse with code -1, not
        // onCloudError, and no request is sent.
        if (avatarFile == null || avatarFile.exists() == false) {
            LogUtil.d("头像文件不存在") ;
            if (listener != null) {
                listener.onCloudResponse(UploadPictureRes.create(-1, "头像文件不存在"));
            }
            return;
        }

        Map<String, Object> map = new HashMap<>();
        // UserId comes from the stored user, or 0 when none is stored; the file itself is sent
        // under the field name file.
        map.put("UserId", getLoginedUserId());

        getEasyHttp().upload(CloudURL.USER_AVATAR_UPLOAD, null, map, avatarFile, "file", new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                LogUtil.d("头像上传失败，code=" + code + ", msg=" + msg);
                if (listener != null) {
                    listener.onCloudError(code, msg);
                }
            }

            @Override
            public void onResponse(String result) {
                LogUtil.d("头像上传成功：" + result);
                UploadPictureRes res = UploadPictureRes.fromJson(result);
                if (listener != null) {
                    listener.onCloudResponse(res);
                }

            }
        });
    }

    /**
     * 保存个人信息到服务器
     */
    public void savePersonalInformation(Map<String, Object> params, final OnCloudListener<BaseRes> listener) {
        // params are sent unchanged, so the caller decides the field names; the reply is passed on
        // whatever its code.
        getEasyHttp().postJson(CloudURL.USER_INFORMATION_SAVE, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    listener.onCloudError(code, msg);
                }
            }

            @Override
            public void onResponse(String result) {
                BaseRes res = BaseRes.fromJson(result);
                if (listener != null) {
                    listener.onCloudResponse(res);
                }
            }
        });
    }

    // 根据输入判断登录类型：手机号或邮箱
    public static String validateString(String input) {
        // Pattern.matches needs the whole string to match, so only exactly 11 digits give MB; 10
        // or 12 digits fail. The digit test runs first. The email pattern needs one @, a
        // dot-separated domain and a last part of at least two letters.
        String pattern = "\\d{11}"; // 匹配11位数字的正则表达式
        String patternEm = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$";

        if (Pattern.matches(pattern, input)) {
            return LoginTypeMobile;
        } else if (Pattern.matches(patternEm, input)) {
            return LoginTypeEmail;
        } else {
            return "";
        }
    }

    public void getHomeBannerList(final OnCloudListener<HomeBannerRes> listener) {
        LogUtil.d("请求地址：" + CloudURL.HOME_BANNER_LIST);
        // Uses getJson with no parameters; the parsed reply goes to the listener whatever its
        // code.
        getEasyHttp().getJson(CloudURL.HOME_BANNER_LIST, null, null, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                LogUtil.d("请求失败，code=" + code + ", msg=" + msg);
                if (listener != null) {
                    listener.onCloudError(code, msg);
                }
            }

            @Override
            public void onResponse(String result) {
                LogUtil.d("请求成功，返回数据：" + result);
                HomeBannerRes res = HomeBannerRes.fromJson(result);

                if (listener != null) {
                    listener.onCloudResponse(res);
                }
            }
        });
    }

    public void getHomeNewsList(final OnCloudListener<HomeNewsRes> listener) {
        LogUtil.d("请求地址：" + CloudURL.HOME_NEWS_LIST);
        // Uses get rather than getJson, unlike the banner and more-news calls; the reply is handed
        // on regardless of code.
        getEasyHttp().get(CloudURL.HOME_NEWS_LIST, null, null, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                LogUtil.d("请求失败，code=" + code + ", msg=" + msg);
                if (listener != null) {
                    listener.onCloudError(code, msg);
                }
            }

            @Override
            public void onResponse(String result) {
                LogUtil.d("请求成功，返回数据：" + result);
                HomeNewsRes res = HomeNewsRes.fromJson(result);
                if (listener != null) {
                    listener.onCloudResponse(res);
                }
            }
        });
    }


    public void getHomeMoreNewsList(Map<String, Object> params, final OnCloudListener<HomeNewsListRes> listener) {
        LogUtil.d("请求地址：" + CloudURL.HOME_MORE_NEWS_LIST);
        getEasyHttp().getJson(CloudURL.HOME_MORE_NEWS_LIST, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                LogUtil.d("请求失败，code=" + code + ", msg=" + msg);
                if (listener != null) {
                    // Failure is delivered through onCloudResponse as a HomeNewsListRes carrying
                    // the failure code and message, not through onCloudError.
                    listener.onCloudResponse(HomeNewsListRes.create(code, msg));
                }
            }

            @Override
            public void onResponse(String result) {
                LogUtil.d("请求成功，返回数据：" + result);
                HomeNewsListRes res = HomeNewsListRes.fromJson(result);
                if (listener != null) {
                    listener.onCloudResponse(res);
                }
            }
        });
    }

    public void getSystemNotication(final OnCloudListener<BaseRes> listener) {
        // Posts with no parameters; a transport failure also arrives through onCloudResponse, as a
        // BaseRes built from its code and message.
        getEasyHttp().postJson(CloudURL.APP_SYSTEM_NOTIFICATION, null, null, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    listener.onCloudResponse(BaseRes.create(code, msg));
                }
            }

            @Override
            public void onResponse(String result) {
                BaseRes res = BaseRes.fromJson(result);
                if (listener != null) {
                    listener.onCloudResponse(res);
                }
            }
        });
    }

    public void getSystemNoticationList(final OnCloudListener<AppSystemNotificationListRes> listener) {
        getEasyHttp().getJson(CloudURL.APP_SYSTEM_NOTIFICATION_LIST, null, null, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    // The bean built here only carries the code and message through; a transport
                    // failure ends in onCloudError.
                    AppSystemNotificationListRes res = new AppSystemNotificationListRes();
                    res.code = code;
                    res.msg = msg;
                    listener.onCloudError(res.code, res.msg);
                }
            }

            @Override
            public void onResponse(String result) {
                // A parse exception becomes a reply with code -1 and message Parse error,
                // delivered through onCloudResponse.
                try {
                    AppSystemNotificationListRes res = AppSystemNotificationListRes.fromJson(result);
                    if (listener != null) {
                        listener.onCloudResponse(res);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        AppSystemNotificationListRes res = new AppSystemNotificationListRes();
                        res.code = -1;
                        res.msg = "Parse error";
                        listener.onCloudResponse(res);
                    }
                }
            }
        });
    }

    /**
     * 校验固件版本是否可用
     * @param pid 产品pid
     * @param vid 产品vid
     * @param version 当前版本号
     * @param listener 回调
     */
    public void checkFirmwareVersion(String pid, String vid, String version, final OnCloudListener<FirmwareCheckRes> listener) {
        // pid and vid are sent as given, without the hex conversion that getProductInfo applies.
        Map<String, Object> map = new HashMap<>();
        map.put("pid", pid);
        map.put("vid", vid);
        map.put("version", version);

        getEasyHttp().postJson(CloudURL.CHECK_FIRMWARE_VERSION, null, map, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                LogUtil.d("检查固件版本失败：code=" + code + ", msg=" + msg);
                if (listener != null) {
                    listener.onCloudError(code, msg);
                }
            }

            @Override
            public void onResponse(String result) {
                LogUtil.d("检查固件版本成功：" + result);
                // The reply is passed on regardless of code; the caller reads the check result
                // from it.
                FirmwareCheckRes res = FirmwareCheckRes.fromJson(result);
                if (listener != null) {
                    listener.onCloudResponse(res);
                }
            }
        });
    }
}
