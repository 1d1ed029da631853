package com.melnemex.sdk.cb1100au;

/**
 * <p>设置设备参接口回调。</p>
 * @apiNote
 * <pre>
 *     1. onMBDataReadResult：读取数据
 *     2. onMBDataWriteResult:写入数据
 *     3. onWriteWorkModeData:设置 DAC 工作模式
 *     4. onReadWorkModeData:读取 DAC 工作模式
 *     5. onWriteOutputModeData:设置输出模式
 *     6. onReadOutputModeData:读取输出模式
 *     7. onWriteFilterModeData:设置滤波模式
 *     8. onReadFilterModeData:读取滤波模式
 *     9. onWriteLeftSoundTrackModeData:设置左音道控制
 *     10. onWriteRightSoundTrackModeData:设置右音道控制
 *     11. onReadLeftSoundTrackModeData:读取左音道控制
 *     12. onReadRightSoundTrackModeData:读取右音道控制
 *     13. onWriteSoundTrackModeData:设置音道控制
 *     14. onReadSoundTrackModeData:读取音道控制
 *     15. onReadADCData:读取 ADC 数据
 *     16. onReadDACData:读取 DAC 数据
 *     17. onReadENCData:读取噪声消除数据
 *     18. onWriteENCData:写入噪声消除数据
 *     19. onReverbSettingsResult:混响设置
 *     20. onReverbSwitchResult:开启或关闭混响
 *     21. onReverbLevelResult:混音等级
 *     22. on3DModeSwitchResult:设置音效立体声开关
 *     23. on3DModeTypeResult:设置音效立体声类型
 *     24. on3DModeGainResult:设置音效立体声增益
 *     25. onSoundPositionResult:设置音效声源位置
 *     26. onRestoreDefaultEffectSettingsResult:恢复默认效果设置
 * </pre>
 */
public interface WpCB1100AUDeviceCallback {
    /**
     * Every method here is abstract, so an implementation must supply all of them, including
     * callbacks for features it never uses. This is the generic read path: the payload comes back
     * as raw bytes tagged with dataType, and turning them into values is left to the implementer.
     */
    void onMBDataReadResult(int dataType, int result, byte[] data);

    /**
     * Write acknowledgements carry only the data type and the result, no payload; to check what
     * the device now holds, issue the matching read.
     */
    void onMBDataWriteResult(int dataType, int result);

    // 设置 DAC 工作模式
    void onWriteWorkModeData(int result, int data);

    // 读取 DAC 工作模式
    void onReadWorkModeData(int result, int data);

    // 设置输出模式
    void onWriteOutputModeData(int result, int data);

    // 读取输出模式
    void onReadOutputModeData(int result, int data);

    // 设置滤波模式
    void onWriteFilterModeData(int result, int data);

    // 读取滤波模式
    void onReadFilterModeData(int result, int data);

    // 设置左音道控制
    void onWriteLeftSoundTrackModeData(int result, int data);

    // 设置右音道控制
    void onWriteRightSoundTrackModeData(int result, int data);

    // 读取左音道控制
    void onReadLeftSoundTrackModeData(int result, int data);

    // 读取右音道控制
    void onReadRightSoundTrackModeData(int result, int data);

    // 设置音道控制
    void onWriteSoundTrackModeData(int result, int data);

    // 读取音道控制
    void onReadSoundTrackModeData(int result, int modeCB, int left, int right);

    // 读取 ADC 数据
    void onReadADCData(int result, int data);

    // 读取 DAC 数据
    void onReadDACData(int result, int data);

    // 读取 降噪功能
    void onReadENCData(int result, int data);

    // 写入降噪功能
    void onWriteENCData(int result, int data);

    /**
     * 设置混响参数
     * @param result 设置结果
     * @param opCode 混响开关
     * @param level 参数值
     */
    void onReverbSettingsResult(int result, boolean opCode, int level);

    /**
     * 混音开关结果
     * @param result 设置结果
     * @param enable 混音开关：true-开启，false-关闭
     */
    void onReverbSwitchResult(int result, boolean enable);

    /**
     * 混音等级
     * @param result 设置结果
     * @param level 混音等级
     */
    void onReverbLevelResult(int result, int level);

    /**
     * 设置立体声开关结果
     * @param result 设置结果
     * @param enable 立体声开关：true-开启，false-关闭
     */
    void on3DModeSwitchResult(int result, boolean enable);

    /**
     * 设置立体声类型结果
     * @param result 设置结果
     * @param type 立体声类型
     */
    void on3DModeTypeResult(int result, int type);

    /**
     * 设置立体声增益结果
     * @param result 设置结果
     * @param gain 立体声增益
     */
    void on3DModeGainResult(int result, int gain);

    /**
     * 设置音源位置结果
     * @param result 设置结果
     * @param dir 使用2D球坐标系，以Y轴为旋转轴，XZ轴为平面
     * @param distance 球坐标系中的半径距离或仰角
     */
    void onSoundPositionResult(int result, int dir, int distance);

    /**
     * 恢复默认效果设置结果
     * @param result 设置结果
     */
    void onRestoreDefaultEffectSettingsResult(int result);
}
