package com.melnemex.sdk.cb1100au;

import com.melnemex.sdk.cb1100au.internal.WpCB1100AUDataSender;
import com.melnemex.sdk.common.WpDeviceConnection;

/**
 * <p>WpKit to WpCBAudioUnit 获取设备信息，设置设备信息</p>
 * <p>1. 调用 {@link #initCache(int)} 初始化缓存</p>
 * <p>2. 调用update方法</p>
 * <p>3. 调用save方法</p>
 * @apiNote api
 * <pre>
 *     1. updateEQData:设置EQ参数
 *     2. updateAdcEQData:设置ADCEQ参数
 *     3. updateEQ2Register:将EQ参数更新到设备寄存器,仅更新输出EQ有效
 *     4. updateAdcEQ2Register:将ADC EQ参数更新到设备寄存器,更新ADC EQ
 *     5. saveEQ2Flash:将EQ参数保存到设备FLASH,仅在最后调用一次
 *     6. saveAdcEQ2Flash: 将ADC EQ参数保存到设备FLASH,仅在最后调用一次
 *     7. readEQData:读取输出EQ参数
 *     8. readAdcEQData:读取ADC EQ参数
 *     9. resetEQ2Default:将EQ参数还原至默认值,此接口仅设置内存默认值,需手动调用更新接口才可更新
 *     10. resetAdcEQ2Default:将ADC-EQ参数还原至默认值,此接口仅设置内存默认值,需手动调用更新接口才可更新
 *     11. updateADCOffset:更新ADC偏移值
 *     12. readADCOffset:读取ADC偏移值
 *     13. updateDACOffset :更新DAC偏移值
 *     14. readDACOffset:读取DAC偏移值
 *     15. readFwVersionWithRetry:读取固件版本号
 *     16. writeENCStatus:设置系统ENC通话状态 否/是 true/false
 *     17. readENCStatus :读取系统ENC通话状态
 *     18. writeMonitorStatus:设置监听参数开关
 *     19. readMonitorStatus:读取监听参数开关
 *     20. writeDACWorkMode:设置DAC工作模式
 *     21. readDACWorkMode:读取DAC工作模式
 *     22. writeOutputMode:设置输出模式
 *     23. readOutputMode:读取输出模式
 *     24. writeFilterMode :设置滤波模式
 *     25. readFilterMode:读取滤波模式
 *     26. writeSoundControlData:设置音轨控制,Left 1 Right 2 Mix 0
 *     27. readLeftSoundControlData:获取设备左声道控制
 *     28. readRightSoundControlData :获取设备右声道控制
 *     29. clearDeviceData:清除设备数据,仅开发模式有效
 *     30. writeReverbSettings:设置音效混响等级
 *     31. readReverbSettings:读取音效混响等级
 *     32. write3DModeSwitch:设置音效立体声开关
 *     33. read3DModeSwitch:读取音效立体声开关
 *     34. write3DModeType:设置音效立体声类型
 *     35. read3DModeType:读取音效立体声类型
 *     36. write3DModeGain:设置音效立体声增益
 *     37. read3DModeGain:获取音效立体声增益
 *     38. writeSoundSourcePosition:设置音效声源位置,使用2D球坐标系，以Y轴为旋转轴，XZ轴为平面
 *     39. readSoundSourcePosition:获取音效声源位置
 *     40. restoreDefaultEffectSettings:恢复默认效果设置
 *     41. setEq:设置 eq 参数
 *     42. setEqByParams:设置 自定义EQ 参数
 *     43. setEqInfo:仅内部调用
 *     44. saveEqInfo:仅内部调用
 *     45. saveEqTagOnly:仅内部调用
 *     46. readEqTagId:读取里的tagId
 * </pre>
 */
public class WpCB1100AUDeviceApi {

    // 设备数据发送者
    private final WpCB1100AUDataSender dataSender;

    public WpCB1100AUDeviceApi(WpDeviceConnection connection) {
        // Every method below delegates to this sender, and nothing else in this class calls
        // initDeviceConnection, so the connection given here is the one all commands of this
        // object go through.
        dataSender = WpCB1100AUDataSender.getInstance();
        dataSender.initDeviceConnection(connection);
    }

    /**
     * <p>修改说明：初始化命令字缓存。</p>
     *
     * <p>注意：
     * <ul>
     * <li>如果初始化时设置的总命令数量小于实际调用的方法数量，则会有部分数据因为缓存区满了而起不到作用。</li>
     * </ul>
     * </p>
     *
     * @param max 最大发送命令数。
     */
    public void initCache(int max) {
        // Call this before any update or save method. max bounds the commands held, so size it for
        // the whole batch: five updateEQData calls, then updateEQ2Register and saveEQ2Flash, need
        // max of at least 7.
        dataSender.initCache(max);
    }

    /**
     * <p>修改说明：修改EQ数据。</P>
     *
     * @param filterIdx     频带索引 (0-based)。
     * @param freq          频点：10 <= freq <= 24000。
     * @param gain          增益-单位db：-12 <= gain <= 12。
     * @param q             Q值：0.1 <= q <= 10.0。
     * @param type          滤波器类型 (UI 类型值)。
     * @param totalGain     全局总增益偏移 (dB)。
     * @param selectedIndex 当前选中的 EQ 索引。
     * @param callback      接口回调。
     */
    public void updateEQData(int filterIdx, int freq, double gain, double q, int type,
                             int totalGain, int selectedIndex, WpCB1100AUDeviceCallback callback) {
        // Sets one band's values only; updateEQ2Register pushes them into the device registers and
        // saveEQ2Flash keeps them in flash. freq is an int, so only whole hertz are possible, while
        // gain and q accept fractions such as -3.5 dB or 0.7.
        dataSender.updateEQData(filterIdx, freq, gain, q, type, totalGain, selectedIndex, callback);
    }

    /**
     * <p>修改说明：修改ADC EQ数据。</P>
     *
     * @param filterIdx     频带索引 (0-based)。
     * @param freq          频点：10 <= freq <= 24000。
     * @param gain          增益-单位db：-12 <= gain <= 12。
     * @param q             Q值：0.1 <= q <= 10.0。
     * @param type          滤波器类型 (UI 类型值)。
     * @param totalGain     全局总增益偏移 (dB)。
     * @param selectedIndex 当前选中的 EQ 索引。
     * @param callback      接口回调。
     */
    public void updateAdcEQData(int filterIdx, int freq, double gain, double q, int type,
                                int totalGain, int selectedIndex, WpCB1100AUDeviceCallback callback) {
        // ADC counterpart of updateEQData with the same parameters; apply it with
        // updateAdcEQ2Register and keep it with saveAdcEQ2Flash.
        dataSender.updateAdcEQData(filterIdx, freq, gain, q, type, totalGain, selectedIndex, callback);
    }

    /**
     * <p>修改说明：更新EQ数据到寄存器，立刻会有效果。</p>
     *
     * <p>注意：
     * <ul>
     * <li>此接口会同步修改左右声道的EQ。</li>
     * <li>需要保存到设备的Flash中则需同调用saveEQ2Flash。</li>
     * </ul>
     * </p>
     *
     * @param callback 接口回调。
     */
    public void updateEQ2Register(WpCB1100AUDeviceCallback callback) {
        // The overload below also stores the selected EQ index before writing.
        dataSender.updateEQ2Register(callback);
    }

    /**
     * <p>修改说明：更新EQ数据到寄存器，立刻会有效果。</p>
     *
     * @param selectedIndex 当前选中的 EQ 索引。
     * @param callback      接口回调。
     */
    public void updateEQ2Register(int selectedIndex, WpCB1100AUDeviceCallback callback) {
        dataSender.updateEQ2Register(selectedIndex, callback);
    }

    /**
     * <p>修改说明：更新ADC EQ数据到寄存器，立刻会有效果。</p>
     *
     * <p>注意：
     * <ul>
     * <li>此接口会同步修改左右声道的ADC EQ。</li>
     * <li>需要保存到设备的Flash中则需同调用saveAdcEQ2Flash。</li>
     * </ul>
     * </p>
     *
     * @param callback 接口回调。
     */
    public void updateAdcEQ2Register(WpCB1100AUDeviceCallback callback) {
        dataSender.updateAdcEQ2Register(callback);
    }

    /**
     * <p>修改说明：更新ADC EQ数据到寄存器，立刻会有效果。</p>
     *
     * @param selectedIndex 当前选中的 EQ 索引。
     * @param callback      接口回调。
     */
    public void updateAdcEQ2Register(int selectedIndex, WpCB1100AUDeviceCallback callback) {
        dataSender.updateAdcEQ2Register(selectedIndex, callback);
    }

    /**
     * <p>修改说明：保存EQ信息到设备的FLash中。</p>
     *
     * @param callback 接口回调。
     */
    public void saveEQ2Flash(WpCB1100AUDeviceCallback callback) {
        // Flash is written once, after the last register update of a batch, following the call
        // order in the class notes.
        dataSender.saveEQ2Flash(callback);
    }

    /**
     * <p>修改说明：保存EQ信息到设备的FLash中。</p>
     *
     * @param selectedIndex 当前选中的 EQ 索引。
     * @param callback      接口回调。
     */
    public void saveEQ2Flash(int selectedIndex, WpCB1100AUDeviceCallback callback) {
        dataSender.saveEQ2Flash(selectedIndex, callback);
    }

    /**
     * <p>修改说明：保存ADC EQ信息到设备的FLash中。</p>
     *
     * @param callback 接口回调。
     */
    public void saveAdcEQ2Flash(WpCB1100AUDeviceCallback callback) {
        // Same rule as saveEQ2Flash: once, after the last updateAdcEQ2Register.
        dataSender.saveAdcEQ2Flash(callback);
    }

    /**
     * <p>修改说明：保存ADC EQ信息到设备的FLash中。</p>
     *
     * @param selectedIndex 当前选中的 EQ 索引。
     * @param callback      接口回调。
     */
    public void saveAdcEQ2Flash(int selectedIndex, WpCB1100AUDeviceCallback callback) {
        dataSender.saveAdcEQ2Flash(selectedIndex, callback);
    }

    /**
     * <p>修改说明：读取EQ数据信息。</p>
     *
     * @param channel  通道 0：左右声道都读取。1：左声道读取。2：右声道读取。
     * @param callback 接口回调。
     */
    public void readEQData(int channel, WpCB1100AUDeviceCallback callback) {
        // channel 0 reads both sides; results arrive through the callback, not as a return value.
        dataSender.readEQData(channel, callback);
    }

    /**
     * <p>修改说明：读取ADC-EQ数据信息。</p>
     *
     * @param channel  通道 0：左右声道都读取。1：左声道读取。2：右声道读取。
     * @param callback 接口回调。
     */
    public void readAdcEQData(int channel, WpCB1100AUDeviceCallback callback) {
        dataSender.readAdcEQData(channel, callback);
    }

    /**
     * <p>注意：</p>
     * <ul>
     * <li>此接口会同步修改左右声道的EQ。</li>
     * <li>此接口仅设置内存默认值,需手动调用{@link #updateEQ2Register(WpCB1100AUDeviceCallback)}接口才可更新。</li>
     * </ul>
     *
     * <p>修改说明：重置EQ到默认状态。</p>
     *
     * @param callback 接口回调。
     */
    public void resetEQ2Default(WpCB1100AUDeviceCallback callback) {
        // Memory only: the device registers keep the old EQ until updateEQ2Register runs, and
        // flash keeps it until saveEQ2Flash.
        dataSender.resetEQ2Default(callback);
    }

    /**
     * <p>注意：</p>
     * <ul>
     * <li>同步内存默认值{@link #resetEQ2Default(WpCB1100AUDeviceCallback)}。</li>
     * <li>同步到寄存器{@link #updateEQ2Register(WpCB1100AUDeviceCallback)}。</li>
     * <li>保存到设备的Flash{@link #saveEQ2Flash(int, WpCB1100AUDeviceCallback)}。</li>
     * </ul>
     *
     * <p>修改说明：重置EQ到出厂状态。</p>
     *
     * @param callback 接口回调。
     */
    public void resetFactoryEQ(WpCB1100AUDeviceCallback callback) {
        // Unlike resetEQ2Default, this covers memory, registers and flash in one call, so the
        // defaults replace whatever EQ was saved before.
        dataSender.resetFactoryEQ(callback);
    }

    /**
     * <p>注意：</p>
     * <ul>
     * <li>此接口会同步修改左右声道的EQ。</li>
     * <li>此接口仅设置内存默认值,需手动调用{@link #updateAdcEQ2Register(WpCB1100AUDeviceCallback )}接口才可更新。</li>
     * </ul>
     *
     * <p>修改说明：重置ADC EQ到默认状态。</p>
     *
     * @param callback 接口回调。
     */
    public void resetAdcEQ2Default(WpCB1100AUDeviceCallback callback) {
        // Memory only, like resetEQ2Default; follow with updateAdcEQ2Register, and saveAdcEQ2Flash
        // to keep it.
        dataSender.resetAdcEQ2Default(callback);
    }

    /**
     * @param offet    偏移值：-99 db <= offet <= 24 db。
     * @param callback 接口回调。
     */
    public void updateADCOffset(float offet, WpCB1100AUDeviceCallback callback) {
        // The ADC offset is a float, so fractional dB values such as -3.5 can be sent; the DAC
        // setter below takes an int over the same -99 to 24 dB range.
        dataSender.updateADCOffset(offet, callback);
    }

    /**
     * @param callback 接口回调。
     */
    public void readADCOffset(WpCB1100AUDeviceCallback callback) {
        dataSender.readADCOffset(callback);
    }

    /**
     * @param offet    偏移值：-99 db <= offet <= 24 db。
     * @param callback 接口回调。
     */
    public void updateDACOffset(int offet, WpCB1100AUDeviceCallback callback) {
        // offet is an int here, so only whole dB steps from -99 to 24.
        dataSender.updateDACOffset(offet, callback);
    }

    /**
     * @param callback 接口回调。
     */
    public void readDACOffset(WpCB1100AUDeviceCallback callback) {
        dataSender.readDACOffset(callback);
    }

    /**
     * @param maxRetry 绑定fw版本时最大尝试次数
     * @param callback 接口回调。
     */
    public void readFwVersionWithRetry(int maxRetry, WpCB1100AUDeviceCallback callback) {
        // maxRetry bounds how many times the firmware version read is attempted.
        dataSender.readFwVersionWithRetry(maxRetry, callback);
    }

    /**
     * <p>修改说明：设置降噪参数</p>
     *
     * @param enable      是否开启。
     * @param tmpCallback 接口回调。
     */
    public void writeENCStatus(boolean enable, WpCB1100AUDeviceCallback tmpCallback) {
        dataSender.writeENCStatus(enable, tmpCallback);
    }

    /**
     * <p>修改说明：获取当前降噪参数</p>
     *
     * @param tmpCallback 接口回调。
     */
    public void readENCStatus(WpCB1100AUDeviceCallback tmpCallback) {
        dataSender.readENCStatus(tmpCallback);
    }

    /**
     * <p>修改说明：设置监听参数</p>
     *
     * @param enable      是否开启。
     * @param tmpCallback 接口回调。
     */
    public void writeMonitorStatus(boolean enable, WpCB1100AUDeviceCallback tmpCallback) {
        dataSender.writeMonitorStatus(enable, tmpCallback);
    }

    /**
     * <p>修改说明：获取当前监听参数</p>
     *
     * @param tmpCallback 接口回调。
     */
    public void readMonitorStatus(WpCB1100AUDeviceCallback tmpCallback) {
        dataSender.readMonitorStatus(tmpCallback);
    }

    /**
     * <p>修改说明：设置DAC工作模式</p>
     *
     * @param dacWorkMode DAC工作模式。
     * @param callback    接口回调。
     */
    public void writeDACWorkMode(int dacWorkMode, WpCB1100AUDeviceCallback callback) {
        dataSender.writeDACWorkMode(dacWorkMode, callback);
    }

    /**
     * <p>修改说明：获取DAC工作模式</p>
     *
     * @param callback 接口回调。
     */
    public void readDACWorkMode(WpCB1100AUDeviceCallback callback) {
        dataSender.readDACWorkMode(callback);
    }

    /**
     * <p>修改说明：设置输出模式</p>
     *
     * @param outMode  输出模式。
     * @param callback 接口回调。
     */
    public void writeOutputMode(int outMode, WpCB1100AUDeviceCallback callback) {
        dataSender.writeOutputMode(outMode, callback);
    }

    /**
     * <p>修改说明：获取输出模式</p>
     *
     * @param callback 接口回调。
     */
    public void readOutputMode(WpCB1100AUDeviceCallback callback) {
        dataSender.readOutputMode(callback);
    }

    /**
     * <p>修改说明：设置滤波模式</p>
     *
     * @param filtterMode 滤波模式。
     * @param callback    接口回调。
     */
    public void writeFilterMode(int filtterMode, WpCB1100AUDeviceCallback callback) {
        dataSender.writeFilterMode(filtterMode, callback);
    }

    /**
     * <p>修改说明：获取滤波模式</p>
     *
     * @param callback 接口回调。
     */
    public void readFilterMode(WpCB1100AUDeviceCallback callback) {
        dataSender.readFilterMode(callback);
    }

    /**
     * <p>修改说明：设置音轨，左1，右2 混0</p>
     *
     * @param soundMode 音轨模式。
     * @param callback  接口回调。
     */
    public void writeSoundControlData(int soundMode, WpCB1100AUDeviceCallback callback) {
        // Only one mode is written, yet reading it back is split into the left and right reads
        // below.
        dataSender.writeSoundControlData(soundMode, callback);
    }

    /**
     * <p>修改说明：获取左声道音轨</p>
     *
     * @param callback 接口回调。
     */
    public void readLeftSoundControlData(WpCB1100AUDeviceCallback callback) {
        dataSender.readLeftSoundControlData(callback);
    }

    /**
     * <p>修改说明：获取右声道音轨</p>
     *
     * @param callback 接口回调。
     */
    public void readRightSoundControlData(WpCB1100AUDeviceCallback callback) {
        dataSender.readRightSoundControlData(callback);
    }

    /**
     * <p>注意：</p>
     * <ul>
     * <li>此接口仅供开发调试，表现为设备进入工厂模式；</li>
     * </ul>
     *
     * <p>修改说明：清除设备数据。</p>
     *
     * @param callback 接口回调。
     */
    public void clearDeviceData(WpCB1100AUDeviceCallback callback) {
        dataSender.clearDeviceData(callback);
    }

    /**
     * <p>修改说明：设置音效混响参数</p>
     *
     * @param reverberationEnable false 关 true 开
     * @param reverberationLevel  混响等级
     * @param callback            接口回调。
     */
    public void writeReverbSettings(boolean reverberationEnable, int reverberationLevel, WpCB1100AUDeviceCallback callback) {
        // Switch and level go in one call, so a level value is sent even when reverberationEnable
        // is false.
        dataSender.writeReverbSettings(reverberationEnable, reverberationLevel, callback);
    }

    /**
     * <p>修改说明：获取音效混响参数</p>
     *
     * @param callback 接口回调。
     */
    public void readReverbSettings(WpCB1100AUDeviceCallback callback) {
        dataSender.readReverbSettings(callback);
    }

    /**
     * <p>修改说明：设置音效3D模式 开关</p>
     *
     * @param enable   是否开启。
     * @param callback 接口回调。
     */
    public void write3DModeSwitch(boolean enable, WpCB1100AUDeviceCallback callback) {
        dataSender.write3DModeSwitch(enable, callback);
    }

    /**
     * <p>修改说明：获取音效3D模式 开关</p>
     *
     * @param callback 接口回调。
     */
    public void read3DModeSwitch(WpCB1100AUDeviceCallback callback) {
        dataSender.read3DModeSwitch(callback);
    }

    /**
     * <p>修改说明：设置音效3D模式类型</p>
     *
     * @param modeType 3D模式类型。
     * @param callback 接口回调。
     */
    public void write3DModeType(int modeType, WpCB1100AUDeviceCallback callback) {
        dataSender.write3DModeType(modeType, callback);
    }

    /**
     * <p>修改说明：获取音效3D模式类型</p>
     *
     * @param callback 接口回调。
     */
    public void read3DModeType(WpCB1100AUDeviceCallback callback) {
        dataSender.read3DModeType(callback);
    }

    /**
     * <p>修改说明：设置3D模式下增益</p>
     *
     * @param modeGain 3D模式增益。
     * @param callback 接口回调。
     */
    public void write3DModeGain(int modeGain, WpCB1100AUDeviceCallback callback) {
        dataSender.write3DModeGain(modeGain, callback);
    }

    /**
     * <p>修改说明：获取3D模式下增益</p>
     *
     * @param callback 接口回调。
     */
    public void read3DModeGain(WpCB1100AUDeviceCallback callback) {
        dataSender.read3DModeGain(callback);
    }

    /**
     * 设置音源位置
     *
     * @param channel  通道。
     * @param angle    角度。
     * @param callback 接口回调。
     */

    public void writeSoundSourcePosition(int channel, int angle, WpCB1100AUDeviceCallback callback) {
        dataSender.writeSoundSourcePosition(channel, angle, callback);
    }

    /**
     * <p>修改说明：获取音源位置</p>
     *
     * @param position 位置
     * @param callback 接口回调。
     */
    public void readSoundSourcePosition(int position, WpCB1100AUDeviceCallback callback) {
        dataSender.readSoundSourcePosition(position, callback);
    }

    /**
     * <p>修改说明：设置默认音效参数</p>
     *
     * @param callback 接口回调。
     */
    public void restoreDefaultEffectSettings(WpCB1100AUDeviceCallback callback) {
        dataSender.restoreDefaultEffectSettings(callback);
    }

    /**
     * <p>修改说明：设置 eq 参数</P>
     *
     * @param totalGainDb 全局总增益 (dB)。
     * @param coeffs      每个频带的 eq 系数数组。
     * @param callback    回调。
     */
    public void setEq(int totalGainDb, int[][] coeffs, WpCB1100AUDeviceCallback callback) {
        dataSender.setEq(totalGainDb, coeffs, callback);
    }

    /**
     * <p>修改说明：设置 自定义 eq 参数</P>
     *
     * @param totalGainDb 全局总增益 (dB)。
     * @param freqs eq 频点数组。
     * @param qs eq Q值数组。
     * @param gains eq 增益数组。
     * @param types eq 滤波器类型数组。
     * @param lpfByPass eq 低通旁路标志数组。
     * @param callback 回调。
     */
    public void setEqByParams(int totalGainDb, int[] freqs, double[] qs, double[] gains,
                              int[] types, boolean[] lpfByPass, WpCB1100AUDeviceCallback callback) {
        // Each array holds one value per band, so keep all five the same length.
        dataSender.setEqByParams(totalGainDb, freqs, qs, gains, types, lpfByPass, callback);
    }

    /**
     * <p>仅内部调用</p>
     *
     * @param callback 回调。
     */
    public void setEqInfo(WpCB1100AUDeviceCallback callback) {
        dataSender.setEqInfo(callback);
    }

    /**
     * <p>仅内部调用</p>
     *
     * @param callback 回调。
     */
    public void saveEqInfo(WpCB1100AUDeviceCallback callback) {
        dataSender.saveEqInfo(callback);
    }

    /**
     * <p>仅内部调用</p>
     *
     * @param selectedIndex 当前选中的 EQ 索引。
     * @param save 是否保存到 Flash。
     * @param callback 回调。
     */
    public void saveEqTagOnly(int selectedIndex, boolean save, WpCB1100AUDeviceCallback callback) {
        dataSender.saveEqTagOnly(selectedIndex, save, callback);
    }

    /**
     * <p>仅内部调用</p>
     *
     * @param callback 回调。
     */
    public void readEqTagId(WpCB1100AUDeviceCallback callback) {
        dataSender.readEqTagId(callback);
    }
}
