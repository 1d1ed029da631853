/*
 * Keeps one shared OkHttp WebSocket connection to a server URL, retries after unexpected drops,
 * and routes incoming JSON messages to handlers registered under the message's "key" field.
 * connect stores the URL and opens a socket through internalConnect. The listener callbacks move
 * the shared state between the four State values, start a JSON heartbeat once the socket opens,
 * and schedule a delayed retry after a failure or a non-1000 close. Each callback first checks
 * that its socket is still the current one, so a replaced socket changes nothing. Handler calls
 * and state-listener calls are posted to the main thread.
 */
package com.cynevan.musicbox.manager.socket;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket 管理器（单例）
 */
public final class WPSocketManager {
    private static final String TAG = "WPSocketManager";

    // 连接状态
    public enum State {
        DISCONNECTED,   // 未连接
        CONNECTING,     // 连接中
        CONNECTED,      // 已连接
        RECONNECTING    // 重连中
    }

    // 重连配置
    private static final int MAX_RECONNECT_ATTEMPTS = 10;        // 最大重连次数
    /**
     * Upper bound for the backoff; without it the 2^n delay would reach 1024 s on the tenth
     * attempt.
     */
    private static final long MAX_RECONNECT_DELAY_SEC = 30;      // 最大重连延迟(秒)
    private static final long HEARTBEAT_INTERVAL_SEC = 30;       // 心跳间隔(秒)
    /**
     * Protocol-level pings handled inside OkHttp, separate from the JSON heartbeat below.
     */
    private static final long PING_INTERVAL_SEC = 20;            // OkHttp ping间隔(秒)

    // 状态监听器
    public interface OnStateChangedListener {
        void onStateChanged(State state);
    }

    // 事件处理器
    public interface SocketEventHandler {
        /**
         * Invoked on the main thread; keyName and data are null when the message lacks them, and
         * data is also null when it is not an object.
         */
        void onSocketEvent(String key, String keyName, JSONObject data);
    }

    /**
     * OkHttp callbacks and scheduler tasks run on background threads, so state changes and events
     * are delivered through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs both heartbeat sends and delayed reconnects, so those tasks never
     * overlap each other.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    // WebSocket 相关
    private OkHttpClient client;
    /**
     * Current socket; listener callbacks compare against it to ignore sockets that were closed or
     * replaced.
     */
    private WebSocket webSocket;
    private String currentUrl;

    // 状态管理
    private volatile State state = State.DISCONNECTED;
    private OnStateChangedListener onStateChangedListener;
    /**
     * Counts retries since the last successful open or explicit connect; a non-zero value makes
     * internalConnect report RECONNECTING.
     */
    private int reconnectAttempts = 0;
    /**
     * Set by disconnect and cleared by connect; while true, no retry is scheduled and returning to
     * the foreground does not reconnect.
     */
    private boolean manualDisconnect = false;

    // 定时任务
    private ScheduledFuture<?> heartbeatFuture;
    private ScheduledFuture<?> reconnectFuture;

    // 事件处理器
    private final Map<String, List<WeakReference<SocketEventHandler>>> eventHandlers = new ConcurrentHashMap<>();

    // 应用前台状态
    private volatile boolean lifecycleRegistered = false;
    /**
     * Activities between onStart and onStop; going from zero to one is treated as the app
     * returning to the foreground.
     */
    private int startedActivityCount = 0;

    // 日志开关
    public boolean debugLogEnabled = true;

    // ==================== 单例模式 ====================
    private static class SingletonHolder {
        /**
         * The holder class loads on the first getInstance call, so the manager and its client are
         * created once, lazily, under JVM class-initialisation locking.
         */
        private static final WPSocketManager INSTANCE = new WPSocketManager();
    }

    public static WPSocketManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private WPSocketManager() {
        initClient();
    }

    private void initClient() {
        // A read timeout of 0 disables it, so an idle connection is not dropped; OkHttp's ping
        // interval covers liveness instead.
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)  // 无读取超时
                .writeTimeout(30, TimeUnit.SECONDS)
                .pingInterval(PING_INTERVAL_SEC, TimeUnit.SECONDS)  // OkHttp 自带ping
                .retryOnConnectionFailure(true)
                .build();
    }

    // ==================== 对外 API ====================

    /**
     * 连接到 WebSocket 服务器
     */
    public synchronized void connect(Context context, String url) {
        // Lifecycle callbacks are registered at most once, on the first connect whose context
        // yields an Application.
        registerAppLifecycle(context);
        this.currentUrl = url;
        this.manualDisconnect = false;
        // Calling connect again resets the retry count and replaces any existing socket with one
        // to the new URL.
        this.reconnectAttempts = 0;
        internalConnect();
    }

    /**
     * 断开连接
     */
    public synchronized void disconnect() {
        log("主动断开连接");
        // Set before closing, so the close callback and any pending retry do not reconnect.
        manualDisconnect = true;
        cancelReconnect();
        stopHeartbeat();
        setState(State.DISCONNECTED);

        if (webSocket != null) {
            // The field is nulled at once, so the later onClosed for this socket fails the
            // identity check and is ignored.
            webSocket.close(1000, null);
            webSocket = null;
        }
    }

    /**
     * 发送消息
     */
    public boolean send(String jsonString) {
        // Reads the field once so that a concurrent disconnect cannot null it between the check
        // and the send.
        WebSocket ws = webSocket;
        if (state == State.CONNECTED && ws != null) {
            log("发送: " + jsonString);
            return ws.send(jsonString);
        }
        log("发送失败：未连接");
        return false;
    }

    /**
     * 发送事件 (code: 100)
     */
    public boolean sendEvent(String eventKey) {
        try {
            JSONObject obj = new JSONObject();
            // Produces {"code":100,"data":eventKey}; the heartbeat uses code 0.
            obj.put("code", 100);
            obj.put("data", eventKey);
            return send(obj.toString());
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * 注册事件处理器
     */
    public void register(String key, SocketEventHandler handler) {
        // computeIfAbsent creates the per-key list atomically, but the list is a plain ArrayList,
        // so every access below holds its lock.
        List<WeakReference<SocketEventHandler>> list = eventHandlers.computeIfAbsent(key, k -> new ArrayList<>());
        synchronized (list) {
            for (WeakReference<SocketEventHandler> ref : list) {
                // Identity comparison, so registering the same handler object twice for one key
                // does nothing.
                if (ref.get() == handler) return;
            }
            // Held only weakly; the caller must keep its own strong reference or the handler
            // disappears after garbage collection.
            list.add(new WeakReference<>(handler));
            log("注册事件处理器: " + key + ", 当前数量: " + list.size());
        }
    }

    /**
     * 取消注册事件处理器
     */
    public void unregister(String key, SocketEventHandler handler) {
        List<WeakReference<SocketEventHandler>> list = eventHandlers.get(key);
        if (list == null) return;
        synchronized (list) {
            // Also prunes handlers that were already collected; an emptied list removes the key
            // from the map.
            list.removeIf(ref -> ref.get() == null || ref.get() == handler);
            if (list.isEmpty()) {
                eventHandlers.remove(key);
            }
            log("取消注册事件处理器: " + key);
        }
    }

    /**
     * 获取当前连接状态
     */
    public State getState() {
        return state;
    }

    /**
     * 设置状态监听器
     */
    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.onStateChangedListener = listener;
    }

    // ==================== 内部连接逻辑 ====================

    private synchronized void internalConnect() {
        // Nothing to connect to before connect has supplied a URL.
        if (currentUrl == null) return;

        log("开始连接: " + currentUrl);
        // A scheduled retry arrives with reconnectAttempts already incremented, so listeners see
        // RECONNECTING.
        setState(reconnectAttempts > 0 ? State.RECONNECTING : State.CONNECTING);

        // 关闭旧连接
        if (webSocket != null) {
            // The old socket is dropped before the new one is assigned, so its late onClosed or
            // onFailure no longer matches and cannot trigger a retry.
            webSocket.close(1000, null);
            webSocket = null;
        }

        Request request = new Request.Builder().url(currentUrl).build();
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                log("WebSocket 已打开");
                synchronized (WPSocketManager.this) {
                    // Ignores an open event from a socket that was replaced while it was still
                    // connecting.
                    if (ws != webSocket) return;
                    // A successful open resets backoff, so the next drop starts again at a 2
                    // second delay.
                    reconnectAttempts = 0;
                    setState(State.CONNECTED);
                    startHeartbeat();
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                // Runs on OkHttp's reader thread; handlers are only reached through the
                // main-thread post in dispatchEvent.
                handleTextMessage(text);
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                log("WebSocket 正在关闭，code: " + code + ", reason: " + reason);
                // Answers the peer's close frame with 1000 so that onClosed follows.
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                log("WebSocket 已关闭，code: " + code + ", reason: " + reason);
                synchronized (WPSocketManager.this) {
                    // Only close code 1000 counts as normal; any other code on the current socket
                    // leads to a retry.
                    if (ws == webSocket) handleDisconnected(code == 1000);
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                log("连接错误: " + t.getMessage());
                synchronized (WPSocketManager.this) {
                    // A failure is always treated as abnormal and is retried unless disconnect was
                    // called.
                    if (ws == webSocket) handleDisconnected(false);
                }
            }
        });
    }

    /**
     * Stops the heartbeat and reports DISCONNECTED; only an abnormal end without a manual
     * disconnect schedules a retry.
     */
    private synchronized void handleDisconnected(boolean normalClosure) {
        setState(State.DISCONNECTED);
        stopHeartbeat();

        if (!manualDisconnect && !normalClosure) {
            scheduleReconnect();
        }
    }

    // ==================== 消息处理 ====================

    private void handleTextMessage(String text) {
        log("收到文本: " + text);
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            log("JSON 解析失败: " + text);
            return;
        }

        // A message without a non-empty string key is logged and dropped; for example,
        // {"key":"X","data":{}} reaches the handlers registered under X.
        String key = json.optString("key", "");
        if (key.isEmpty()) {
            log("消息缺少 key 字段: " + text);
            return;
        }

        // 心跳响应不需要分发
        if ("HEARTBEAT_ACK".equals(key)) {
            return;
        }

        // Handlers must accept a null keyName and null data.
        dispatchEvent(key, json.optString("keyName", null), json.optJSONObject("data"));
    }

    private void dispatchEvent(String key, String keyName, JSONObject data) {
        List<WeakReference<SocketEventHandler>> handlers = eventHandlers.get(key);
        if (handlers == null) {
            log("无处理器的事件: " + key);
            return;
        }

        // Live handlers are copied out under the lock and called after it is released, so a
        // handler can register or unregister without disturbing this iteration.
        List<SocketEventHandler> aliveHandlers = new ArrayList<>();
        synchronized (handlers) {
            Iterator<WeakReference<SocketEventHandler>> it = handlers.iterator();
            while (it.hasNext()) {
                SocketEventHandler handler = it.next().get();
                if (handler == null) {
                    // Cleared references are pruned here, but a list emptied this way stays in the
                    // map.
                    it.remove();
                } else {
                    aliveHandlers.add(handler);
                }
            }
        }

        log("分发事件: " + key + ", 处理器数量: " + aliveHandlers.size());
        for (SocketEventHandler handler : aliveHandlers) {
            // Each handler gets its own main-thread post, and all of them share the same data
            // object.
            mainHandler.post(() -> handler.onSocketEvent(key, keyName, data));
        }
    }

    // ==================== 心跳机制 ====================

    private void startHeartbeat() {
        // Cancels any previous heartbeat so that a reopen never leaves two running.
        stopHeartbeat();
        // The first beat comes 30 s after the open and each later one 30 s after the previous beat
        // ends; a beat is skipped while not CONNECTED.
        heartbeatFuture = scheduler.scheduleWithFixedDelay(
                () -> {
                    if (state == State.CONNECTED) {
                        try {
                            JSONObject ping = new JSONObject();
                            ping.put("code", 0);
                            ping.put("data", "HEARTBEAT");
                            send(ping.toString());
                        } catch (JSONException ignored) {
                        }
                    }
                },
                HEARTBEAT_INTERVAL_SEC,
                HEARTBEAT_INTERVAL_SEC,
                TimeUnit.SECONDS
        );
    }

    private void stopHeartbeat() {
        if (heartbeatFuture != null) {
            // false lets a beat that is already running finish; the state checks here and in send
            // cover that case.
            heartbeatFuture.cancel(false);
            heartbeatFuture = null;
        }
    }

    // ==================== 重连机制 ====================

    private void scheduleReconnect() {
        // The only caller is handleDisconnected, which already holds the manager lock.
        if (manualDisconnect || currentUrl == null) return;

        // After ten retries it stops; only connect or a return to the foreground starts a new
        // cycle.
        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            log("达到最大重连次数，停止重连");
            return;
        }

        // Delay is 2^attempts seconds capped at 30: attempts 1 to 4 wait 2, 4, 8 and 16 s, and
        // attempts 5 to 10 wait 30 s each.
        reconnectAttempts++;
        // 指数退避算法计算延迟时间
        long delay = Math.min((long) Math.pow(2, reconnectAttempts), MAX_RECONNECT_DELAY_SEC);
        log("计划第 " + reconnectAttempts + " 次重连，延迟: " + delay + "s");

        cancelReconnect();
        // The retry runs internalConnect on the scheduler thread, and that method takes the
        // manager lock itself.
        reconnectFuture = scheduler.schedule(this::internalConnect, delay, TimeUnit.SECONDS);
    }

    private void cancelReconnect() {
        if (reconnectFuture != null) {
            reconnectFuture.cancel(false);
            reconnectFuture = null;
        }
    }

    // ==================== 应用生命周期管理 ====================

    private void registerAppLifecycle(Context context) {
        if (lifecycleRegistered) return;

        Context appContext = context.getApplicationContext();
        // Without an Application context nothing is registered and the flag stays false, so a
        // later connect can try again.
        if (!(appContext instanceof Application)) return;

        lifecycleRegistered = true;
        ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                // Only the change from zero to one triggers a check, not every activity start.
                if (startedActivityCount == 1) {
                    onAppForeground();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                // Clamped so that an extra stop cannot push the count below zero and hold back the
                // next foreground event.
                if (startedActivityCount <= 0) {
                    startedActivityCount = 0;
                }
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * 应用进入前台时触发
     */
    private synchronized void onAppForeground() {
        log("回到前台，检查连接状态");
        // Reconnects with fresh backoff when the app returns while not CONNECTED, including after
        // the retry limit was reached; a socket that is still CONNECTING is replaced.
        if (!manualDisconnect && currentUrl != null && state != State.CONNECTED) {
            cancelReconnect();
            reconnectAttempts = 0;
            internalConnect();
        }
    }

    // ==================== 状态管理 ====================

    private void setState(State newState) {
        // Only real transitions are reported, and the listener captured here is the one that
        // receives the post, even if it is replaced before the post runs.
        if (state != newState) {
            state = newState;
            OnStateChangedListener listener = onStateChangedListener;
            if (listener != null) {
                mainHandler.post(() -> listener.onStateChanged(newState));
            }
        }
    }

    private void log(String message) {
        // The flag is public and on by default, so full message bodies are logged unless a caller
        // turns it off.
        if (debugLogEnabled) {
            Log.d(TAG, message);
        }
    }
}
