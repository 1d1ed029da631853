/*
 * Holds one process-wide OTA flag; volatile makes writes visible across threads, and since there
 * is no counter, a single finish clears it however many starts came before.
 */
package com.cynevan.musicbox.manager;

/**
 * 固件升级（OTA）进行中的全局标记。
 * <p>
 * 新页面直接读写字段 {@link #isOtaInProgress}，旧页面通过同名静态方法读取；两者是同一个值。
 */
public class OtaManager {

    /** 升级进行中为 true；升级页开始刷写时置位，结束、失败或取消时清除。 */
    public static volatile boolean isOtaInProgress = false;

    private OtaManager() {
    }

    public static boolean isOtaInProgress() {
        return isOtaInProgress;
    }

    // 开始升级
    public static void startOtaProcess() {
        isOtaInProgress = true;
    }

    // 升级结束（成功、失败或取消）
    public static void finishOtaProcess() {
        isOtaInProgress = false;
    }
}
