/*
 * Runs a scan-to-login flow over a WebSocket. startAuth marks the flow active and connects, and
 * once the socket reports CONNECTED, onStateChanged sends the QR request. Server events then
 * advance an AuthState, which is stored in currentState and posted to one listener on the main
 * thread. A QR-data event stores the scene id and arms a local expiry timer. A success event
 * stores the token, fetches the user profile, then ends the flow and disconnects. The authActive
 * flag gates event handling and automatic reconnects. Confirm, authorize and cancel calls go
 * straight to the cloud API, with their results posted to the main thread.
 */
package com.cynevan.musicbox.manager.socket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cynevan.musicbox.data.api.CloudAPI;
import com.cynevan.musicbox.data.api.CloudURL;
import com.cynevan.musicbox.data.api.OnCloudListener;
import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.data.api.bean.UserRes;
import com.cynevan.musicbox.event.DeviceEvent;
import com.cynevan.musicbox.manager.AppManager;
import com.cynevan.musicbox.manager.UserManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 扫码授权全局管理器（单例）。
 * <p>
 * 管理扫码授权流程：WebSocket 连接、二维码生命周期、扫码状态跟踪、授权操作。
 */
public final class QRCodeAuthManager implements WPSocketManager.SocketEventHandler,
        WPSocketManager.OnStateChangedListener {

    private static final String TAG = "QRCodeAuthManager";

    // ===== 授权流程状态 =====

    public enum AuthState {
        IDLE,           // 空闲（未开始授权）
        CONNECTING,     // 正在连接 WebSocket
        READY,          // 已获取二维码，等待扫码
        SCANNED,        // 已扫码，等待确认
        CANCELLED,      // 扫码后取消
        EXPIRED,        // 二维码已过期
        SUCCESS,        // 登录成功
        FAILED          // 登录失败
    }

    // ===== 授权状态回调 =====

    public interface OnAuthStateChangedListener {
        /**
         * Only READY and SCANNED carry a QR code, and with SCANNED it may be null if no code was
         * stored. Only SUCCESS carries login info. Only FAILED carries an error message. Every
         * other argument is null.
         */
        void onAuthStateChanged(AuthState state,
                                QRCodeAuthModels.QRCodeInfo qrCode,
                                QRCodeAuthModels.QRCodeLoginInfo loginInfo,
                                String errorMessage);
    }

    // ===== 单例实现 =====

    private static final class SingletonHolder {
        /**
         * The holder class is initialised on the first getInstance call, so the constructor's
         * event registrations happen exactly once and only from that point on.
         */
        static final QRCodeAuthManager INSTANCE = new QRCodeAuthManager();
    }

    public static QRCodeAuthManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    // ===== 字段 =====

    private final WPSocketManager socketManager = WPSocketManager.getInstance();
    /**
     * State notifications, the expiry timer, the delayed re-request and action results are all
     * posted here, so listeners run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Only one listener is kept; setting a new one replaces the previous one, and null stops
     * notifications.
     */
    private OnAuthStateChangedListener stateListener;
    /**
     * This is updated synchronously in updateState, so getCurrentState can already report a state
     * whose listener callback has not run yet.
     */
    private AuthState currentState = AuthState.IDLE;

    private Context appContext;
    private QRCodeAuthModels.QRCodeInfo currentQRCode;
    private String currentSceneId;
    private Runnable expireRunnable;
    /**
     * It is volatile so that a write made on one thread, such as the main-thread success runnable,
     * is seen by socket callbacks read on another.
     */
    private volatile boolean authActive = false;

    public boolean debugLogEnabled = true;

    /**
     * The constructor subscribes this instance to the six incoming server events and makes it the
     * socket manager's state listener.
     */
    private QRCodeAuthManager() {
        // 注册 Socket 事件监听
        socketManager.register(QRCodeAuthModels.EVENT_QRCODE_DATA, this);
        socketManager.register(QRCodeAuthModels.EVENT_SCAN_START, this);
        socketManager.register(QRCodeAuthModels.EVENT_SCAN_SUCCESS, this);
        socketManager.register(QRCodeAuthModels.EVENT_SCAN_CANCEL, this);
        socketManager.register(QRCodeAuthModels.EVENT_QRCODE_EXPIRE, this);
        socketManager.register(QRCodeAuthModels.EVENT_SCAN_FAIL, this);
        socketManager.setOnStateChangedListener(this);
    }

    // ===== 公开 API =====

    public void setOnAuthStateChangedListener(OnAuthStateChangedListener listener) {
        this.stateListener = listener;
    }

    public AuthState getCurrentState() {
        return currentState;
    }

    /**
     * 开始授权流程：连接 WebSocket，请求二维码。
     */
    public void startAuth(Context context) {
        log("开始扫码授权流程");
        // The flag must be set before connect; otherwise the CONNECTED callback in onStateChanged
        // would not request a QR code.
        authActive = true;
        // The application context is kept rather than the caller's context, because requestQRCode
        // and autoReRequestQRCode reuse it later for reconnects.
        this.appContext = context.getApplicationContext();
        currentSceneId = null;
        currentQRCode = null;

        updateState(AuthState.CONNECTING, null, null, null);

        // 建立 WebSocket 连接
        socketManager.connect(context.getApplicationContext(), CloudURL.SCAN_LOGIN_WS_URL);
    }

    /**
     * 停止授权流程，断开 WebSocket。
     */
    public void stopAuth() {
        log("停止扫码授权流程");
        // The flag is cleared before disconnecting, so any events delivered during teardown are
        // ignored by onSocketEvent.
        authActive = false;
        stopExpireTimer();
        currentSceneId = null;
        currentQRCode = null;

        updateState(AuthState.IDLE, null, null, null);
        socketManager.disconnect();
    }

    /**
     * 刷新二维码：如果 WebSocket 已连接则重新请求，否则重新建立连接。
     */
    public void refreshQRCode(Context context) {
        log("刷新二维码");
        stopExpireTimer();
        currentSceneId = null;
        currentQRCode = null;

        // When connected, authActive is left unchanged, so the QR data reply is handled only if
        // the flow is still active.
        if (socketManager.getState() == WPSocketManager.State.CONNECTED) {
            // WebSocket 已连接，直接重新请求二维码
            updateState(AuthState.CONNECTING, null, null, null);
            requestQRCode();
        } else {
            // WebSocket 未连接，重新建立连接（连接成功后 onStateChanged 会自动请求二维码）
            updateState(AuthState.CONNECTING, null, null, null);
            // authActive is set here, so after stopAuth the reconnect still leads onStateChanged
            // to request a code.
            authActive = true;
            socketManager.connect(context.getApplicationContext(), CloudURL.SCAN_LOGIN_WS_URL);
        }
    }

    /**
     * 发送二维码请求。
     */
    private void requestQRCode() {
        log("请求二维码: " + QRCodeAuthModels.EVENT_GET_QRCODE);
        // A false result means the event was not sent. Reconnecting then lets the CONNECTED
        // callback retry the request.
        boolean sent = socketManager.sendEvent(QRCodeAuthModels.EVENT_GET_QRCODE);
        if (!sent) {
            log("发送失败，重新建立连接");
            // There is no reconnect before startAuth has supplied a context, or once the flow is
            // inactive.
            if (appContext != null && authActive) {
                socketManager.connect(appContext, CloudURL.SCAN_LOGIN_WS_URL);
            }
        }
    }

    /**
     * 扫码确认
     */
    public void scanConfirm(String sceneId, OnScanActionListener listener) {
        // These three actions are independent of the socket flow and authActive, and they do not
        // change AuthState.
        CloudAPI.getInstance().scanLoginConfirm(sceneId, wrapListener(listener));
    }

    /**
     * 扫码授权
     */
    public void authorize(String sceneId, OnScanActionListener listener) {
        CloudAPI.getInstance().scanLoginAuthorize(sceneId, wrapListener(listener));
    }

    /**
     * 取消授权
     */
    public void cancelAuth(String sceneId, OnScanActionListener listener) {
        CloudAPI.getInstance().scanLoginCancel(sceneId, wrapListener(listener));
    }

    /**
     * Any onCloudResponse counts as success, and the BaseRes body is not inspected. A null
     * listener is allowed, and then the result is dropped.
     */
    private OnCloudListener<BaseRes> wrapListener(OnScanActionListener listener) {
        return new OnCloudListener<BaseRes>() {
            @Override
            public void onCloudResponse(BaseRes result) {
                mainHandler.post(() -> {
                    if (listener != null) listener.onSuccess();
                });
            }

            @Override
            public void onCloudError(int errCode, String errMsg) {
                mainHandler.post(() -> {
                    if (listener != null) listener.onFailure(errCode, errMsg);
                });
            }
        };
    }

    // ===== WPSocketManager.OnStateChangedListener =====

    @Override
    public void onStateChanged(WPSocketManager.State state) {
        // Any state other than CONNECTED is ignored here, so a socket drop does not change
        // AuthState.
        if (state == WPSocketManager.State.CONNECTED && authActive) {
            log("WebSocket 已连接，请求二维码");
            requestQRCode();
        }
    }

    // ===== SocketEventHandler 回调 =====

    @Override
    public void onSocketEvent(String eventName, String keyName, JSONObject data) {
        if (!authActive) {
            log("授权流程未激活，忽略事件: " + eventName);
            return;
        }

        log("收到事件: " + eventName + ", keyName: " + keyName);

        switch (eventName) {
            case QRCodeAuthModels.EVENT_QRCODE_DATA: {
                // optString with a null default returns null for a missing key, and that case
                // falls into the FAILED branch below.
                String sceneId = data != null ? data.optString("sceneId", null) : null;
                if (sceneId == null || sceneId.isEmpty()) {
                    updateState(AuthState.FAILED, null, null, "二维码数据不完整");
                    return;
                }

                QRCodeAuthModels.QRCodeInfo qrCode = new QRCodeAuthModels.QRCodeInfo(sceneId);
                currentSceneId = sceneId;
                currentQRCode = qrCode;

                // The timer is armed before READY is published. Restarting it replaces any timer
                // left from a previous code.
                startExpireTimer();
                updateState(AuthState.READY, qrCode, null, null);
                break;
            }

            case QRCodeAuthModels.EVENT_SCAN_START:
                // The expiry timer keeps running here, so a local expiry can still fire while the
                // flow waits for confirmation.
                updateState(AuthState.SCANNED, currentQRCode, null, null);
                break;

            case QRCodeAuthModels.EVENT_SCAN_SUCCESS: {
                // The timer is stopped first, so a pending local expiry cannot overwrite the
                // outcome published below.
                stopExpireTimer();

                // 解析登录信息
                JSONObject userInfo = data != null ? data.optJSONObject("userInfo") : null;
                // from returns null when userInfo is missing or has no usable token.
                QRCodeAuthModels.QRCodeLoginInfo loginInfo =
                        QRCodeAuthModels.QRCodeLoginInfo.from(userInfo);

                if (loginInfo != null) {
                    handleLoginSuccess(loginInfo);
                } else {
                    updateState(AuthState.FAILED, null, null, "登录信息解析失败");
                }
                break;
            }

            case QRCodeAuthModels.EVENT_SCAN_CANCEL:
                // After CANCELLED is published, a new code is requested automatically after one
                // second, if the flow is still active.
                stopExpireTimer();
                updateState(AuthState.CANCELLED, null, null, null);
                autoReRequestQRCode();
                break;

            case QRCodeAuthModels.EVENT_QRCODE_EXPIRE:
                // A server-side expiry does not trigger a re-request; a new code needs
                // refreshQRCode.
                stopExpireTimer();
                updateState(AuthState.EXPIRED, null, null, null);
                break;

            case QRCodeAuthModels.EVENT_SCAN_FAIL:
                stopExpireTimer();
                // keyName is shown as the error text, with a fixed fallback when it is
                // null or empty.
                updateState(AuthState.FAILED, null, null,
                        keyName != null && !keyName.isEmpty() ? keyName : "扫码登录失败");
                break;

            default:
                log("未知事件: " + eventName);
                break;
        }
    }

    // ===== 登录成功处理 =====

    /**
     * 处理登录成功：保存 Token → 获取用户信息 → 触发全局事件 → 授权自动结束
     */
    private void handleLoginSuccess(QRCodeAuthModels.QRCodeLoginInfo loginInfo) {
        log("登录成功，保存 token");

        // 保存 token
        CloudAPI.getInstance().setAccessToken(loginInfo.token);
        // The token is stored in both places before the profile request is made.
        AppManager.getInstance().setAccessToken(loginInfo.token);

        // 获取用户信息
        CloudAPI.getInstance().getUserInfo(new OnCloudListener<UserRes>() {
            @Override
            public void onCloudResponse(UserRes userResult) {
                // Only code 0 counts as success. Any other code publishes FAILED with the server's
                // message.
                if (userResult.code == 0) {
                    // 获取成功，保存用户信息
                    UserManager.getInstance().saveUser(userResult);

                    // 触发全局登录成功事件
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_SUCCESS));

                    // The SUCCESS notification, clearing of authActive and disconnect run together
                    // on the main thread. Clearing the flag makes onSocketEvent drop any event
                    // still in flight.
                    mainHandler.post(() -> {
                        updateState(AuthState.SUCCESS, null, loginInfo, null);
                        authActive = false;
                        // 授权完成，断开 WebSocket
                        socketManager.disconnect();
                    });
                } else {
                    // 获取用户信息失败
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_ERROR, userResult.code, userResult.msg));

                    // On this path and in onCloudError, authActive stays true and the socket stays
                    // connected, so refreshQRCode can reuse the connection.
                    mainHandler.post(() -> {
                        updateState(AuthState.FAILED, null, null, userResult.msg);
                    });
                }
            }

            @Override
            public void onCloudError(int errCode, String errMsg) {
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.EVENT_MSG_LOGIN_ERROR, errCode, errMsg));

                mainHandler.post(() -> updateState(AuthState.FAILED, null, null, errMsg));
            }
        });
    }

    // ===== 内部辅助 =====

    private void startExpireTimer() {
        // Stopping first ensures that at most one expiry runnable is pending.
        stopExpireTimer();
        expireRunnable = () -> {
            log("二维码本地倒计时过期");
            // A local expiry only publishes EXPIRED; it neither disconnects nor re-requests. With
            // QRCODE_EXPIRE_SECONDS at 120, it fires 120000 ms after the code arrived.
            updateState(AuthState.EXPIRED, null, null, null);
        };
        mainHandler.postDelayed(expireRunnable,
                QRCodeAuthModels.QRCODE_EXPIRE_SECONDS * 1000L);
    }

    private void autoReRequestQRCode() {
        Context context = appContext;
        // authActive is checked both now and when the delay ends, so a stopAuth within that second
        // cancels the re-request.
        if (!authActive || context == null) return;

        mainHandler.postDelayed(() -> {
            if (!authActive) return;
            log("自动重新申请二维码");
            if (socketManager.getState() == WPSocketManager.State.CONNECTED) {
                updateState(AuthState.CONNECTING, null, null, null);
                requestQRCode();
            } else {
                updateState(AuthState.CONNECTING, null, null, null);
                socketManager.connect(context, CloudURL.SCAN_LOGIN_WS_URL);
            }
        }, 1000);
    }

    private void stopExpireTimer() {
        // The null check makes repeated calls harmless, and clearing the field marks that no timer
        // is pending.
        if (expireRunnable != null) {
            mainHandler.removeCallbacks(expireRunnable);
            expireRunnable = null;
        }
    }

    private void updateState(AuthState state,
                             QRCodeAuthModels.QRCodeInfo qrCode,
                             QRCodeAuthModels.QRCodeLoginInfo loginInfo,
                             String errorMessage) {
        // The listener is copied into a local first, so replacing it later does not redirect a
        // notification that is already posted. Notifications arrive in posting order.
        currentState = state;
        OnAuthStateChangedListener listener = stateListener;
        if (listener != null) {
            mainHandler.post(() -> listener.onAuthStateChanged(
                    state, qrCode, loginInfo, errorMessage));
        }
    }

    private void log(String msg) {
        if (debugLogEnabled) {
            Log.d(TAG, msg);
        }
    }

    // ===== 扫码操作回调 =====

    public interface OnScanActionListener {
        void onSuccess();
        void onFailure(int code, String message);
    }
}
