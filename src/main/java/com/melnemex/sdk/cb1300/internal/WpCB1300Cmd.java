/*
 * Holds int command codes that name device operations, with nothing else in the class. The values
 * are not contiguous: 14, 22 to 25 and 27 to 33 are skipped. The 3D and reverb group starts at 34,
 * followed by a single HID code at 96 and a clear-data code at 99.
 */
package com.melnemex.sdk.cb1300.internal;

class WpCB1300Cmd {
    /**
     * Codes 0 through 12 have the same numbers as the MB_CMD_ constants in WpCB1300Constants, so
     * the two sets agree on that range.
     */
    public static final int RW_REGISTER = 0;
    public static final int SAVE_EQ_TO_FLASH = 1;
    public static final int RW_ADC_OFFSET = 2;
    public static final int RW_DAC_OFFSET = 3;
    public static final int SAVE_ADC_DAC_OFFSET = 4;
    public static final int ERASE_FLASH = 5;
    public static final int RW_ADC_VOLUME = 6;
    public static final int RW_DAC_VOLUME = 7;
    public static final int RW_I2C = 8;
    public static final int RW_EQ_DATA = 9;
    public static final int SAVE_EQ_TO_REGISTER = 10;
    public static final int RW_I2S = 11;
    public static final int RW_FW_VERSION = 12;
    public static final int START_OTA_MODE = 13;
    public static final int RW_DAC_WORK_MODE = 15;
    public static final int RW_DAC_OUTPUT_MODE = 16;
    public static final int RW_SOUND_STRACK = 17;
    public static final int RW_ENC_MODE = 18;
    public static final int RW_FILTER_MODE = 19;
    public static final int RW_LEFT_SOUND_MODE = 20;
    public static final int RW_RIGHT_SOUND_MODE = 21;
    public static final int RW_ADC_EQ_DATA = 26;

    //    -------------------- 3D, reverb 音效控制---------------------
    public static final int RW_3D_MODE_SWITCH = 34; // 3D 音效开关
    public static final int RW_3D_MODE_TYPE = 35; // 3D 音效模式
    public static final int RW_3D_MODE_GAIN = 36; //3D 音效强度
    public static final int RW_SOUND_POSITION = 37; // 调用立体场
    public static final int RW_REVERB_SWITCH = 38;
    public static final int RW_REVERB_LEVEL = 38;

    //    --------------------  HID -----------------------------------
    public static final int RW_HID_MONITOR_STATUS = 96;

    /**
     * Highest code in the class, kept apart from the HID code at 96.
     */
    public static final int RW_CLEAR_DEVICE_DATA = 99;
}
