/*
 * Passes payment results between components through static state guarded by the class lock.
 * dispatch either delivers a result to the single listener or stores the latest one for
 * consumePending.
 */
package com.cynevan.musicbox.wxpay;

/**
 * 微信支付结果在 WXPayEntryActivity（微信回调页）与 FlutterEngineManager 之间传递。
 * 有监听时直接回调；没有监听（例如 Flutter 页面尚未回到前台）时暂存最近一次结果，
 * 由 consumePending 取走。
 */
public final class WxPayResultBus {

    /**
     * 支付结果监听，参数与微信 BaseResp 的 errCode、errStr、transaction 相同。
     */
    public interface Listener {
        void onResult(int errCode, String errStr, String transaction);
    }

    /**
     * 暂存的一次支付结果。
     */
    public static final class Result {
        public final int errCode;
        public final String errStr;
        public final String transaction;

        Result(int errCode, String errStr, String transaction) {
            this.errCode = errCode;
            this.errStr = errStr;
            this.transaction = transaction;
        }
    }

    /**
     * Both fields are guarded by the class lock, which the static synchronized methods and the
     * block in dispatch share.
     */
    private static Listener sListener;
    private static Result sPending;

    private WxPayResultBus() {
    }

    /**
     * 设置或清除（传 null）监听。只保留一个监听，后设置的替换先前的。
     */
    public static synchronized void setListener(Listener listener) {
        // Setting a listener does not deliver a stored result. Call consumePending afterwards to
        // pick it up.
        sListener = listener;
    }

    /**
     * 分发一次支付结果：有监听时交给监听并丢弃暂存结果，否则暂存（覆盖更早的一次）。
     * 监听在锁外调用。
     */
    public static void dispatch(int errCode, String errStr, String transaction) {
        Listener listener;
        synchronized (WxPayResultBus.class) {
            listener = sListener;
            if (listener == null) {
                // A later undelivered result overwrites an earlier one, so only the latest is
                // kept.
                sPending = new Result(errCode, errStr, transaction);
                return;
            }
            sPending = null;
        }
        // Called outside the lock so a slow listener does not block setListener or consumePending
        // on other threads.
        listener.onResult(errCode, errStr, transaction);
    }

    /**
     * 取走暂存的结果并清空；没有时返回 null。
     */
    public static synchronized Result consumePending() {
        Result pending = sPending;
        sPending = null;
        return pending;
    }

    /**
     * 微信支付 errCode 的说明：0 成功，-1 错误，-2 用户取消。
     */
    public static String describe(int errCode) {
        switch (errCode) {
            case 0:
                return "支付成功（0）";
            case -1:
                return "支付失败（-1）：签名、AppID 或参数错误";
            case -2:
                return "已取消支付（-2）";
            default:
                // Any other code falls through to here and is shown by its number.
                return "支付未完成（errCode=" + errCode + "）";
        }
    }
}
