/*
 * Wraps the cloud sound-effect endpoints behind one shared instance. Each public method builds a
 * request bean, flattens it with toParams, and posts it as JSON through a fresh EasyHttp client
 * that carries the current access token. Response bodies are parsed by the matching response
 * type's fromJson and handed to the caller's OnCloudListener, while failures go to onCloudError
 * with their code and message. List queries without an explicit request take product and vendor
 * IDs from CloudAPI's stored product info, formatted as hex strings. Only the custom-effect save
 * and update calls check login first, and when the user is signed out they open the login screen
 * instead of posting.
 */
package com.cynevan.musicbox.data.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.cynevan.musicbox.App;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.data.api.bean.effect.BaseEffectRes;
import com.cynevan.musicbox.data.api.bean.effect.CommentCancelLikeReq;
import com.cynevan.musicbox.data.api.bean.effect.CommentLikeReq;
import com.cynevan.musicbox.data.api.bean.effect.CommentListReq;
import com.cynevan.musicbox.data.api.bean.effect.CommentListRes;
import com.cynevan.musicbox.data.api.bean.effect.CreateShareEffectReq;
import com.cynevan.musicbox.data.api.bean.effect.CreateShareEffectReqV2;
import com.cynevan.musicbox.data.api.bean.effect.EffectActionReq;
import com.cynevan.musicbox.data.api.bean.effect.EffectGroupListRes;
import com.cynevan.musicbox.data.api.bean.effect.EffectIdReq;
import com.cynevan.musicbox.data.api.bean.effect.EffectListRes;
import com.cynevan.musicbox.data.api.bean.effect.EffectPidVidReq;
import com.cynevan.musicbox.data.api.bean.effect.ReportCommentReq;
import com.cynevan.musicbox.data.api.bean.effect.ReportShareEffectReq;
import com.cynevan.musicbox.data.api.bean.effect.ReportTypeRes;
import com.cynevan.musicbox.data.api.bean.effect.SaveCustomEffectReq;
import com.cynevan.musicbox.data.api.bean.effect.SaveCustomEffectReqV2;
import com.cynevan.musicbox.data.api.bean.effect.SaveEffectRes;
import com.cynevan.musicbox.data.api.bean.effect.SubmitCommentReq;
import com.cynevan.musicbox.data.api.bean.effect.SubmitCommentRes;
import com.cynevan.musicbox.data.api.bean.effect.UpdateCustomEffectReq;
import com.cynevan.musicbox.data.api.bean.effect.UpdateCustomEffectReqV2;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.ui.mine.LoginNavigation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CloudEffectAPI {
    private CloudEffectAPI() {}

    /**
     * Returns the single shared instance. The holder class is only loaded on the first call, so
     * creation is lazy, and class initialization guarantees it happens once even under concurrent
     * calls.
     */
    public static CloudEffectAPI getInstance() {
        return CloudEffectAPI.SingletonHolder.INSTANCE;
    }

    /**
     * Builds a new client for every request and reads the access token at that moment, so a token
     * stored after login is used by the very next call.
     */
    private EasyHttp getEasyHttp() {
        String token = AppManager.getInstance().accessToken();
        return EasyHttp.create(true).setAccessToken(token);
    }

    /**
     * Returns true when a user is logged in. Otherwise it opens the login screen for an expired
     * session using the application context and returns false, and callers then return without
     * ever invoking their listener.
     */
    private boolean ensureLoggedIn() {
        if (UserManager.getInstance().isUserLoggedIn()) {
            return true;
        }
        LoginNavigation.startForExpiredSession(App.getContext());
        return false;
    }

    /**
     * Serializes the bean with Gson and copies each top-level property into the map, with the
     * LinkedHashMap keeping the serialized field order. Values stay as JsonElement objects, not
     * plain Java types. A null request yields an empty map, and because Gson skips null fields by
     * default, null properties produce no key. A bean that does not serialize to a JSON object
     * throws from getAsJsonObject.
     */
    private Map<String, Object> toParams(Object request) {
        if (request == null) {
            return new HashMap<>();
        }
        Map<String, Object> params = new LinkedHashMap<>();
        JsonObject object = new Gson().toJsonTree(request).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            params.put(entry.getKey(), entry.getValue());
        }
        return params;
    }

    /**
     * Needs product info to be stored in CloudAPI, since it is dereferenced directly. Both IDs go
     * through convertDecimalToHex, so a product ID of 4660 is sent as "0x1234"; product ID comes
     * first and vendor ID second in the constructor.
     */
    private EffectPidVidReq buildPidVidReq() {
        ProductInfo info = CloudAPI.getInstance().getStoredProductInfo();
        return new EffectPidVidReq(
                convertDecimalToHex(String.valueOf(info.getProductId())),
                convertDecimalToHex(String.valueOf(info.getVendorId()))
        );
    }

    /**
     * Uses the current product's IDs. The overload below takes an explicit request instead, and a
     * null request there posts empty params.
     */
    public void getPreEffectList(OnCloudListener<EffectListRes> listener) {
        queryEffectList(CloudURL.PRE_EFFECT_LIST, buildPidVidReq(), listener);
    }

    public void getPreEffectList(EffectPidVidReq request, OnCloudListener<EffectListRes> listener) {
        queryEffectList(CloudURL.PRE_EFFECT_LIST, request, listener);
    }

    /**
     * Same pattern as the preset list, aimed at the custom-effect list endpoint.
     */
    public void getCustomEffectList(OnCloudListener<EffectListRes> listener) {
        queryEffectList(CloudURL.CUSTOM_EFFECT_LIST, buildPidVidReq(), listener);
    }

    public void getCustomEffectList(EffectPidVidReq request, OnCloudListener<EffectListRes> listener) {
        queryEffectList(CloudURL.CUSTOM_EFFECT_LIST, request, listener);
    }

    /**
     * Same pattern again, aimed at the online-effect list endpoint.
     */
    public void getOnlineEffectList(OnCloudListener<EffectListRes> listener) {
        queryEffectList(CloudURL.ONLINE_EFFECT_LIST, buildPidVidReq(), listener);
    }

    public void getOnlineEffectList(EffectPidVidReq request, OnCloudListener<EffectListRes> listener) {
        queryEffectList(CloudURL.ONLINE_EFFECT_LIST, request, listener);
    }

    /**
     * Same pattern, aimed at the list of effects the user has shared.
     */
    public void getUserShareEffectList(OnCloudListener<EffectListRes> listener) {
        queryEffectList(CloudURL.USER_SHARE_EFFECT_LIST, buildPidVidReq(), listener);
    }

    public void getUserShareEffectList(EffectPidVidReq request, OnCloudListener<EffectListRes> listener) {
        queryEffectList(CloudURL.USER_SHARE_EFFECT_LIST, request, listener);
    }

    /**
     * Pages through the user's shared effect groups. pageNum and pageSize are sent exactly as
     * given, with no range check here.
     */
    public void getUserShareEffectGroupList(int pageNum, int pageSize, OnCloudListener<EffectGroupListRes> listener) {
        queryEffectGroupList(CloudURL.USER_SHARE_EFFECT_GROUP_LIST, pageNum, pageSize, listener);
    }

    /**
     * Same paging request as above, aimed at the collected-groups endpoint.
     */
    public void getUserEffectCollectGroupList(int pageNum, int pageSize, OnCloudListener<EffectGroupListRes> listener) {
        queryEffectGroupList(CloudURL.USER_COLLECT_EFFECT_GROUP_LIST, pageNum, pageSize, listener);
    }

    /**
     * Shared body for the two group-list calls. It sends page number and size as integer params,
     * logs the request, parses a successful body with EffectGroupListRes.fromJson and forwards it.
     * A null listener is tolerated: the body is still parsed, then dropped.
     */
    private void queryEffectGroupList(String url, int pageNum, int pageSize, OnCloudListener<EffectGroupListRes> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("pageNum", pageNum);
        params.put("pageSize", pageSize);
        LogUtil.d("请求音效分组列表: url=" + url + ", pageNum=" + pageNum + ", pageSize=" + pageSize);
        // Called with no format arguments, String.format returns the URL unchanged as long as it
        // contains no % sequences.
        getEasyHttp().postJson(String.format(url), null, params,
                new EasyHttp.OnHttpListener() {
                    @Override
                    public void onResponse(String result) {
                        LogUtil.d("获取音效分组列表成功：" + result);
                        EffectGroupListRes response = EffectGroupListRes.fromJson(result);
                        if (listener != null) {
                            listener.onCloudResponse(response);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        if (listener != null) {
                            listener.onCloudError(errorCode, message);
                        }
                    }
                });
    }

    /**
     * Shared body for every effect-list query. The request is logged as JSON before toParams
     * flattens it, so a null request logs "null" and posts an empty parameter map.
     */
    private void queryEffectList(String url, EffectPidVidReq request, OnCloudListener<EffectListRes> listener) {
        LogUtil.d("请求音效列表: url=" + url + ", params=" + new Gson().toJson(request));
        getEasyHttp().postJson(String.format(url), null, toParams(request),
                new EasyHttp.OnHttpListener() {
                    @Override
                    public void onResponse(String result) {
                        LogUtil.d("获取音效列表成功：" + result);
                        EffectListRes response = EffectListRes.fromJson(result);
                        if (listener != null) {
                            listener.onCloudResponse(response);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        if (listener != null) {
                            listener.onCloudError(errorCode, message);
                        }
                    }
                });
    }

    /**
     * Saves a new custom effect, but only for a logged-in user. When signed out, ensureLoggedIn
     * opens login and the listener is never called.
     */
    public void saveCustomEffect(SaveCustomEffectReq request, OnCloudListener<SaveEffectRes> listener) {
        if (!ensureLoggedIn()) {
            return;
        }
        getEasyHttp().postJson(String.format(CloudURL.CUSTOM_EFFECT_SAVE), null, toParams(request),
                new EasyHttp.OnHttpListener() {
                    @Override
                    public void onResponse(String result) {
                        // The parsed result is forwarded without inspecting its content, so any
                        // success check inside the response is left to the listener.
                        SaveEffectRes response = SaveEffectRes.fromJson(result);
                        if (listener != null) {
                            listener.onCloudResponse(response);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        if (listener != null) {
                            listener.onCloudError(errorCode, message);
                        }
                    }
                });
    }

    /**
     * Updates an existing custom effect, behind the same login check as the save call.
     */
    public void updateCustomEffect(UpdateCustomEffectReq request, OnCloudListener<BaseEffectRes> listener) {
        if (!ensureLoggedIn()) {
            return;
        }
        getEasyHttp().postJson(String.format(CloudURL.CUSTOM_EFFECT_UPDATE), null, toParams(request),
                new EasyHttp.OnHttpListener() {
                    @Override
                    public void onResponse(String result) {
                        BaseEffectRes response = BaseEffectRes.fromJson(result);
                        if (listener != null) {
                            listener.onCloudResponse(response);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        if (listener != null) {
                            listener.onCloudError(errorCode, message);
                        }
                    }
                });
    }

    /**
     * Deletes a custom effect by numeric ID through postBaseRes, logging the raw response body on
     * success.
     */
    public void deleteCustomEffect(int id, OnCloudListener<BaseEffectRes> listener) {
        postBaseRes(CloudURL.CUSTOM_EFFECT_DELETE, new EffectIdReq(id), "删除自定义音效成功：", listener);
    }

    /**
     * Unlike saving a custom effect, sharing has no login check here and posts with whatever token
     * AppManager currently returns.
     */
    public void createShareEffect(CreateShareEffectReq request, OnCloudListener<SaveEffectRes> listener) {
        getEasyHttp().postJson(String.format(CloudURL.SHARE_EFFECT_CREATE), null, toParams(request),
                new EasyHttp.OnHttpListener() {
                    @Override
                    public void onResponse(String result) {
                        SaveEffectRes response = SaveEffectRes.fromJson(result);
                        if (listener != null) {
                            listener.onCloudResponse(response);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        if (listener != null) {
                            listener.onCloudError(errorCode, message);
                        }
                    }
                });
    }

    /**
     * Second request format, posted to the same save endpoint and parsed the same way. Which
     * overload runs depends only on the request type the caller passes.
     */
    public void saveCustomEffect(SaveCustomEffectReqV2 request, OnCloudListener<SaveEffectRes> listener) {
        if (!ensureLoggedIn()) {
            return;
        }
        getEasyHttp().postJson(String.format(CloudURL.CUSTOM_EFFECT_SAVE), null, toParams(request),
                new EasyHttp.OnHttpListener() {
                    @Override
                    public void onResponse(String result) {
                        SaveEffectRes response = SaveEffectRes.fromJson(result);
                        if (listener != null) {
                            listener.onCloudResponse(response);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        if (listener != null) {
                            listener.onCloudError(errorCode, message);
                        }
                    }
                });
    }

    /**
     * Second update format, using the same endpoint and login check as the first update overload.
     */
    public void updateCustomEffect(UpdateCustomEffectReqV2 request, OnCloudListener<BaseEffectRes> listener) {
        if (!ensureLoggedIn()) {
            return;
        }
        getEasyHttp().postJson(String.format(CloudURL.CUSTOM_EFFECT_UPDATE), null, toParams(request),
                new EasyHttp.OnHttpListener() {
                    @Override
                    public void onResponse(String result) {
                        BaseEffectRes response = BaseEffectRes.fromJson(result);
                        if (listener != null) {
                            listener.onCloudResponse(response);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        if (listener != null) {
                            listener.onCloudError(errorCode, message);
                        }
                    }
                });
    }

    /**
     * Second share format, using the same endpoint and response type as the first
     * createShareEffect.
     */
    public void createShareEffect(CreateShareEffectReqV2 request, OnCloudListener<SaveEffectRes> listener) {
        getEasyHttp().postJson(String.format(CloudURL.SHARE_EFFECT_CREATE), null, toParams(request),
                new EasyHttp.OnHttpListener() {
                    @Override
                    public void onResponse(String result) {
                        SaveEffectRes response = SaveEffectRes.fromJson(result);
                        if (listener != null) {
                            listener.onCloudResponse(response);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        if (listener != null) {
                            listener.onCloudError(errorCode, message);
                        }
                    }
                });
    }

    /**
     * Removes a shared effect by ID; the success log line includes the raw response.
     */
    public void deleteShareEffect(int id, OnCloudListener<BaseEffectRes> listener) {
        postBaseRes(CloudURL.SHARE_EFFECT_DELETE, new EffectIdReq(id), "删除分享音效成功：", listener);
    }

    /**
     * Like, unlike, collect and uncollect each send only the effect ID in an EffectActionReq. They
     * pass null as the log message, so nothing is logged on success.
     */
    public void effectLike(int effectId, OnCloudListener<BaseEffectRes> listener) {
        postBaseRes(CloudURL.SHARE_EFFECT_LIKE, new EffectActionReq(effectId), null, listener);
    }

    public void effectCancelLike(int effectId, OnCloudListener<BaseEffectRes> listener) {
        postBaseRes(CloudURL.SHARE_EFFECT_UN_LIKE, new EffectActionReq(effectId), null, listener);
    }

    public void effectCollect(int effectId, OnCloudListener<BaseEffectRes> listener) {
        postBaseRes(CloudURL.SHARE_EFFECT_COLLECT, new EffectActionReq(effectId), null, listener);
    }

    public void effectCancelCollect(int effectId, OnCloudListener<BaseEffectRes> listener) {
        postBaseRes(CloudURL.SHARE_EFFECT_UN_COLLECT, new EffectActionReq(effectId), null, listener);
    }

    /**
     * Posts the effect ID to the watching endpoint. It wraps the ID in EffectIdReq rather than the
     * EffectActionReq that the like calls use.
     */
    public void addEffectWatching(int id, OnCloudListener<BaseEffectRes> listener) {
        postBaseRes(CloudURL.SHARE_EFFECT_WATCHING, new EffectIdReq(id), null, listener);
    }

    /**
     * Posts whatever fields CommentListReq serializes to and parses the body as CommentListRes;
     * there is no login check.
     */
    public void getCommentList(CommentListReq request, OnCloudListener<CommentListRes> listener) {
        getEasyHttp().postJson(String.format(CloudURL.EFFECT_COMMENT_LIST), null, toParams(request),
                new EasyHttp.OnHttpListener() {
                    @Override
                    public void onResponse(String result) {
                        CommentListRes response = CommentListRes.fromJson(result);
                        if (listener != null) {
                            listener.onCloudResponse(response);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        if (listener != null) {
                            listener.onCloudError(errorCode, message);
                        }
                    }
                });
    }

    /**
     * Posts a new comment and hands back the parsed SubmitCommentRes, again with no login check.
     */
    public void submitComment(SubmitCommentReq request, OnCloudListener<SubmitCommentRes> listener) {
        getEasyHttp().postJson(String.format(CloudURL.EFFECT_COMMENT_ADD), null, toParams(request),
                new EasyHttp.OnHttpListener() {
                    @Override
                    public void onResponse(String result) {
                        SubmitCommentRes response = SubmitCommentRes.fromJson(result);
                        if (listener != null) {
                            listener.onCloudResponse(response);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        if (listener != null) {
                            listener.onCloudError(errorCode, message);
                        }
                    }
                });
    }

    public void deleteComment(int id, OnCloudListener<BaseEffectRes> listener) {
        postBaseRes(CloudURL.EFFECT_COMMENT_DELETE, new EffectIdReq(id), "删除音效评论成功：", listener);
    }

    /**
     * Liking a comment sends both a batch ID and the comment ID, while cancelling sends only the
     * comment ID.
     */
    public void likeComment(String batchId, int commentId, OnCloudListener<BaseEffectRes> listener) {
        postBaseRes(CloudURL.EFFECT_COMMENT_LIKE, new CommentLikeReq(batchId, commentId), null, listener);
    }

    public void cancelLikeComment(int commentId, OnCloudListener<BaseEffectRes> listener) {
        postBaseRes(CloudURL.EFFECT_COMMENT_UNLIKE, new CommentCancelLikeReq(commentId), null, listener);
    }

    /**
     * Sends the reported comment's ID, free-text content and report type through postBaseRes,
     * without logging on success.
     */
    public void reportComment(int commentsId, String content, String type, OnCloudListener<BaseEffectRes> listener) {
        postBaseRes(CloudURL.EFFECT_COMMENT_REPORT, new ReportCommentReq(commentsId, content, type), null, listener);
    }

    /**
     * Fetches the report types using an empty parameter map instead of a request bean.
     */
    public void getReportType(OnCloudListener<ReportTypeRes> listener) {
        getEasyHttp().postJson(String.format(CloudURL.EFFECT_REPORT_TYPE), null, new HashMap<>(),
                new EasyHttp.OnHttpListener() {
                    @Override
                    public void onResponse(String result) {
                        ReportTypeRes response = ReportTypeRes.fromJson(result);
                        if (listener != null) {
                            listener.onCloudResponse(response);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        if (listener != null) {
                            listener.onCloudError(errorCode, message);
                        }
                    }
                });
    }

    /**
     * The parameter order differs from the request constructor: effectId, type, content here
     * become content, effectId, type in ReportShareEffectReq, so keep both aligned when editing
     * either.
     */
    public void reportShareEffect(int effectId, String type, String content, OnCloudListener<BaseEffectRes> listener) {
        postBaseRes(CloudURL.SHARE_EFFECT_REPORT, new ReportShareEffectReq(content, effectId, type),
                "举报分享音效成功：", listener);
    }

    /**
     * Shared body for every call answered with a BaseEffectRes. It flattens the request, posts it,
     * optionally logs the prefix plus the raw body, parses the result and forwards it. A null
     * successLogMessage turns the success log off, and a null listener drops the result.
     */
    private void postBaseRes(String url, Object request, String successLogMessage, OnCloudListener<BaseEffectRes> listener) {
        getEasyHttp().postJson(String.format(url), null, toParams(request),
                new EasyHttp.OnHttpListener() {
                    @Override
                    public void onResponse(String result) {
                        if (successLogMessage != null) {
                            LogUtil.d(successLogMessage + result);
                        }
                        BaseEffectRes response = BaseEffectRes.fromJson(result);
                        if (listener != null) {
                            listener.onCloudResponse(response);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        if (listener != null) {
                            listener.onCloudError(errorCode, message);
                        }
                    }
                });
    }

    /**
     * Parses a decimal string and formats it as 0x followed by at least four upper-case hex
     * digits. For example, "255" gives "0x00FF", "70000" gives "0x11170", and "-1" gives
     * "0xFFFFFFFF", because %X prints an int's two's-complement bits. Non-numeric input prints the
     * stack trace and returns the literal "Invalid Input".
     */
    public String convertDecimalToHex(String decimalString) {
        try {
            int decimalNumber = Integer.parseInt(decimalString);
            return String.format("0x%04X", decimalNumber);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return "Invalid Input";
    }

    /**
     * Keeps the instance here so it is created on the first getInstance call, not when
     * CloudEffectAPI itself is loaded.
     */
    private static class SingletonHolder {
        private static final CloudEffectAPI INSTANCE = new CloudEffectAPI();
    }

}
