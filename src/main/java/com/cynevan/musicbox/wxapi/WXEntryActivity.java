/*
 * Handles WeChat login. login sends an OAuth authorization request through the shared App.wxAPI.
 * WeChat then opens this activity, and onCreate or onNewIntent passes the intent to handleIntent,
 * which calls onResp. On success the returned code goes to CloudAPI.signinWithWechat; the
 * resulting token is stored in CloudAPI and AppManager, and the user profile is fetched and saved.
 * The outcome is posted on the EventBus as a DeviceEvent login success or error. getAccessToken
 * and getUserInfo form a separate path that calls the WeChat OAuth endpoints directly over OkHttp
 * and posts a success event carrying the profile as JSON.
 */
package com.cynevan.musicbox.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.cynevan.musicbox.App;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.UserRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.UserManager;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.manager.device.SFUtil;
import com.cynevan.musicbox.ui.mine.model.LoginRes;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Acts as the IWXAPIEventHandler for the intents WeChat delivers to it; every onResp path ends
 * with finish().
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    // 请在此填入您的微信AppID和AppSecret
    public static final String AppID = "YOUR_WECHAT_APP_ID"; // AppID
    /**
     * Sent as the secret query parameter when getAccessToken exchanges a code for a token.
     */
    public static final String AppSecret = "YOUR_WECHAT_APP_SECRET"; // AppSecret

    /**
     * 初始化微信API
     */
    public static IWXAPI initWX(Context mContext) {
        // Signature checking is turned off here. Returns null when creation fails, so callers must
        // check for null before use.
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(mContext, AppID, false); // appId
        if (iwxapi != null) {
            iwxapi.registerApp(AppID);  // appId
        } else {
            LogUtil.d("创建微信API实例失败！");
        }

        return iwxapi;
    }

    /**
     * 微信安装状态回调接口
     */
    public interface WechatInstallListener {
        /** 已安装微信 */
        void onWechatInstalled();
        /** 未安装微信 */
        void onWechatNotInstalled();
    }

    /**
     * 发送微信登录授权请求
     * 检查微信API状态和安装状态
     */
    public static void login(WechatInstallListener listener) {
        // A null App.wxAPI is reported through onWechatNotInstalled, the same way as a missing
        // WeChat app.
        IWXAPI api = App.wxAPI;
        
        // 检查微信API是否已初始化
        if (api == null) {
            LogUtil.d("微信API未初始化！");
            if (listener != null) {
                listener.onWechatNotInstalled();
            }
            return;
        }

        // 检查微信是否已安装
        boolean isInstalled = api.isWXAppInstalled();
        LogUtil.d("检查是否安装微信客户端: " + isInstalled);
        
        if (isInstalled) {
            // 已安装微信
            if (listener != null) {
                // The listener hears onWechatInstalled before the request is sent. The
                // authorization result arrives later through onResp, not here.
                listener.onWechatInstalled();
            }

            // 发送授权请求
            SendAuth.Req req = new SendAuth.Req();
            // snsapi_userinfo asks for access to the user's profile. state is a fixed string that
            // WeChat returns with the response.
            req.scope = "snsapi_userinfo";
            req.state = "melnemex";
            api.sendReq(req);
        } else {
            // 未安装微信
            if (listener != null) {
                listener.onWechatNotInstalled();
            }
        }
    }

    /**
     * 请求accessToken
     */
    public static void getAccessToken(final Activity activity, String code) {
        // An empty code or the literal text "null" stops here, so no request is made and no event
        // is posted.
        if (TextUtils.isEmpty(code) || code.equals("null")) return;
        // A new client is made per call, and getUserInfo reuses it for the follow-up request.
        final OkHttpClient okHttpClient = new OkHttpClient();
        HashMap<String, String> param = new HashMap<>();
        param.put("appid", AppID); // appId
        param.put("secret", AppSecret); // appSecret
        param.put("code", code);
        param.put("grant_type", "authorization_code");

        String url = "https://api.weixin.qq.com/sns/oauth2/access_token";
        String queryString = getParams(url, param);
        Request request = new Request.Builder().
                url(queryString).
                build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on an OkHttp background thread. If openid or access_token is missing, a
                // JSONException is thrown and caught, so getUserInfo is not called and no event is
                // posted.
                String result = response.body().string();
                LogUtil.d("微信登录获取到token");
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String openId = jsonObject.getString("openid");
                    String access_token = jsonObject.getString("access_token");
                    getUserInfo(activity, okHttpClient, openId, access_token);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 将参数拼接到请求地址后
     */
    public static String getParams(String accessUrl, HashMap<String, String> parameters) {
        // Joins the entries as key=value pairs separated by & in HashMap iteration order, then
        // drops the trailing &. For example, {code=x, grant_type=y} gives url?code=x&grant_type=y
        // or the reverse order, and an empty map gives url?.
        Iterator iterator = parameters.entrySet().iterator();
        String sparameter = "";
        while (iterator.hasNext()) {
            Map.Entry<String, String> item = (Map.Entry) iterator.next();
            String key = item.getKey();
            String value = item.getValue();
            sparameter += key + "=" + value + "&";
        }
        String newAccessUrl = accessUrl + "?" + (sparameter.length() > 1 ? sparameter.substring(0, sparameter.length() - 1) : sparameter);
        // 参数中含有密钥和令牌，只记录地址
        LogUtil.d("url:" + accessUrl);
        return newAccessUrl;
    }

    /**
     * 获取用户信息
     */
    public static void getUserInfo(final Activity activity, OkHttpClient okHttpClient, String openid, String access_token) {
        HashMap<String, String> param = new HashMap<>();
        param.put("openid", openid);
        param.put("access_token", access_token);
        String url = "https://api.weixin.qq.com/sns/userinfo";
        String queryString = getParams(url, param);
        Request request = new Request.Builder().
                url(queryString).
                build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                LogUtil.d("微信登录获取到userinfo：" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    // The activity is finished before the fields are read, so it closes even if
                    // the parsing below fails.
                    activity.finish();
                    JSONObject user_info = new JSONObject();
                    user_info.put("openId", object.getString("openid"));
                    String nickname = object.getString("nickname");
                    user_info.put("nickname", nickname);
                    user_info.put("avatar", object.getString("headimgurl"));
                    user_info.put("unionid", object.getString("unionid"));
                    // Any sex value other than 1 is stored as the second label.
                    if (object.getInt("sex") == 1) {
                        user_info.put("gender", "男");
                    } else {
                        user_info.put("gender", "女");
                    }
                    user_info.put("result", 1);
                    
                    // 保存微信已登录状态
                    SFUtil.getInstance().setBoolean("is_wx_logined", true);
                    SFUtil.getInstance().setString("wx_nickname", nickname);
                    SFUtil.getInstance().setString("wx_avatar", object.getString("headimgurl"));
                    
                    DeviceEvent event = new DeviceEvent();
                    event.what = DeviceEvent.EVENT_MSG_LOGIN_SUCCESS;
                    // Receivers get the profile as a JSON string in data1, with openId, nickname,
                    // avatar, unionid, gender and result=1.
                    event.data1 = user_info.toString();
                    EventBus.getDefault().post(event);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 确保微信API已初始化
        if (App.wxAPI == null) {
            App.wxAPI = initWX(this);
        }
        
        if (App.wxAPI != null) {
            // handleIntent dispatches to onReq or onResp on this activity.
            App.wxAPI.handleIntent(getIntent(), this);
        } else {
            LogUtil.e("WXEntryActivity: 微信API初始化失败，无法处理回调");
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the latest callback.
        setIntent(intent);
        
        // 确保微信API已初始化
        if (App.wxAPI == null) {
            App.wxAPI = initWX(this);
        }
        
        if (App.wxAPI != null) {
            App.wxAPI.handleIntent(intent, this);
        } else {
            LogUtil.e("WXEntryActivity: 微信API初始化失败，无法处理回调");
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // 微信发起的请求不做处理
        req.getType();
    }

    @Override
    public void onResp(BaseResp resp) {
        // errCode decides the outcome. Only ERR_OK with a SendAuth.Resp goes on to the cloud
        // sign-in.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                // 授权被拒绝
                LogUtil.e("WXEntryActivity: 微信登录授权被拒绝，错误码: " + resp.errCode + "，错误信息: " + resp.errStr);
                // 提供详细的错误提示
                String errorMsg = "微信登录失败：签名验证失败，请检查签名配置";
                LogUtil.e("WXEntryActivity: 可能原因：1. 签名SHA1不匹配 2. 包名不正确 3. AppID配置错误");
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_ERROR, resp.errCode, errorMsg));
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // 用户取消
                LogUtil.d("WXEntryActivity: 用户取消微信登录");
                // Only login cancellations post an event, with code -1. Other cancelled responses
                // are only logged.
                if (resp instanceof SendAuth.Resp) {
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_ERROR, -1, "用户取消登录"));
                }
                break;
            case BaseResp.ErrCode.ERR_OK:
                if (resp instanceof SendAuth.Resp) {
                    // 授权登录回调
                    final String code = ((SendAuth.Resp) resp).code;
                    
                    // Finishes before the asynchronous sign-in. The callbacks below use only
                    // singletons and the EventBus, not this activity.
                    finish();
                    CloudAPI.getInstance().signinWithWechat(code, new OnCloudListener<LoginRes>() {
                        @Override
                        public void onCloudResponse(LoginRes result) {
                            // Result code 0 is success. Any other code posts a login error with
                            // the server's code and message.
                            switch (result.code) {
                                case 0:
                                    String token = result.data.LoginAccessToken;
                                    // The token is set in both CloudAPI and AppManager before
                                    // getUserInfo is called.
                                    CloudAPI.getInstance().setAccessToken(token);
                                    // 同步更新AppManager中的accessToken
                                    AppManager.getInstance().setAccessToken(token);
                                    CloudAPI.getInstance().getUserInfo(new OnCloudListener<UserRes>() {
                                        @Override
                                        public void onCloudResponse(UserRes result) {
                                            switch (result.code) {
                                                case 0:
                                                    // Success is posted only after the user is saved.
                                                    // This event carries no data, unlike the getUserInfo
                                                    // path, which puts JSON in data1.
                                                    UserManager.getInstance().saveUser(result);
                                                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_SUCCESS));
                                                    break;
                                                default:
                                                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_ERROR, result.code, result.msg));
                                                    break;
                                            }
                                        }

                                        @Override
                                        public void onCloudError(int code, String errorResponse) {
                                            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_ERROR, code, errorResponse));
                                        }
                                    }); // 获取用户信息
                                    break;
                                default:
                                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_ERROR, result.code, result.msg));
                                    break;
                            }
                        }

                        @Override
                        public void onCloudError(int code, String errorResponse) {
                            // The error event carries the code but no message.
                            EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_ERROR, code, null));
                        }
                    });
                } else if (resp instanceof SendMessageToWX.Resp) {
                    // 分享结果回调，不做处理
                }
                break;
            default:
                // Any other error code posts errStr, or a fixed fallback text when errStr is null.
                LogUtil.e("WXEntryActivity: 微信登录失败，错误码: " + resp.errCode + "，错误信息: " + resp.errStr);
                // 发送错误事件
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_ERROR, resp.errCode, 
                    resp.errStr != null ? resp.errStr : "未知错误"));
                break;
        }
        // Every branch ends here, so the activity never stays open after a response.
        finish();
    }

}
