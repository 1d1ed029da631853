package com.valrivan.sdk.musicbox;

/**
 * 通用的回调接口
 */
public interface IMBDataCallback {

    /**
     * 数据写入结果回调。（配合writeAsync函数使用）
     * @param cmd 指令
     * @param result 结果
     */
    void onMBDataWriteResult(int cmd, int result);

    /**
     * 读取到数据的结果回调。
     * @param cmd 指令
     * @param result 结果
     * @param data 数据
     */
    void onMBDataReadResult(int cmd, int result, byte[] data);


    /**
     * 读取到DAC的结果回调。
     * @param cmd 指令
     * @param value 模拟电压量化值
     */
    void onReadDACData(int cmd, int value);

    /**
     * 读取到ADC的结果回调。
     * @param cmd 指令
     * @param value 模拟电压量化值
     */
    void onReadADCData(int cmd, int value);
}
