/*
 * Wraps the app's cloud calls for EQ presets, shared EQs, likes, collections, reports and comments
 * behind one process-wide instance. Each public method builds a parameter map and picks an
 * endpoint constant from CloudURL, often the ADC or plain variant chosen by a flag. It posts the
 * map through a fresh EasyHttp carrying the current access token. The asynchronous reply reaches
 * an anonymous OnHttpListener, which parses the JSON into a response bean and forwards it, or the
 * error code and message, to the caller's OnCloudListener. Product-scoped lists read the stored
 * product info from CloudAPI and send its ids as four-digit hex strings built by
 * convertDecimalToHex.
 */
package com.cynevan.musicbox.data.api;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.cynevan.musicbox.App;
import com.cynevan.musicbox.base.model.ReportTypeRes;
import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.data.api.bean.UploadPictureRes;
import com.cynevan.musicbox.data.api.bean.UserEQListRes;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.ui.device.model.AddCommentRes;
import com.cynevan.musicbox.ui.device.model.CommentListRes;
import com.cynevan.musicbox.ui.device.model.CustomEQDataRes;
import com.cynevan.musicbox.ui.device.model.EQListDataRes;
import com.cynevan.musicbox.ui.device.model.ShareEQDataRes;
import com.cynevan.musicbox.ui.mine.LoginActivity;
import com.cynevan.musicbox.ui.mine.LoginNavigation;
import com.cynevan.musicbox.ui.mine.model.MineLikeListRes;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The class holds no fields of its own. Its only shared inputs are the access token from
 * AppManager, the login state from UserManager and the stored product info from CloudAPI, and each
 * is read at the moment a request is built.
 */
public class CloudEQAPI {
    /**
     * Private so that the only instance is the one created in SingletonHolder.
     */
    private CloudEQAPI() {}

    /**
     * Returns the instance created lazily when SingletonHolder is first loaded, so repeated calls
     * from any caller get the same object.
     */
    public static CloudEQAPI getInstance() {
        return CloudEQAPI.SingletonHolder.INSTANCE;
    }

    /**
     * Builds a new client for every request instead of caching one, so a token changed in
     * AppManager is picked up by the very next call.
     */
    private EasyHttp getEasyHttp() {
        String accessToken = AppManager.getInstance().accessToken();
        return EasyHttp.create(true).setAccessToken(accessToken);
    }

    /**
     * Gate used only by the custom EQ upload and edit methods. When no user is logged in, it opens
     * the expired-session login flow with the application context and returns false. The caller
     * then returns at once, so its listener receives neither a response nor an error.
     */
    private boolean ensureLoggedIn() {
        if (UserManager.getInstance().isUserLoggedIn()) {
            return true;
        }
        LoginNavigation.startForExpiredSession(App.getContext());
        return false;
    }

    // 保存用户正常 EQ
    public void updataNormalEQList(Map<String, Object> params, OnCloudListener<UserEQListRes> listener) {
        // String.format with no arguments returns the constant unchanged as long as it holds no
        // format specifier, and most endpoints below are resolved the same way.
        String url = String.format(CloudURL.NORMAL_EQ_EDIT);
        EasyHttp easyHttp = getEasyHttp();
        // The caller's map goes to postJson unchanged here: no product ids and no login check are
        // added for normal EQ edits.
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                // Errors pass straight through. Every callback in this class checks the listener
                // for null, so a caller may pass null when it does not need the outcome.
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                // Parsing is delegated to the bean's own fromJson instead of a new Gson, so any
                // special handling of this reply lives in UserEQListRes.
                UserEQListRes eqs = UserEQListRes.fromJson(result);
                if (listener != null) listener.onCloudResponse(eqs);
            }
        });
    }

    /**
     * Same flow as updataNormalEQList, differing only in the ADC edit endpoint. Both reply as
     * UserEQListRes.
     */
    public void updataAdcNormalEQList(Map<String, Object> params, OnCloudListener<UserEQListRes> listener) {
        String url = String.format(CloudURL.ADC_NORMAL_EQ_EDIT);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                UserEQListRes eqs = UserEQListRes.fromJson(result);
                if (listener != null) listener.onCloudResponse(eqs);
            }
        });
    }

    // 获取正常 EQ 列表
    public void getNormalEQList(OnCloudListener<EQListDataRes> listener) {
        Map<String, Object> params = new HashMap<>();
        // productInfo is dereferenced on the next line without a check. Product info must
        // therefore already be stored in CloudAPI before any product-scoped list is requested, or
        // a NullPointerException is thrown before anything is posted.
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        // pid and vid go out as hex text. For example, product id 4660 becomes 0x1234 and vendor
        // id 10 becomes 0x000A.
        params.put("pid", convertDecimalToHex(String.valueOf(productInfo.getProductId())));
        params.put("vid", convertDecimalToHex(String.valueOf(productInfo.getVendorId())));
        String url = String.format(CloudURL.NORMAL_EQ_LIST);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                // The raw body is logged before parsing, so it still appears in the log if Gson
                // then throws on malformed JSON.
                LogUtil.d("获取 EQ 列表成功：" + result);
                // A new Gson is built for each reply. The bean class decides which fields are
                // read, and Gson by default ignores JSON fields the bean does not declare.
                EQListDataRes eqResponse = new Gson().fromJson(result, EQListDataRes.class);
                if (listener != null) listener.onCloudResponse(eqResponse);
            }
        });
    }

    /**
     * ADC counterpart of getNormalEQList: the same pid and vid body, the ADC list endpoint and its
     * own log text.
     */
    public void getAdcNormalEQList(OnCloudListener<EQListDataRes> listener) {
        Map<String, Object> params = new HashMap<>();
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        params.put("pid", convertDecimalToHex(String.valueOf(productInfo.getProductId())));
        params.put("vid", convertDecimalToHex(String.valueOf(productInfo.getVendorId())));
        String url = String.format(CloudURL.ADC_NORMAL_EQ_LIST);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                LogUtil.d("获取 ADC EQ 列表成功：" + result);
                EQListDataRes eqResponse = new Gson().fromJson(result, EQListDataRes.class);
                if (listener != null) listener.onCloudResponse(eqResponse);
            }
        });
    }

    // 上传自定义 EQ
    public void uploadCustomEQ(Map<String, Object> params, OnCloudListener<CustomEQDataRes> listener) {
        // Returns silently when logged out, as described at ensureLoggedIn.
        if (!ensureLoggedIn()) return;
        String url = String.format(CloudURL.CUSTOM_EQ_ADD);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                CustomEQDataRes eqs = new Gson().fromJson(result, CustomEQDataRes.class);
                if (listener != null) listener.onCloudResponse(eqs);
            }
        });
    }

    /**
     * Flag-driven variant that chooses between the ADC and plain add endpoints. The overload above
     * without the flag always posts to the plain endpoint, and both share the login gate.
     */
    public void uploadCustomEQ(boolean isAdc, Map<String, Object> params, OnCloudListener<CustomEQDataRes> listener) {
        if (!ensureLoggedIn()) return;
        String url = String.format(isAdc ? CloudURL.ADC_CUSTOM_EQ_ADD : CloudURL.CUSTOM_EQ_ADD);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                CustomEQDataRes eqs = new Gson().fromJson(result, CustomEQDataRes.class);
                if (listener != null) listener.onCloudResponse(eqs);
            }
        });
    }

    /**
     * Shorthand that calls the flag-driven upload with isAdc true, so it also passes through the
     * login gate.
     */
    public void uploadAdcCustomEQ(Map<String, Object> params, OnCloudListener<CustomEQDataRes> listener) {
        uploadCustomEQ(true, params, listener);
    }

    // 分享自定义 EQ
    public void uploadShareEQ(boolean isAdc, Map<String, Object> params, OnCloudListener<CustomEQDataRes> listener) {
        // Sharing has no login gate, unlike upload and edit, so the request is posted regardless
        // of login state. It carries whatever token AppManager holds at that moment.
        String url = String.format(isAdc ? CloudURL.ADC_ONLINE_EQ_SHARE : CloudURL.ONLINE_EQ_SHARE);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                CustomEQDataRes eqs = new Gson().fromJson(result, CustomEQDataRes.class);
                if (listener != null) listener.onCloudResponse(eqs);
            }
        });
    }

    /**
     * Defaults to the plain share endpoint through the flag-driven overload.
     */
    public void uploadShareEQ(Map<String, Object> params, OnCloudListener<CustomEQDataRes> listener) {
        uploadShareEQ(false, params, listener);
    }

    public void uploadAdcShareEQ(Map<String, Object> params, OnCloudListener<CustomEQDataRes> listener) {
        uploadShareEQ(true, params, listener);
    }

    // 更新自定义 EQ
    public void updataCustomEQ(Map<String, Object> params, OnCloudListener<CustomEQDataRes> listener) {
        // Same login gate as uploadCustomEQ: a logged-out call opens the login flow and never
        // reaches the listener.
        if (!ensureLoggedIn()) return;
        String url = String.format(CloudURL.CUSTOM_EQ_EDIT);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                CustomEQDataRes eqs = new Gson().fromJson(result, CustomEQDataRes.class);
                if (listener != null) listener.onCloudResponse(eqs);
            }
        });
    }

    /**
     * Chooses the ADC or plain edit endpoint by flag. The overload above only ever uses the plain
     * one.
     */
    public void updataCustomEQ(boolean isAdc, Map<String, Object> params, OnCloudListener<CustomEQDataRes> listener) {
        if (!ensureLoggedIn()) return;
        String url = String.format(isAdc ? CloudURL.ADC_CUSTOM_EQ_EDIT : CloudURL.CUSTOM_EQ_EDIT);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                CustomEQDataRes eqs = new Gson().fromJson(result, CustomEQDataRes.class);
                if (listener != null) listener.onCloudResponse(eqs);
            }
        });
    }

    public void updataAdcCustomEQ(Map<String, Object> params, OnCloudListener<CustomEQDataRes> listener) {
        updataCustomEQ(true, params, listener);
    }

    // 获取自定义 EQ 列表
    public void getCustomEQList(OnCloudListener<EQListDataRes> listener) {
        Map<String, Object> params = new HashMap<>();
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        // type 2 is sent along with pid and vid. The ADC custom list request below builds its body
        // without this field.
        params.put("type", 2);
        params.put("pid", convertDecimalToHex(String.valueOf(productInfo.getProductId())));
        params.put("vid", convertDecimalToHex(String.valueOf(productInfo.getVendorId())));
        String url = String.format(CloudURL.CUSTOM_EQ_LIST);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                // Failures here are logged with code and message before being forwarded, which the
                // normal EQ list requests do not do.
                LogUtil.d("获取 EQ 列表失败：code=" + code + ", msg=" + msg);
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                LogUtil.d("获取 EQ 列表成功：" + result);
                EQListDataRes eqResponse = new Gson().fromJson(result, EQListDataRes.class);
                if (listener != null) listener.onCloudResponse(eqResponse);
            }
        });
    }

    /**
     * The body carries only pid and vid as hex. Its reply is parsed into the same EQListDataRes as
     * the plain custom list.
     */
    public void getAdcCustomEQList(OnCloudListener<EQListDataRes> listener) {
        Map<String, Object> params = new HashMap<>();
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        params.put("pid", convertDecimalToHex(String.valueOf(productInfo.getProductId())));
        params.put("vid", convertDecimalToHex(String.valueOf(productInfo.getVendorId())));
        String url = String.format(CloudURL.ADC_CUSTOM_EQ_LIST);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                LogUtil.d("获取 ADC EQ 列表失败：code=" + code + ", msg=" + msg);
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                LogUtil.d("获取 ADC EQ 列表成功：" + result);
                EQListDataRes eqResponse = new Gson().fromJson(result, EQListDataRes.class);
                if (listener != null) listener.onCloudResponse(eqResponse);
            }
        });
    }

    // 删除自定义 EQ
    public void delectedCustomEQ(boolean isAdc, Map<String, Object> params, OnCloudListener<BaseRes> listener) {
        // Deletion has no login gate and parses its reply as the generic BaseRes. The endpoint is
        // chosen by isAdc, and params are forwarded unchanged.
        String url = String.format(isAdc ? CloudURL.ADC_CUSTOM_EQ_DELETE : CloudURL.CUSTOM_EQ_DELECTED);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                LogUtil.d("删除自定义 EQ 成功：" + result);
                BaseRes baseResponse = new Gson().fromJson(result, BaseRes.class);
                if (listener != null) listener.onCloudResponse(baseResponse);
            }
        });
    }

    /**
     * Defaults to the plain delete endpoint.
     */
    public void delectedCustomEQ(Map<String, Object> params, OnCloudListener<BaseRes> listener) {
        delectedCustomEQ(false, params, listener);
    }

    public void delectedShareEQ(boolean isAdc, Map<String, Object> params, OnCloudListener<BaseRes> listener) {
        // Deletes one of the user's shared EQs by posting the caller's params to the ADC or plain
        // endpoint chosen by the flag.
        String url = String.format(isAdc ? CloudURL.ADC_MINE_ONLINE_EQ_DELETE : CloudURL.MINE_ONLINE_EQ_DELECTED);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                LogUtil.d("删除分享 EQ 成功：" + result);
                BaseRes baseResponse = new Gson().fromJson(result, BaseRes.class);
                if (listener != null) listener.onCloudResponse(baseResponse);
            }
        });
    }

    /**
     * Defaults to the plain shared-EQ delete endpoint.
     */
    public void delectedShareEQ(Map<String, Object> params, OnCloudListener<BaseRes> listener) {
        delectedShareEQ(false, params, listener);
    }

    // 上传 EQ 图片
    public void uploadEQImage(File file, OnCloudListener<UploadPictureRes> listener) {
        // The extra params map stays empty. The file goes out through EasyHttp.upload together
        // with the literal name file and no other fields.
        HashMap<String, Object> params = new HashMap<>();
        String url = String.format(CloudURL.EQ_IMAGE_UPLOAD);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.upload(url, null, params, file, "file", new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                // Parsed by UploadPictureRes.fromJson, as the normal EQ edits do with their own
                // bean.
                UploadPictureRes eqs = UploadPictureRes.fromJson(result);
                if (listener != null) listener.onCloudResponse(eqs);
            }
        });
    }

    // 获取在线 EQ 列表
    public void getOnlineEQList(int page, int pageSize, String name, OnCloudListener<ShareEQDataRes> listener) {
        // Search-and-page request. name is sent under title, and page and pageSize under pageNum
        // and pageSize. A null name is kept, since HashMap stores null values.
        Map<String, Object> params = new HashMap<>();
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        params.put("pid", convertDecimalToHex(String.valueOf(productInfo.getProductId())));
        params.put("vid", convertDecimalToHex(String.valueOf(productInfo.getVendorId())));
        params.put("title", name);
        params.put("pageNum", page);
        params.put("pageSize", pageSize);
        String url = String.format(CloudURL.ONLINE_EQ_LIST);
        // Logs the whole parameter map, including the hex ids, before the request is sent.
        LogUtil.d("pid vid" + params.toString());
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                ShareEQDataRes eqResponse = new Gson().fromJson(result, ShareEQDataRes.class);
                if (listener != null) listener.onCloudResponse(eqResponse);
            }
        });
    }

    /**
     * ADC counterpart of getOnlineEQList with the same five fields: pid, vid, title, pageNum and
     * pageSize.
     */
    public void getAdcOnlineEQList(int page, int pageSize, String name, OnCloudListener<ShareEQDataRes> listener) {
        Map<String, Object> params = new HashMap<>();
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        params.put("pid", convertDecimalToHex(String.valueOf(productInfo.getProductId())));
        params.put("vid", convertDecimalToHex(String.valueOf(productInfo.getVendorId())));
        params.put("title", name);
        params.put("pageNum", page);
        params.put("pageSize", pageSize);
        String url = String.format(CloudURL.ADC_ONLINE_EQ_LIST);
        LogUtil.d("pid vid" + params.toString());
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                ShareEQDataRes eqResponse = new Gson().fromJson(result, ShareEQDataRes.class);
                if (listener != null) listener.onCloudResponse(eqResponse);
            }
        });
    }

    /**
     * Sends the product ids and paging fields like the online list, but no title.
     */
    public void getShareEQList(int pageNo, int pageSize, OnCloudListener<ShareEQDataRes> listener) {
        Map<String, Object> params = new HashMap<>();
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        params.put("pid", convertDecimalToHex(String.valueOf(productInfo.getProductId())));
        params.put("vid", convertDecimalToHex(String.valueOf(productInfo.getVendorId())));
        params.put("pageNum", pageNo);
        params.put("pageSize", pageSize);
        String url = String.format(CloudURL.MINE_ONLINE_EQ_SHARE);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                // The reply is parsed even when listener is null. The raw body is logged only when
                // a listener exists.
                ShareEQDataRes eqResponse = new Gson().fromJson(result, ShareEQDataRes.class);
                if (listener != null) {
                    LogUtil.d("getShareEQList ------ " + result);
                    listener.onCloudResponse(eqResponse);
                }
            }
        });
    }

    /**
     * ADC counterpart of getShareEQList with the same product ids and paging fields.
     */
    public void getAdcShareEQList(int pageNo, int pageSize, OnCloudListener<ShareEQDataRes> listener) {
        Map<String, Object> params = new HashMap<>();
        ProductInfo productInfo = CloudAPI.getInstance().getStoredProductInfo();
        params.put("pid", convertDecimalToHex(String.valueOf(productInfo.getProductId())));
        params.put("vid", convertDecimalToHex(String.valueOf(productInfo.getVendorId())));
        params.put("pageNum", pageNo);
        params.put("pageSize", pageSize);
        String url = String.format(CloudURL.ADC_MINE_ONLINE_EQ_SHARE);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                ShareEQDataRes eqResponse = new Gson().fromJson(result, ShareEQDataRes.class);
                if (listener != null) {
                    LogUtil.d("getAdcShareEQList ------ " + result);
                    listener.onCloudResponse(eqResponse);
                }
            }
        });
    }

    // 添加 EQ 观看量
    public void addEQWatchingWithTag(boolean isAdc, int tag, OnCloudListener<BaseRes> listener) {
        // The tag is sent under the key id. The flag only changes which watching endpoint is used.
        Map<String, Object> params = new HashMap<>();
        params.put("id", tag);
        String url = String.format(isAdc ? CloudURL.ADC_SHARE_EQ_WATCHING : CloudURL.SHARE_EQ_WATCHING);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                // On success the body is only logged, and only when a listener is present.
                // onCloudResponse is not called in this method, so only onCloudError reaches the
                // caller.
                if (listener != null) {
                    LogUtil.d(result);
                }
            }
        });
    }

    /**
     * Defaults to the plain watching endpoint.
     */
    public void addEQWatchingWithTag(int tag, OnCloudListener<BaseRes> listener) {
        addEQWatchingWithTag(false, tag, listener);
    }

    // 点赞/取消点赞
    public void addAndCancelShareEQLike(int eqId, int isLike, OnCloudListener<BaseRes> listener) {
        // Plain-endpoint shorthand for the flag-driven overload below.
        addAndCancelShareEQLike(false, eqId, isLike, listener);
    }

    public void addAndCancelShareEQLike(boolean isAdc, int eqId, int isLike, OnCloudListener<BaseRes> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("eqId", eqId);
        // isLike equal to 1 selects the un-like endpoint, and any other value selects the like
        // endpoint. For example, isAdc false with isLike 1 posts to SHARE_EQ_UN_LIKE, while isLike
        // 0 or 2 posts to SHARE_EQ_LIKE. Only eqId is sent in either case.
        String url = isAdc ?
                String.format(isLike == 1 ? CloudURL.ADC_SHARE_EQ_UN_LIKE : CloudURL.ADC_SHARE_EQ_LIKE) :
                String.format(isLike == 1 ? CloudURL.SHARE_EQ_UN_LIKE : CloudURL.SHARE_EQ_LIKE);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                BaseRes res = new Gson().fromJson(result, BaseRes.class);
                if (listener != null) listener.onCloudResponse(res);
            }
        });
    }

    // 收藏/取消收藏
    public void addAndCancelShareEQCollect(int eqId, int isCollect, OnCloudListener<BaseRes> listener) {
        // Plain-endpoint shorthand for the flag-driven collect overload below.
        addAndCancelShareEQCollect(false, eqId, isCollect, listener);
    }

    public void addAndCancelShareEQCollect(boolean isAdc, int eqId, int isCollect, OnCloudListener<BaseRes> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("eqId", eqId);
        // Same selection rule as the like toggle. isCollect equal to 1 picks the un-collect
        // endpoint and any other value picks the collect endpoint, with the ADC pair used when
        // isAdc is true.
        String url = isAdc ?
                String.format(isCollect == 1 ? CloudURL.ADC_SHARE_EQ_UN_COLLECT : CloudURL.ADC_SHARE_EQ_COLLECT) :
                String.format(isCollect == 1 ? CloudURL.SHARE_EQ_UN_COLLECT : CloudURL.SHARE_EQ_COLLECT);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                BaseRes res = new Gson().fromJson(result, BaseRes.class);
                if (listener != null) listener.onCloudResponse(res);
            }
        });
    }

    // 获取我的分享 EQ 列表
    public void getMineShareEQList(boolean isAdc, int keyWord, int sortType, OnCloudListener<ShareEQDataRes> listener) {
        HashMap<String, Object> params = new HashMap<>();
        // Sends an empty body to the ADC or plain mine-share endpoint. The paged overloads below
        // post to the same two endpoints, adding pageNum and pageSize.
        String url = String.format(isAdc ? CloudURL.ADC_MINE_SHARE_EQ_LIST : CloudURL.MINE_SHARE_EQ_LIST);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                ShareEQDataRes eqResponse = new Gson().fromJson(result, ShareEQDataRes.class);
                if (listener != null) listener.onCloudResponse(eqResponse);
            }
        });
    }

    /**
     * Defaults to the plain mine-share endpoint.
     */
    public void getMineShareEQList(int keyWord, int sortType, OnCloudListener<ShareEQDataRes> listener) {
        getMineShareEQList(false, keyWord, sortType, listener);
    }

    // 获取我的分享 EQ 列表（带分页）
    public void getMineShareEQListPage(boolean isAdc, int page, int pageSize, OnCloudListener<ShareEQDataRes> listener) {
        Map<String, Object> params = new HashMap<>();
        // Paging values are sent as given, with no check for zero or negatives. The comment list,
        // by contrast, drops non-positive values.
        params.put("pageNum", page);
        params.put("pageSize", pageSize);
        String url = String.format(isAdc ? CloudURL.ADC_MINE_SHARE_EQ_LIST : CloudURL.MINE_SHARE_EQ_LIST);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                ShareEQDataRes eqResponse = new Gson().fromJson(result, ShareEQDataRes.class);
                if (listener != null) listener.onCloudResponse(eqResponse);
            }
        });
    }

    /**
     * Defaults to the plain mine-share endpoint with paging.
     */
    public void getMineShareEQListPage(int page, int pageSize, OnCloudListener<ShareEQDataRes> listener) {
        getMineShareEQListPage(false, page, pageSize, listener);
    }

    // 获取我的收藏 EQ 列表
    public void getMineCollectEQList(int keyWord, int sortType, OnCloudListener<ShareEQDataRes> listener) {
        HashMap<String, Object> params = new HashMap<>();
        // Posts an empty body to the plain collected-EQ endpoint. getMineCollectEQListPage with
        // isAdc false reaches the same endpoint but adds paging fields.
        String url = String.format(CloudURL.MINE_COLLECTE_EQ_LIST);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                ShareEQDataRes eqResponse = new Gson().fromJson(result, ShareEQDataRes.class);
                if (listener != null) listener.onCloudResponse(eqResponse);
            }
        });
    }

    /**
     * ADC counterpart with the same empty body, posting to the ADC collected-EQ endpoint.
     */
    public void getAdcMineCollectEQList(int keyWord, int sortType, OnCloudListener<ShareEQDataRes> listener) {
        HashMap<String, Object> params = new HashMap<>();
        String url = String.format(CloudURL.ADC_MINE_COLLECTE_EQ_LIST);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                ShareEQDataRes eqResponse = new Gson().fromJson(result, ShareEQDataRes.class);
                if (listener != null) listener.onCloudResponse(eqResponse);
            }
        });
    }

    // 获取我的收藏 EQ 列表（带分页）
    public void getMineCollectEQListPage(boolean isAdc, int page, int pageSize, OnCloudListener<ShareEQDataRes> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("pageNum", page);
        params.put("pageSize", pageSize);
        // Uses the same paging fields as the share page request, with isAdc picking the
        // collected-list endpoint.
        String url = String.format(isAdc ? CloudURL.ADC_MINE_COLLECTE_EQ_LIST : CloudURL.MINE_COLLECTE_EQ_LIST);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                ShareEQDataRes eqResponse = new Gson().fromJson(result, ShareEQDataRes.class);
                if (listener != null) listener.onCloudResponse(eqResponse);
            }
        });
    }

    /**
     * Defaults to the plain collected-list endpoint with paging.
     */
    public void getMineCollectEQListPage(int page, int pageSize, OnCloudListener<ShareEQDataRes> listener) {
        getMineCollectEQListPage(false, page, pageSize, listener);
    }

    // 获取举报类型
    public void getReportType(OnCloudListener<ReportTypeRes> listener) {
        HashMap<String, Object> params = new HashMap<>();
        // This version has no flag and posts an empty body to the plain report-type endpoint, the
        // same request getReportType(false, ...) further down makes.
        String url = String.format(CloudURL.SHARE_EQ_REPORT_TYPE);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                ReportTypeRes res = new Gson().fromJson(result, ReportTypeRes.class);
                if (listener != null) listener.onCloudResponse(res);
            }
        });
    }

    // 提交举报
    public void submitReportEQ(int eqId, String type, String content, OnCloudListener<BaseRes> listener) {
        Map<String, Object> params = new HashMap<>();
        // Sends eqId, type and content to the plain report endpoint.
        params.put("eqId", eqId);
        params.put("type", type);
        params.put("content", content);
        String url = String.format(CloudURL.SHARE_EQ_REPORT);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                // The reply body is not parsed: success is signalled with a null response, so
                // listeners of this overload must accept null. The flag-driven overload further
                // down parses a BaseRes instead.
                if (listener != null) listener.onCloudResponse(null);
            }
        });
    }

    // 获取点赞列表
    public void getLikeList(int pageNo, OnCloudListener<MineLikeListRes> listener) {
        // pageNo counts from 0, as MineLikeActivity pages.
        HashMap<String, Object> params = new HashMap<>();
        // This request names its page field pageNo, not the pageNum used by the other list calls,
        // and sends no page size.
        params.put("pageNo", pageNo);
        String url = String.format(CloudURL.MINE_LIKE_EQ_LIST);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                MineLikeListRes eqResponse = new Gson().fromJson(result, MineLikeListRes.class);
                if (listener != null) listener.onCloudResponse(eqResponse);
            }
        });
    }

    // 工具方法：十进制转十六进制
    public String convertDecimalToHex(String decimalString) {
        // Parses the text as a decimal int and formats it as uppercase hex after 0x, zero-padded
        // to at least four digits. 255 gives 0x00FF and 70000 gives 0x11170, while -1 gives
        // 0xFFFFFFFF because %X prints the int's two's complement bits.
        try {
            int decimalInt = Integer.parseInt(decimalString);
            return String.format("0x%04X", decimalInt);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return "Invalid Input";
        }
    }

    // region 评论接口

    /**
     * 获取评论列表
     * @param isAdc ADC 模式
     * @param eqId EQ ID
     * @param batchId 为 null 时不传
     * @param parentId 大于 0 时才传
     * @param pageSize 每页数量
     * @param pageNum 页码
     */
    public void getCommentList(boolean isAdc, int eqId, String batchId, int parentId, int pageSize, int pageNum, OnCloudListener<CommentListRes> listener) {
        Map<String, Object> params = new HashMap<>();
        // Only eqId is always sent. The other fields are added only when set, so a caller passes
        // null or a value of 0 or less to leave one out.
        params.put("eqId", eqId);
        if (batchId != null) params.put("batchId", batchId);
        if (parentId > 0) params.put("parentId", parentId);
        if (pageSize > 0) params.put("pageSize", pageSize);
        // For example, eqId 7, batchId null, parentId 0, pageSize 20 and pageNum 1 yield a body
        // with only eqId 7, pageSize 20 and pageNum 1.
        if (pageNum > 0) params.put("pageNum", pageNum);

        String url = String.format(isAdc ? CloudURL.ADC_COMMENT_LIST : CloudURL.COMMENT_LIST);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                // Parsed through CommentListRes.fromJson instead of a new Gson.
                CommentListRes res = CommentListRes.fromJson(result);
                if (listener != null) listener.onCloudResponse(res);
            }
        });
    }

    /**
     * Calls getCommentList with isAdc true, so the same rules for omitting fields apply.
     */
    public void getAdcCommentList(int eqId, String batchId, int parentId, int pageSize, int pageNum, OnCloudListener<CommentListRes> listener) {
        getCommentList(true, eqId, batchId, parentId, pageSize, pageNum, listener);
    }


    public void addComment(boolean isAdc, int eqId, String batchId, int parentId, String content, OnCloudListener<AddCommentRes> listener) {
        // Logs through android.util.Log under the tag CloudEQAPI instead of LogUtil. It logs the
        // arguments, the chosen url, any failure and the raw reply.
        Log.d("CloudEQAPI", "addComment: isAdc=" + isAdc + ", eqId=" + eqId + ", batchId=" + batchId + ", parentId=" + parentId);
        Map<String, Object> params = new HashMap<>();
        params.put("eqId", eqId);
        // Unlike getCommentList, batchId and parentId are always put, so a null batchId or a
        // parentId of 0 is still present in the map.
        params.put("batchId", batchId);
        params.put("parentId", parentId);
        params.put("content", content);

        String url = String.format(isAdc ? CloudURL.ADC_COMMENT_ADD : CloudURL.COMMENT_ADD);
        Log.d("CloudEQAPI", "addComment: url=" + url);

        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                Log.e("CloudEQAPI", "addComment failed: code=" + code + ", msg=" + msg);
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                Log.d("CloudEQAPI", "addComment response: " + result);
                // Parsed through AddCommentRes.fromJson.
                AddCommentRes res = AddCommentRes.fromJson(result);
                if (listener != null) listener.onCloudResponse(res);
            }
        });
    }

    /**
     * Calls addComment with isAdc true.
     */
    public void addAdcComment(int eqId, String batchId, int parentId, String content, OnCloudListener<AddCommentRes> listener) {
        addComment(true, eqId, batchId, parentId, content, listener);
    }


    public void deleteComment(boolean isAdc, int id, OnCloudListener<BaseRes> listener) {
        Map<String, Object> params = new HashMap<>();
        // The comment to delete is identified by id alone.
        params.put("id", id);

        String url = String.format(isAdc ? CloudURL.ADC_COMMENT_DELETE : CloudURL.COMMENT_DELETE);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                BaseRes res = new Gson().fromJson(result, BaseRes.class);
                if (listener != null) listener.onCloudResponse(res);
            }
        });
    }

    /**
     * Calls deleteComment with isAdc true.
     */
    public void deleteAdcComment(int id, OnCloudListener<BaseRes> listener) {
        deleteComment(true, id, listener);
    }


    public void likeComment(boolean isAdc, int id, String batchId, OnCloudListener<BaseRes> listener) {
        Map<String, Object> params = new HashMap<>();
        // Liking sends the comment under commentId together with batchId. batchId may be null,
        // which HashMap keeps as a null value.
        params.put("commentId", id);
        params.put("batchId", batchId);

        String url = String.format(isAdc ? CloudURL.ADC_COMMENT_LIKE : CloudURL.COMMENT_LIKE);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                BaseRes res = new Gson().fromJson(result, BaseRes.class);
                if (listener != null) listener.onCloudResponse(res);
            }
        });
    }

    /**
     * Calls likeComment with isAdc true.
     */
    public void likeAdcComment(int id, String batchId, OnCloudListener<BaseRes> listener) {
        likeComment(true, id, batchId, listener);
    }


    public void unlikeComment(boolean isAdc, int id, String batchId, OnCloudListener<BaseRes> listener) {
        Map<String, Object> params = new HashMap<>();
        // Unliking puts only commentId in the body.
        params.put("commentId", id);

        String url = String.format(isAdc ? CloudURL.ADC_COMMENT_UNLIKE : CloudURL.COMMENT_UNLIKE);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                BaseRes res = new Gson().fromJson(result, BaseRes.class);
                if (listener != null) listener.onCloudResponse(res);
            }
        });
    }

    /**
     * Calls unlikeComment with isAdc true.
     */
    public void unlikeAdcComment(int id, String batchId, OnCloudListener<BaseRes> listener) {
        unlikeComment(true, id, batchId, listener);
    }


    public void reportComment(boolean isAdc, int commentId, OnCloudListener<BaseRes> listener) {
        Map<String, Object> params = new HashMap<>();
        // Uses the key commentsId, spelled differently from the commentId key in the like and
        // unlike calls.
        params.put("commentsId", commentId);

        // The constant is used directly without String.format. That yields the same string as the
        // other methods whenever the constant holds no format specifier.
        String url = isAdc ? CloudURL.ADC_COMMENT_REPORT : CloudURL.COMMENT_REPORT;
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                BaseRes res = new Gson().fromJson(result, BaseRes.class);
                if (listener != null) listener.onCloudResponse(res);
            }
        });
    }

    /**
     * Calls reportComment with isAdc true.
     */
    public void reportAdcComment(int commentId, OnCloudListener<BaseRes> listener) {
        reportComment(true, commentId, listener);
    }
    /**
     * Flag-driven report-type request. The no-flag getReportType above is its plain case.
     */
    public void getReportType(boolean isAdc, OnCloudListener<ReportTypeRes> listener) {
        HashMap<String, Object> params = new HashMap<>();
        String url = String.format(isAdc ? CloudURL.ADC_SHARE_EQ_REPORT_TYPE : CloudURL.SHARE_EQ_REPORT_TYPE);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                ReportTypeRes res = new Gson().fromJson(result, ReportTypeRes.class);
                if (listener != null) listener.onCloudResponse(res);
            }
        });
    }

    /**
     * Calls getReportType with isAdc true.
     */
    public void getAdcReportType(OnCloudListener<ReportTypeRes> listener) {
        getReportType(true, listener);
    }

    // 提交举报
    public void submitReportEQ(boolean isAdc, int eqId, String type, String content, OnCloudListener<BaseRes> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("eqId", eqId);
        params.put("type", type);
        params.put("content", content);
        // Unlike the submitReportEQ overload without the flag, this one parses the reply into
        // BaseRes and passes it on. Its listener therefore receives the parsed bean rather than a
        // fixed null.
        String url = String.format(isAdc ? CloudURL.ADC_SHARE_EQ_REPORT : CloudURL.SHARE_EQ_REPORT);
        EasyHttp easyHttp = getEasyHttp();
        easyHttp.postJson(url, null, params, new EasyHttp.OnHttpListener() {
            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) listener.onCloudError(code, msg);
            }

            @Override
            public void onResponse(String result) {
                BaseRes res = new Gson().fromJson(result, BaseRes.class);
                if (listener != null) listener.onCloudResponse(res);
            }
        });
    }

    /**
     * Calls submitReportEQ with isAdc true.
     */
    public void submitAdcReportEQ(int eqId, String type, String content, OnCloudListener<BaseRes> listener) {
        submitReportEQ(true, eqId, type, content, listener);
    }

    // endregion

    /**
     * 跳转到登录页
     */
    private void redirectToLogin() {
        Intent intent = new Intent(App.getContext(), LoginActivity.class);
        // NEW_TASK is required to start an activity from the application context rather than from
        // an activity. Combined with CLEAR_TASK, it clears the existing task so the login screen
        // starts on an empty back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        App.getContext().startActivity(intent);
    }

    /**
     * Holder idiom: INSTANCE is created when this nested class is first loaded, which happens on
     * the first getInstance call. The JVM runs that class initialization exactly once.
     */
    private static class SingletonHolder {
        private static final CloudEQAPI INSTANCE = new CloudEQAPI();
    }
}
