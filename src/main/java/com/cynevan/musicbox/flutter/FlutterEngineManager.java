/*
 * Creates and tracks Flutter engines for the AI page, and connects Dart and native code over two
 * method channels. openAiPage makes a new engine from a shared engine group, caches it under a
 * sequential ID and starts the hosting activity. The page then calls registerChannels,
 * onPageResumed and onPageDestroyed, which set and clear the shared activity, context and channel
 * fields. Engines that are replaced, or left behind by a closed page, are queued as stale and
 * destroyed one second after the next openAiPage, or at once by releaseAll. Dart calls handled
 * here start Alipay or WeChat payments, device EQ preview, EQ detail pages, APK installs and store
 * jumps, and a WeChat payment keeps its Result pending until a callback, a page close or a grace
 * timeout settles it.
 */
package com.cynevan.musicbox.flutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.alipay.sdk.app.AlipayApi;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.cynevan.musicbox.App;
import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.bean.ProductInfo;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.device.cb.MBEQParam;
import com.cynevan.musicbox.ui.device.DeviceEQSettingActivity;
import com.cynevan.musicbox.ui.device.DeviceKTEQSettingActivity;
import com.cynevan.musicbox.ui.device.EQAuditionHelper;
import com.cynevan.musicbox.util.PayResult;
import com.cynevan.musicbox.wxpay.WxPayParams;
import com.cynevan.musicbox.wxpay.WxPayResultBus;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.FlutterEngineGroup;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Flutter 引擎管理器。
 * <p>
 * 渠道 {@code version}：{@code install} / {@code jumpAppStore}。
 * <p>
 * 渠道 {@code com.cynevan.musicbox/flutter}，Dart → Java：
 * <ul>
 *     <li>{@code nativePay}：调起支付宝 / 微信支付</li>
 *     <li>{@code startPreview}：预听 EQ</li>
 *     <li>{@code openEQDetail}：跳转 EQ 详情页</li>
 * </ul>
 */
public class FlutterEngineManager {
    private static final String TAG = "FlutterEngineManager";

    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile FlutterEngineManager sInstance;

    private FlutterEngineManager() {
    }

    /**
     * Lazy singleton. The lock is taken only while no instance exists, and the second null check
     * stops two racing threads from each creating one.
     */
    public static FlutterEngineManager getInstance() {
        if (sInstance == null) {
            synchronized (FlutterEngineManager.class) {
                if (sInstance == null) {
                    sInstance = new FlutterEngineManager();
                }
            }
        }
        return sInstance;
    }

    /** MethodChannel 渠道名：version 用于升级相关，CHANNEL_APP 用于业务调用。 */
    public static final String CHANNEL_VERSION = "version";
    public static final String CHANNEL_APP = "com.cynevan.musicbox/flutter";

    /**
     * Joined with the next value of sEngineSeq to form cache keys, so engine IDs are never reused
     * within a process.
     */
    private static final String ENGINE_ID_PREFIX = "ai_flutter_engine_";

    // 引擎 ID 起始值 = 0，递增后得到 1..N，首次启动使用 ai_flutter_engine_1。
    private static final AtomicInteger sEngineSeq = new AtomicInteger(0);

    // 延迟销毁旧引擎的时间。
    private static final long DESTROY_DELAY_MILLIS = 1000L;

    // 微信支付回调迟到兜底：回到前台 3s 内仍无回调则判定未知，避免 Dart 侧无限等待。
    private static final long WX_PAY_CALLBACK_GRACE_MILLIS = 3000L;

    /**
     * Built once by ensureEngineGroup and set to null by releaseAll, so the next openAiPage builds
     * a new group; every engine here is spawned from it.
     */
    private FlutterEngineGroup mEngineGroup;
    /** 当前正在展示的引擎 ID，null 表示无引擎在前台。 */
    private String mCurrentEngineId;
    /** 待销毁的旧引擎 ID。 */
    private final List<String> mStaleEngineIds = new ArrayList<>();

    /**
     * Moves Result replies, delayed engine destroys, the WeChat timeout and activity starts onto
     * the main looper.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    // ---- 运行时状态：MethodChannel、调起支付等依赖前台页面，页面销毁时需要失效。 ----
    private MethodChannel mAppChannel;
    /**
     * Set by registerChannels; installApk, jumpAppStore, startAudioPreview and ensureWxApi return
     * early or fail while it is null. onPageDestroyed does not clear it.
     */
    private Context mAppContext;
    /**
     * Non-null only when registerChannels received an Activity. Cleared by onPageDestroyed.
     * nativePay needs it and replies NO_ACTIVITY without it.
     */
    private Activity mActivity;

    // 当前等待回调的微信支付结果（nativePay 调起后挂起，等 WxPayResultBus 回调）。
    private MethodChannel.Result mPendingWxResult;
    // 标记是否已向 WxPayResultBus 注册监听。
    private boolean mWxListenerSet;
    // 用 Runnable 引用以便 removeCallbacks 精准移除（lambda 每次都是新实例）。
    private final Runnable mWxPayTimeout = this::replyWxPayUnknown;

    /**
     * 启动 ai 页面：创建全新的 Flutter 引擎并在 AiFlutterActivity 中展示。
     * <p>
     * 引擎 ID 唯一；待销毁的旧引擎由 {@link #releasePreviousEngine} 延迟 1s 销毁。
     */
    public void openAiPage(Context context, Map<String, Object> params) {
        // The application context is used to load and create engines, while the caller's own
        // context starts the activity, so NEW_TASK is added only for non-Activity callers.
        Context appContext = context.getApplicationContext();
        ensureEngineGroup(appContext);

        // The first call yields ai_flutter_engine_1 and the second ai_flutter_engine_2. The
        // counter is static, so it keeps counting even after releaseAll.
        String engineId = ENGINE_ID_PREFIX + sEngineSeq.incrementAndGet();

        long startTs = SystemClock.elapsedRealtime();
        FlutterEngine engine = createEngine(appContext, params);
        long elapsed = SystemClock.elapsedRealtime() - startTs;
        Log.d(TAG, "[Timing] 创建 Flutter 引擎耗时: " + elapsed + "ms");

        // The engine goes into the process-wide FlutterEngineCache under the same ID that is
        // passed in the activity intent below.
        FlutterEngineCache.getInstance().put(engineId, engine);

        // 待销毁列表中的旧引擎延迟 1s 后释放。
        releasePreviousEngine();
        // Stale IDs are flushed before the outgoing current ID is queued, so the engine replaced
        // now is destroyed only by the next openAiPage or by releaseAll. Trace: call 1 sets
        // current=1; call 2 has nothing to flush, so stale=[1] and current=2; call 3 schedules the
        // destroy of 1, then stale=[2] and current=3.
        if (mCurrentEngineId != null) {
            mStaleEngineIds.add(mCurrentEngineId);
        }
        mCurrentEngineId = engineId;

        Intent intent = AiFlutterActivity.newIntent(context, engineId);
        // Starting an activity from a non-Activity context needs NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The Flutter loader must finish initialising before an engine group can be built;
     * ensureInitializationComplete waits for this on the calling thread. After the first call the
     * method returns at once until releaseAll drops the group.
     */
    private void ensureEngineGroup(Context appContext) {
        if (mEngineGroup != null) return;
        FlutterLoader flutterLoader = FlutterInjector.instance().flutterLoader();
        flutterLoader.startInitialization(appContext);
        flutterLoader.ensureInitializationComplete(appContext, null);
        mEngineGroup = new FlutterEngineGroup(appContext);
    }

    /**
     * 创建并运行 FlutterEngine，启动参数以 JSON 字符串传给 Dart 入口。
     */
    private FlutterEngine createEngine(Context appContext, Map<String, Object> params) {
        // The launch params become one JSON string, the only argument passed to the default Dart
        // entrypoint. Plugins register themselves, and the engine does not wait for restoration
        // data before running.
        FlutterEngineGroup.Options options = new FlutterEngineGroup.Options(appContext)
                .setDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
                .setDartEntrypointArgs(Collections.singletonList(toJson(params)))
                .setAutomaticallyRegisterPlugins(true)
                .setWaitForRestorationData(false);
        return mEngineGroup.createAndRunEngine(options);
    }

    /**
     * 释放所有待销毁的旧引擎（引擎 ID 进入 mStaleEngineIds，延迟 1s 后释放）。
     */
    private void releasePreviousEngine() {
        // Each ID is removed through the iterator as its delayed destroy is posted, so the list is
        // empty afterwards and no ID is scheduled twice by this method.
        if (mStaleEngineIds.isEmpty()) return;
        Iterator<String> iterator = mStaleEngineIds.iterator();
        while (iterator.hasNext()) {
            final String staleId = iterator.next();
            iterator.remove();
            mMainHandler.postDelayed(() -> destroyEngineById(staleId), DESTROY_DELAY_MILLIS);
        }
    }

    private void destroyEngineById(String engineId) {
        // The check runs when the delayed task fires, so an ID equal to the current engine is left
        // alone. The cache entry is removed before destroy, and a null engine (already gone) only
        // skips the destroy.
        if (engineId == null || engineId.equals(mCurrentEngineId)) return;
        try {
            FlutterEngine engine = FlutterEngineCache.getInstance().get(engineId);
            FlutterEngineCache.getInstance().remove(engineId);
            if (engine != null) {
                engine.destroy();
                Log.d(TAG, "已释放 Flutter 引擎: " + engineId);
            }
        } catch (Throwable e) {
            Log.w(TAG, "释放 Flutter 引擎失败: " + engineId, e);
        }
    }

    /**
     * 释放全部引擎。
     */
    public void releaseAll() {
        // Snapshot and clear before destroying. destroyEngineById skips the ID equal to
        // mCurrentEngineId, so clearing the current ID first lets the current engine be destroyed
        // as well. Destroys already posted by releasePreviousEngine still run later; they find no
        // cache entry and only remove nothing.
        String current = mCurrentEngineId;
        List<String> stale = new ArrayList<>(mStaleEngineIds);
        mCurrentEngineId = null;
        mStaleEngineIds.clear();

        destroyEngineById(current);
        for (String id : stale) {
            destroyEngineById(id);
        }
        // The next openAiPage rebuilds the group through ensureEngineGroup.
        mEngineGroup = null;
    }

    // ------------------------------------------------------------------
    //  Platform Channels：名称见 CHANNEL_VERSION / CHANNEL_APP
    // ------------------------------------------------------------------

    /**
     * 由 Flutter 页面创建完成后调用方法注册 Channel
     */
    public void registerChannels(Context context, FlutterEngine flutterEngine) {
        // Each registration replaces the stored context, activity and app channel, so the most
        // recently created page owns them. onPageDestroyed relies on this to ignore older pages.
        mAppContext = context.getApplicationContext();
        mActivity = (context instanceof Activity) ? (Activity) context : null;

        // Update channel. Both calls reply success(null) right after starting their intent, and
        // failures inside installApk or jumpAppStore are only logged, never reported to Dart.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_VERSION)
                .setMethodCallHandler((call, result) -> {
                    // Flutter升级相关
                    switch (call.method) {
                        case "install":
                            installApk(call.argument("path"));
                            result.success(null);
                            break;
                        case "jumpAppStore":
                            jumpAppStore();
                            result.success(null);
                            break;
                        default:
                            result.notImplemented();
                            break;
                    }
                });

        // The app channel is kept for sendToFlutter. nativePay passes its Result on and replies
        // later, while startPreview and openEQDetail reply true at once even though their work is
        // posted or may be skipped.
        mAppChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_APP);
        mAppChannel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "nativePay":
                    startNativePay(call.arguments, result);
                    break;
                case "startPreview":
                    // 预听 EQ：把 ChatSendEntity 的 eq 通过 EQAuditionHelper 发给设备。
                    startAudioPreview(call.arguments);
                    result.success(true);
                    break;
                case "openEQDetail":
                    // 点击语音回复内嵌的 EQ 卡片，跳转到 EQ 详情页。
                    openEqDetail(call.arguments);
                    result.success(true);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });
    }

    /**
     * Flutter 页面销毁时调用：结束挂起的微信支付、清空 channel 与 Activity 引用，
     * 并把当前引擎排入待销毁队列。较新的页面已注册时，旧页面的销毁不做任何事。
     */
    public void onPageDestroyed(Activity page) {
        // A late destroy from an older page, after a newer page has registered, does nothing. When
        // mActivity is already null the cleanup still runs.
        if (mActivity != null && mActivity != page) {
            return;
        }
        // The timeout and listener are cancelled before the error reply, so neither a later WeChat
        // callback nor the timer can answer the same Result a second time.
        mMainHandler.removeCallbacks(mWxPayTimeout);
        clearWxListener();
        if (mPendingWxResult != null) {
            MethodChannel.Result pending = mPendingWxResult;
            mPendingWxResult = null;
            // mPendingWxResult is cleared before replying; replyPayError posts the reply to the
            // main handler.
            replyPayError(pending, "PAGE_CLOSED", "Flutter 页面已关闭，未等到支付结果");
        }
        mAppChannel = null;
        mActivity = null;
        // The current engine is only queued here; it is destroyed by the next openAiPage or by
        // releaseAll.
        if (mCurrentEngineId != null) {
            mStaleEngineIds.add(mCurrentEngineId);
            mCurrentEngineId = null;
        }
    }

    /**
     * Flutter 页面回到前台时调用：消费暂存的微信支付结果 / 微信回跳兜底。
     */
    public void onPageResumed() {
        // 若已有暂存结果直接回包；否则 3s 内仍未收到回调，给出 unknown 让 Dart 层按后端单据状态收口。
        WxPayResultBus.Result pending = WxPayResultBus.consumePending();
        // A result already held by WxPayResultBus goes through the same path as a live callback,
        // which also cancels the timer.
        if (pending != null) {
            onWxPayCallback(pending.errCode, pending.errStr, pending.transaction);
            return;
        }
        // The 3s grace timer is restarted only while a WeChat Result is pending. Removing it first
        // means repeated resumes keep a single timer, counted from the latest resume.
        if (mPendingWxResult != null) {
            mMainHandler.removeCallbacks(mWxPayTimeout);
            mMainHandler.postDelayed(mWxPayTimeout, WX_PAY_CALLBACK_GRACE_MILLIS);
        }
    }

    /**
     * 设备断开时调用：仅当 Flutter 页面在前台且处于焦点时主动关闭。
     * - 页面不在前台：跳过。
     * - 页面已 finishing / destroyed：跳过。
     * - 页面无窗口焦点：跳过。
     */
    public void onDeviceDetached() {
        // The field is read once into a local so that all checks and the finish call use the same
        // activity.
        Activity activity = mActivity;
        if (activity == null) {
            Log.d(TAG, "onDeviceDetached: 当前无前台 Flutter 页面，跳过");
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (!activity.hasWindowFocus()) {
            Log.d(TAG, "onDeviceDetached: Flutter 页不在前台焦点，跳过关闭");
            return;
        }
        Log.d(TAG, "onDeviceDetached: 关闭前台 Flutter 页面，返回 TabBarActivity");
        // finish is posted to the main handler instead of being called directly.
        mMainHandler.post(activity::finish);
    }

    /**
     * Java → Dart：发送任意方法名 + 参数；前台无 Flutter 页面时忽略。
     */
    public void sendToFlutter(String method, Object arguments) {
        // The channel is copied to a local. It is null before registerChannels and after
        // onPageDestroyed, in which case the call is only logged.
        MethodChannel channel = mAppChannel;
        if (channel == null) {
            Log.w(TAG, "Flutter 页面未在前台，sendToFlutter 被忽略: " + method);
            return;
        }
        channel.invokeMethod(method, arguments);
    }

    /**
     * A null or empty map gives "{}", and so does a Gson failure, so the Dart entrypoint always
     * gets a JSON object string.
     */
    static String toJson(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return "{}";
        }
        try {
            return new Gson().toJson(params);
        } catch (Exception e) {
            Log.e(TAG, "序列化 Flutter 启动参数失败", e);
            return "{}";
        }
    }

    // ------------------------------------------------------------------
    //  Dart → Java：nativePay（支付宝 + 微信）
    // ------------------------------------------------------------------

    /**
     * 调起原生支付。
     * <p>
     * 约定入参（Dart 统一下发，Java 按 channel 分发）：
     * <pre>
     * {
     *   "channel": "alipay" | "wechat",
     *   "payParams": {
     *     // alipay：
     *     "orderString": "alipay_sdk=...&biz_content=..."   // 或 "orderInfo" / "orderStr" / "payInfo"
     *     // 或直接传字符串
     *     // wechat：
     *     "appId": "", "partnerId": "", "prepayId": "",
     *     "packageValue": "Sign=WXPay", "nonceStr": "",
     *     "timeStamp": "", "sign": ""
     *   }
     * }
     * </pre>
     * <p>
     * 出参通过 {@code MethodChannel.Result} 异步回包：
     * <ul>
     *     <li>支付宝：{ "channel": "alipay", "code": "9000", "success": true, "memo": "...", "desc": "..." }</li>
     *     <li>微信 ：{ "channel": "wechat", "code": "0", "success": true, "errStr": "...", "desc": "...", "transaction": "..." }（WxPayResultBus 回调后）</li>
     * </ul>
     * 错误回包使用 {@code result.error(code, message, null)}。
     */
    @SuppressWarnings("unchecked")
    private void startNativePay(Object arguments, MethodChannel.Result result) {
        // Checks run in this order: the arguments are a Map, payParams is present, there is a
        // foreground activity, then dispatch by channel. Each failure replies error synchronously
        // and stops.
        if (!(arguments instanceof Map)) {
            result.error("BAD_ARGS", "nativePay 参数必须是 Map", null);
            return;
        }
        Map<String, Object> root = (Map<String, Object>) arguments;
        String channel = asString(root.get("channel"));
        Object payParamsRaw = root.get("payParams");

        Map<String, Object> payParams = payParamsRaw instanceof Map
                ? (Map<String, Object>) payParamsRaw
                : null;
        // 支持直接把字符串当作 orderString 透传
        if (payParams == null && payParamsRaw instanceof String && "alipay".equalsIgnoreCase(channel)) {
            // Only for alipay, a bare string payParams is wrapped as {orderString: value}. A bare
            // string sent with the wechat channel still ends in BAD_ARGS below.
            payParams = new HashMap<>();
            payParams.put("orderString", payParamsRaw);
        }
        if (payParams == null) {
            result.error("BAD_ARGS", "缺少 payParams", null);
            return;
        }

        // The activity is checked for both channels, although only Alipay uses it directly.
        Activity activity = mActivity;
        if (activity == null) {
            result.error("NO_ACTIVITY", "调起支付需要前台 Activity，当前页面已销毁", null);
            return;
        }

        // The channel name is matched case-insensitively. A missing or non-string channel becomes
        // "" through asString and gets BAD_CHANNEL.
        if ("alipay".equalsIgnoreCase(channel)) {
            // The first of the four keys that has a non-empty value wins.
            String orderString = pick(payParams, "orderString", "orderInfo", "orderStr", "payInfo");
            if (TextUtils.isEmpty(orderString)) {
                result.error("BAD_ARGS", "支付宝 payParams 缺少 orderString", null);
                return;
            }
            launchAlipay(activity, orderString, result);
        } else if ("wechat".equalsIgnoreCase(channel)) {
            launchWxPay(payParams, result);
        } else {
            result.error("BAD_CHANNEL", "未知支付渠道: " + channel, null);
        }
    }

    private void launchAlipay(final Activity activity, final String orderInfo, final MethodChannel.Result result) {
        // 先用 orderString 中的 app_id 注册支付宝 SDK。
        String appId = parseAlipayAppId(orderInfo);
        if (!TextUtils.isEmpty(appId)) {
            AlipayApi.registerApp(activity, appId);
        } else {
            Log.w(TAG, "[Pay] orderString 里没解析到 app_id，跳过 AlipayApi.registerApp");
        }
        // This PayTask is built on the calling thread only to log the SDK version; the payment
        // itself uses a fresh PayTask on the worker thread.
        com.alipay.sdk.app.PayTask task = new com.alipay.sdk.app.PayTask(activity);
        String version = task.getVersion();
        Log.i(TAG, "[Pay] 支付宝 SDK version=" + version + ", appId=" + appId);

        // payV2 returns its result map synchronously, so it runs on its own thread. Both the
        // success and the error reply are posted back to the main handler.
        new Thread(() -> {
            Map<String, String> raw;
            try {
                raw = new com.alipay.sdk.app.PayTask(activity).payV2(orderInfo, true);
            } catch (Throwable e) {
                Log.e(TAG, "[Pay] payV2 异常", e);
                replyPayError(result, "ALIPAY_SDK_ERROR", "支付宝 SDK 调用失败: " + e.getMessage());
                return;
            }
            PayResult payResult = new PayResult(raw);
            String resultStatus = payResult.getResultStatus();
            // A null status becomes "" so the string switch in describeAlipayStatus cannot throw.
            // Only "9000" sets success to true.
            String code = resultStatus == null ? "" : resultStatus;
            Map<String, Object> data = new HashMap<>();
            data.put("channel", "alipay");
            data.put("code", code);
            data.put("success", "9000".equals(code));
            data.put("memo", payResult.getMemo() == null ? "" : payResult.getMemo());
            data.put("desc", describeAlipayStatus(code));

            Log.i(TAG, "[Pay] 支付宝同步返回 resultStatus=" + code + ", memo=" + payResult.getMemo());
            replyPayResult(result, data);
        }, "alipay-pay").start();
    }

    /**
     * 从 orderString（形如 {@code k=v&k=v}）中取出 {@code app_id}，供 {@link AlipayApi#registerApp} 使用。
     */
    private static String parseAlipayAppId(String orderString) {
        // The string is split on '&' and each pair is cut at its first '='. For
        // "app_id=2021&method=pay" the result is "2021". A pair like "=x" is skipped because idx
        // must be above 0, the value is not URL-decoded, and "" means not found.
        if (TextUtils.isEmpty(orderString)) return "";
        for (String pair : orderString.split("&")) {
            int idx = pair.indexOf('=');
            if (idx > 0 && "app_id".equals(pair.substring(0, idx).trim())) {
                return pair.substring(idx + 1).trim();
            }
        }
        return "";
    }

    /**
     * Maps the listed result codes to Chinese descriptions. Any other code, including "", goes to
     * the default, for example "" gives 支付未完成（resultStatus=）.
     */
    private static String describeAlipayStatus(String resultStatus) {
        switch (resultStatus) {
            case "9000":
                return "支付流程已完成（9000）";
            case "8000":
                return "支付结果确认中（8000）";
            case "6001":
                return "已取消支付（6001）";
            case "6002":
                return "网络连接异常（6002）";
            case "4000":
                return "订单支付失败（4000）";
            case "6004":
                return "支付结果未知（6004）";
            default:
                return "支付未完成（resultStatus=" + resultStatus + "）";
        }
    }

    /**
     * Replies BAD_ARGS for a missing field, WX_INIT_FAILED when no API object is available,
     * WX_NOT_INSTALLED, and WX_VERSION_LOW for a support level that is above zero but under the
     * threshold constant. A level of zero or below, or an exception while reading it, lets the
     * request through.
     */
    private void launchWxPay(Map<String, Object> payParams, MethodChannel.Result result) {
        WxPayParams params = buildWxParams(payParams);
        String missing = params.firstMissing();
        if (missing != null) {
            result.error("BAD_ARGS", "微信调起参数缺少 [" + missing + "]", null);
            return;
        }

        IWXAPI wxApi = ensureWxApi(params.appId);
        if (wxApi == null) {
            result.error("WX_INIT_FAILED", "微信 API 初始化失败", null);
            return;
        }

        // 先检查微信是否安装及版本，给出明确错误。
        if (!wxApi.isWXAppInstalled()) {
            result.error("WX_NOT_INSTALLED", "未检测到微信，请先安装微信", null);
            return;
        }
        try {
            int supportApi = wxApi.getWXAppSupportAPI();
            if (supportApi > 0 && supportApi < 570425345) {
                result.error("WX_VERSION_LOW", "微信版本过低，请升级后再支付", null);
                return;
            }
        } catch (Throwable ignore) {
            // 取值异常时放行，由 sendReq 拉起
        }

        PayReq req = new PayReq();
        req.appId = params.appId;
        req.partnerId = params.partnerId;
        req.prepayId = params.prepayId;
        req.packageValue = params.packageValue;
        req.nonceStr = params.nonceStr;
        req.timeStamp = params.timeStamp;
        req.sign = params.sign;
        // Every request carries the same fixed extData tag.
        req.extData = "musicbox_wx_app_pay";

        // The pending Result and the listener are set before sendReq, so a callback that arrives
        // during or right after sendReq finds them in place.
        mPendingWxResult = result;
        mWxListenerSet = true;
        WxPayResultBus.setListener(this::onWxPayCallback);

        boolean sent = wxApi.sendReq(req);
        Log.i(TAG, "[Pay] 微信 sendReq=" + sent + ", " + params.brief());

        // When sendReq returns false no callback will come, so the listener and the pending Result
        // are dropped before the error reply.
        if (!sent) {
            // sendReq 立即返回 false：先清理等待，给出明确错误
            clearWxListener();
            mPendingWxResult = null;
            result.error("WX_SEND_REQ_FAILED",
                    "调起微信支付失败（sendReq=false）：请检查 AppID、打包签名、参数与微信安装状态", null);
        }
        // sent=true 时由 WxPayResultBus 回调
    }

    /**
     * 与开放平台 AppID 一致时复用 {@link App#wxAPI}（必要时创建并回写）；
     * 不一致时单独注册，此时回调页可能收不到回调。
     */
    private IWXAPI ensureWxApi(String appId) {
        // appId 为空时回退到开放平台 AppID。
        if (TextUtils.isEmpty(appId)) {
            appId = "YOUR_WECHAT_APP_ID";
        }
        // The shared App.wxAPI is reused only when appId equals the fixed app ID constant string.
        // buildWxParams has already put that constant in place of an empty appId.
        if (App.wxAPI != null && appId.equals("YOUR_WECHAT_APP_ID")) {
            Log.i(TAG, "[Pay] 复用全局 wxAPI, appId=" + appId);
            return App.wxAPI;
        }
        // Without a registered page context no API can be created, and launchWxPay then replies
        // WX_INIT_FAILED.
        if (mAppContext == null) return null;
        IWXAPI api = WXAPIFactory.createWXAPI(mAppContext, appId, false);
        if (api != null) {
            api.registerApp(appId);
            // 与开放平台 AppID 一致时回写 App.wxAPI
            if (appId.equals("YOUR_WECHAT_APP_ID")) {
                App.wxAPI = api;
                Log.i(TAG, "[Pay] 微信 SDK 已按 appId=" + appId + " 初始化");
            } else {
                Log.w(TAG, "[Pay] 后台 appId=" + appId + " 与开放平台 AppID=YOUR_WECHAT_APP_ID 不一致，"
                        + "本次单独注册；回调页 WXPayEntryActivity 用的是常量，请确认配置，否则可能收不到回调");
            }
        }
        return api;
    }

    /**
     * Each field accepts camelCase and snake_case aliases through pick. appId and packageValue get
     * defaults, so those two are never empty when firstMissing checks the params.
     */
    private static WxPayParams buildWxParams(Map<String, Object> map) {
        WxPayParams p = new WxPayParams();
        p.appId = pick(map, "appId", "appid", "app_id");
        p.partnerId = pick(map, "partnerId", "mchid", "mch_id", "partnerid");
        p.prepayId = pick(map, "prepayId", "prepay_id");
        p.packageValue = pick(map, "packageValue", "package", "package_value");
        p.nonceStr = pick(map, "nonceStr", "nonce_str");
        p.timeStamp = pick(map, "timeStamp", "timestamp", "time_stamp");
        p.sign = pick(map, "sign", "paySign", "pay_sign");
        if (TextUtils.isEmpty(p.appId)) p.appId = "YOUR_WECHAT_APP_ID";
        if (TextUtils.isEmpty(p.packageValue)) p.packageValue = "Sign=WXPay";
        return p;
    }

    /**
     * Returns the first key whose value is non-empty and not the text "null" in any case. For
     * {"appid":"null","app_id":"wx1"} with keys appId, appid, app_id, the result is "wx1". If no
     * key matches the result is "". The map must not be null.
     */
    private static String pick(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            String v = stringValue(map.get(key));
            if (!TextUtils.isEmpty(v) && !"null".equalsIgnoreCase(v)) {
                return v;
            }
        }
        return "";
    }

    /**
     * Strings are trimmed, and numbers and booleans go through String.valueOf, so Integer 42 gives
     * "42" and Double 1.0 gives "1.0". Any other type gives "".
     */
    private static String stringValue(Object value) {
        if (value instanceof String) return ((String) value).trim();
        if (value instanceof Number || value instanceof Boolean) return String.valueOf(value);
        return "";
    }

    /**
     * 微信支付回调：在主线程回包给 Dart。
     */
    private void onWxPayCallback(int errCode, String errStr, String transaction) {
        // The grace timer is cancelled first. The pending Result is then taken and cleared before
        // the reply, so a later timeout or a repeated callback finds nothing to answer. success is
        // true only for errCode 0.
        mMainHandler.removeCallbacks(mWxPayTimeout);
        Map<String, Object> data = new HashMap<>();
        data.put("channel", "wechat");
        data.put("code", String.valueOf(errCode));
        data.put("success", errCode == 0);
        data.put("errStr", errStr == null ? "" : errStr);
        data.put("desc", WxPayResultBus.describe(errCode));
        data.put("transaction", transaction == null ? "" : transaction);

        Log.i(TAG, "[Pay] 微信支付回调 errCode=" + errCode + ", errStr=" + errStr);

        MethodChannel.Result pending = mPendingWxResult;
        mPendingWxResult = null;
        clearWxListener();
        if (pending != null) {
            replyPayResult(pending, data);
        } else {
            Log.w(TAG, "[Pay] 微信支付结果到达，但 Flutter 页面已关闭，结果被忽略");
        }
    }

    /**
     * The flag limits setListener(null) to the case where this manager registered a listener, and
     * it is reset so that repeated clears do nothing.
     */
    private void clearWxListener() {
        if (mWxListenerSet) {
            WxPayResultBus.setListener(null);
            mWxListenerSet = false;
        }
    }

    /**
     * 兜底：Activity 回前台 3s 内未收到 {@link #onWxPayCallback}（onResp）时触发。
     * <p>
     * 订单是否真的成功仍以后端为准，这一步只让 Dart 侧结束挂起。
     */
    private void replyWxPayUnknown() {
        // Does nothing when the Result was already answered by a callback, a page close or a
        // sendReq failure.
        MethodChannel.Result pending = mPendingWxResult;
        if (pending == null) return;
        mPendingWxResult = null;
        clearWxListener();
        Map<String, Object> data = new HashMap<>();
        data.put("channel", "wechat");
        data.put("code", "unknown");
        data.put("success", false);
        data.put("desc", "未收到微信支付回调，请以后端订单状态为准");
        Log.w(TAG, "[Pay] 微信回跳 3s 内未收到 onResp，按未知结果收尾");
        replyPayResult(pending, data);
    }

    /**
     * Flutter requires Result replies on the platform thread, and the Alipay reply comes from a
     * worker thread, so the reply is posted. Any exception from success is only logged.
     */
    private void replyPayResult(MethodChannel.Result result, Map<String, Object> payload) {
        mMainHandler.post(() -> {
            try {
                result.success(payload);
            } catch (Throwable e) {
                Log.w(TAG, "[Pay] 回复支付结果失败", e);
            }
        });
    }

    /**
     * Same main-thread posting as replyPayResult, used by the Alipay worker and by
     * onPageDestroyed.
     */
    private void replyPayError(MethodChannel.Result result, String code, String message) {
        mMainHandler.post(() -> {
            try {
                result.error(code, message, null);
            } catch (Throwable e) {
                Log.w(TAG, "[Pay] 回复支付失败结果异常", e);
            }
        });
    }

    // ------------------------------------------------------------------
    //  Dart → Java：startPreview
    // ------------------------------------------------------------------

    /**
     * 把 ChatSendEntity 内嵌的 EQ 通过 {@link EQAuditionHelper} 下发到设备试听。
     * <p>
     * 入参（Flutter 端透传 ChatSendEntity，本方法只关心 eq 子字段）：
     * <pre>
     * {
     *   "replyType": 0, "messageId": "...", ...
     *   "eq": {
     *     "eqType": 0,
     *     "tag": 0,
     *     "offset": 0,
     *     "freqs":      [...],
     *     "gains":      [...],
     *     "qs":         [...],
     *     "filterTypes":[...]   // 未填默认 2
     *   }
     * }
     * </pre>
     * 若无 eq 字段，仅记录日志并忽略；下发失败时 try/catch 兜底不抛出。
     */
    @SuppressWarnings("unchecked")
    private void startAudioPreview(Object arguments) {
        // Needs registerChannels to have run. It returns without error when the arguments, the eq
        // map or the frequencies are missing, while Dart has already received true.
        if (mAppContext == null) {
            Log.w(TAG, "startAudioPreview: 上下文为空");
            return;
        }
        if (!(arguments instanceof Map)) {
            Log.w(TAG, "startAudioPreview: 参数类型异常，期望 Map，实得 "
                    + (arguments == null ? "null" : arguments.getClass()));
            return;
        }

        // 接收 Flutter 端透传的完整 ChatSendEntity，内部 eq 字段即推荐的 EQ 参数。
        Map<String, Object> response = (Map<String, Object>) arguments;
        Object eqObj = response.get("eq");
        if (!(eqObj instanceof Map)) {
            Log.w(TAG, "[Preview] ChatSendEntity 无 eq 字段（纯文字回复？），不下发 EQ");
            return;
        }
        Map<String, Object> eq = (Map<String, Object>) eqObj;

        Log.d(TAG, "[Preview] 收到 ChatSendEntity: messageId=" + response.get("messageId")
                + ", replyType=" + response.get("replyType")
                + ", eqType=" + eq.get("eqType"));

        // The number of bands is the number of numeric entries in eq.freqs.
        MBEQParam[] params = buildEqParams(eq);
        if (params.length == 0) {
            Log.w(TAG, "[Preview] eq.freqs 为空，无法下发 EQ");
            return;
        }
        // band starts as the parsed band count and schemeNo as "13". The cached product replaces
        // them only with a non-empty scheme or a positive channel count, so 10 freqs with a
        // product channel count of 8 send band 8 alongside 10 params.
        int band = params.length;
        String schemeNo = "13";
        ProductInfo cachedProduct = CloudAPI.getInstance().getStoredProductInfo();
        if (cachedProduct != null) {
            if (cachedProduct.getSchemeNo() != null && !cachedProduct.getSchemeNo().isEmpty()) {
                schemeNo = cachedProduct.getSchemeNo();
            }
            try {
                if (cachedProduct.getChannelNum() > 0) {
                    band = cachedProduct.getChannelNum();
                }
            } catch (Exception ignore) {
            }
        }

        // tag 缺省时使用 AppManager 的试听 EQ 档位。
        int eqIndex = toInt(eq.get("tag"), AppManager.getInstance().getAuditionEQTag());
        // The offset is read as an int and then widened, so 1.5 becomes 1.0 and a string such as
        // "2.5" fails the int parse and becomes 0.
        float offset = toInt(eq.get("offset"), 0);

        // Effectively-final copies for the posted lambda.
        int finalBand = band;
        String finalSchemeNo = schemeNo;
        Log.d(TAG, "[Preview] 准备下发 EQ: bands=" + params.length + ", bandCount=" + finalBand
                + ", schemeNo=" + finalSchemeNo + ", eqIndex=" + eqIndex + ", offset=" + offset);
        // Sending to the device is posted to the main handler, and any exception there, such as
        // one with no device connected, is logged.
        mMainHandler.post(() -> {
            try {
                EQAuditionHelper.audition(finalSchemeNo, finalBand, eqIndex, params, offset);
                Log.d(TAG, "[Preview] 已通过 EQAuditionHelper 下发 EQ 到设备");
            } catch (Throwable e) {
                Log.e(TAG, "[Preview] 下发 EQ 失败（设备是否已连接？）", e);
            }
        });
    }

    // ------------------------------------------------------------------
    //  Dart → Java：openEQDetail
    // ------------------------------------------------------------------

    /**
     * 点击 ai 语音回复内嵌的 EQ 卡片，跳转到 EQ 详情页。
     * <p>
     * 入参（Flutter 透传的完整 ChatSendEntity，本方法只读 {@code eq} 子字段）：
     * <pre>
     * {
     *   "eq": {
     *     "id":      ...,
     *     "tag":     ...,
     *     "eqNameCn": "...",
     *     "eqNameEn": "...",
     *     "offset":  0,
     *     "freqs":       [...],
     *     "gains":       [...],
     *     "qs":          [...],
     *     "filterTypes": [...]
     *   }
     * }
     * </pre>
     * 跳转目标：{@link DeviceKTEQSettingActivity}（KT 设备）或 {@link DeviceEQSettingActivity}。
     */
    @SuppressWarnings("unchecked")
    private void openEqDetail(Object arguments) {
        // Needs an eq map. Unlike startAudioPreview it falls back to the application context when
        // no page activity is registered.
        if (!(arguments instanceof Map)) {
            Log.w(TAG, "openEQDetail: 参数类型异常，期望 Map，实得 "
                    + (arguments == null ? "null" : arguments.getClass()));
            return;
        }
        Map<String, Object> response = (Map<String, Object>) arguments;
        Object eqObj = response.get("eq");
        if (!(eqObj instanceof Map)) {
            Log.w(TAG, "[EQDetail] ChatSendEntity 无 eq 字段（纯文字回复？），无法打开 EQ 详情");
            return;
        }
        Map<String, Object> eq = (Map<String, Object>) eqObj;

        // 优先前台 Flutter 页 Activity，其次回退到全局上下文。
        final Context activityContext = (mActivity != null) ? mActivity : mAppContext;
        // Neither an activity nor an application context is available, so there is nothing to
        // start from.
        if (activityContext == null) {
            Log.w(TAG, "openEQDetail: 上下文为空");
            return;
        }

        // id 缺省时回退为 tag。
        int tag = toInt(eq.get("tag"), 0);
        // When id is missing or not an int it falls back to tag, so {"tag":3} gives index 3, and
        // with neither key both are 0.
        int index = toInt(eq.get("id"), tag);
        String eqNameCn = asString(eq.get("eqNameCn"));
        String eqNameEn = asString(eq.get("eqNameEn"));
        float offset = toInt(eq.get("offset"), 0);
        // Defaults are 8 bands and scheme 13. The product's channel count is taken even when zero
        // or negative, and a non-numeric scheme string keeps 13.
        int channelNum = 8;
        int schemeNo = 13;
        ProductInfo cachedProduct = CloudAPI.getInstance().getStoredProductInfo();
        if (cachedProduct != null) {
            try {
                channelNum = cachedProduct.getChannelNum();
            } catch (Exception ignore) {
            }
            try {
                schemeNo = Integer.parseInt(cachedProduct.getSchemeNo());
            } catch (Exception ignore) {
            }
        }

        MBEQParam[] params = buildEqParams(eq);
        // realChannel is only logged; the band_count extra carries channelNum instead.
        int realChannel = params.length;
        // 详情页消费的是 JSON 字符串，用 Gson 序列化
        String paramsJson = new Gson().toJson(params);

        Log.d(TAG, "[EQDetail] 准备跳转 EQ 详情: eqTag=" + tag + ", eqId=" + index
                + ", band=" + realChannel
                + ", schemeNo=" + schemeNo
                + ", kt=" + AppManager.getInstance().isKTDevice());

        final int finalChannelNum = channelNum;
        final int finalSchemeNo = schemeNo;
        // The KT-device check runs inside the posted task, so the target screen follows the device
        // state at the moment the task runs.
        mMainHandler.post(() -> {
            Intent intent;
            if (AppManager.getInstance().isKTDevice()) {
                intent = new Intent(activityContext, DeviceKTEQSettingActivity.class);
            } else {
                intent = new Intent(activityContext, DeviceEQSettingActivity.class);
            }
            // eq_name receives the English name, the same value as eq_name_en. eq_source 1 marks
            // the Flutter origin.
            intent.putExtra("eq_id", index);
            intent.putExtra("eq_index", tag);
            intent.putExtra("eq_name", eqNameEn);
            intent.putExtra("eq_name_cn", eqNameCn);
            intent.putExtra("eq_name_en", eqNameEn);
            intent.putExtra("eq_params", paramsJson);
            intent.putExtra("eq_offset", offset);
            intent.putExtra("is_already_selected", false);
            // 标记 Flutter 来源
            intent.putExtra("eq_source", 1);
            intent.putExtra("band_count", finalChannelNum);
            intent.putExtra("SchemeNo", finalSchemeNo);
            // 非 Activity Context 需要 NEW_TASK，其它直接启动
            if (!(activityContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // A failed start, such as an unresolved activity, is only logged.
            try {
                activityContext.startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "[EQDetail] 跳转 EQ 详情页失败", e);
            }
        });
    }

    /**
     * 从 ChatSendEntity.eq 中提取 freqs/qs/gains/filterTypes 数组，拼出下发到设备的 MBEQParam[] 列表。
     * 长度以 freqs 为基准，其它数组缺项时回落默认值（q=0 / gain=0 / filter=2，filter 为 -1 时也取 2）。
     */
    private static MBEQParam[] buildEqParams(Map<String, Object> eq) {
        // The band count comes from freqs. Non-numeric entries are dropped by toNumberList, so
        // later entries move to lower indices. For freqs [100,1000], gains [3] and filterTypes
        // [-1], band 0 gets gain 3 and filter 2, and band 1 gets gain 0, q 0 and filter 2.
        List<Number> freqs = toNumberList(eq.get("freqs"));
        List<Number> qs = toNumberList(eq.get("qs"));
        List<Number> gains = toNumberList(eq.get("gains"));
        List<Number> filters = toNumberList(eq.get("filterTypes"));

        MBEQParam[] result = new MBEQParam[freqs.size()];
        for (int i = 0; i < freqs.size(); i++) {
            MBEQParam p = new MBEQParam();
            p.freq = toInt(freqs, i, 0);
            p.gain = (float) toDouble(gains, i, 0d);
            p.q = (float) toDouble(qs, i, 0d);
            int f = toInt(filters, i, 2);
            p.filter = (f == -1) ? 2 : f;
            result[i] = p;
        }
        return result;
    }

    // ---- 小工具 ----

    private static String asString(Object value) {
        // Any non-String value, null included, gives "" instead of its toString.
        return (value instanceof String) ? (String) value : "";
    }

    @SuppressWarnings("unchecked")
    private static List<Number> toNumberList(Object value) {
        List<Number> out = new ArrayList<>();
        // A non-list gives an empty list, and list elements that are not Numbers are skipped.
        if (!(value instanceof List)) return out;
        for (Object o : (List<Object>) value) {
            if (o instanceof Number) out.add((Number) o);
        }
        return out;
    }

    /**
     * Numbers are truncated by intValue (3.9 gives 3). Strings must parse as whole ints, so "12"
     * gives 12 and "1.5" gives def. Other types give def.
     */
    private static int toInt(Object value, int def) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException ignore) {
                return def;
            }
        }
        return def;
    }

    /**
     * def covers a missing list or an index past its end; callers only pass non-negative indices.
     */
    private static int toInt(List<Number> list, int index, int def) {
        if (list == null || index >= list.size()) return def;
        return list.get(index).intValue();
    }

    private static double toDouble(List<Number> list, int index, double def) {
        if (list == null || index >= list.size()) return def;
        return list.get(index).doubleValue();
    }

    /**
     * 安装 APK
     *
     * @param path 文件路径
     */
    private void installApk(String path) {
        // Needs registerChannels to have run and a non-empty path to an existing file; otherwise
        // it only logs.
        if (mAppContext == null || TextUtils.isEmpty(path)) {
            Log.w(TAG, "installApk 参数为空");
            return;
        }

        File apkFile = new File(path);
        if (!apkFile.exists()) {
            Log.w(TAG, "installApk 文件不存在: " + path);
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the installer open the content URI that FileProvider produces.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The authority is the package name plus ".fileprovider" and must match a provider
            // declared for the app. A mismatch or an uncovered path throws and is caught below.
            Uri apkUri = FileProvider.getUriForFile(
                    mAppContext,
                    mAppContext.getPackageName() + ".fileprovider",
                    apkFile
            );

            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            mAppContext.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "installApk 失败", e);
        }
    }

    /**
     * 跳转到应用商店
     */
    private void jumpAppStore() {
        if (mAppContext == null) {
            return;
        }

        // Tries the market: URI first. If no app can handle it, the web store page is opened
        // instead, and a second failure is only logged.
        String packageName = mAppContext.getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mAppContext.startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mAppContext.startActivity(intent);
            } catch (Exception ex) {
                Log.e(TAG, "jumpAppStore 失败", ex);
            }
        }
    }
}
