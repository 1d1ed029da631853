/*
 * Holds named integer command codes from 0x00 to 0x63 as public static final constants; with no
 * state or methods, callers read the values directly as MBCmd.NAME.
 */
package com.cynevan.musicbox.manager.device.cb;

public class MBCmd {

    /**
     * The only code at zero; the remaining codes start at 0x01.
     */
    public static final int RW_REGISTER = 0x00;

    public static final int SAVE_EQ_TO_FLASH = 0x01;
    public static final int RW_ADC_OFFSET = 0x02;
    public static final int RW_DAC_OFFSET = 0x03;
    public static final int SAVE_ADC_DAC_OFFSET = 0x04;
    public static final int ERASE_FLASH = 0x05;
    public static final int RW_ADC_VOLUME = 0x06;
    public static final int RW_DAC_VOLUME = 0x07;
    public static final int RW_I2C = 0x08;
    public static final int RW_EQ_DATA = 0x09;
    public static final int SAVE_EQ_TO_REGISTER = 0x0A;
    public static final int RW_I2S = 0x0B;
    public static final int RW_FW_VERSION = 0x0C;
    public static final int START_OTA_MODE = 0x0D;
    /**
     * 0x0E is unassigned between START_OTA_MODE and this code, as are 0x16 to 0x19 and 0x1B to
     * 0x21 further down.
     */
    public static final int RW_DAC_WORK_MODE = 0x0F;
    public static final int RW_DAC_OUTPUT_MODE = 0x10;
    public static final int RW_SOUND_STRACK = 0x11;
    public static final int RW_ENC_MODE = 0x12;
    public static final int RW_FILTER_MODE = 0x13;
    public static final int RW_LEFT_SOUND_MODE = 0x14;
    public static final int RW_RIGHT_SOUND_MODE = 0x15;
    public static final int RW_ADC_EQ_DATA = 0x1A;
    public static final int RW_3D_MODE_SWITCH = 0x22;
    public static final int RW_3D_MODE_TYPE = 0x23;
    public static final int RW_3D_MODE_GAIN = 0x24;
    public static final int RW_SOUND_POSITION = 0x25;
    public static final int RW_REVERB_LEVEL = 0x26;
    /**
     * Same value, 0x26, as RW_REVERB_LEVEL, so comparing a received code cannot tell these two
     * apart, and they cannot both be case labels in one switch.
     */
    public static final int RW_REVERB_SWITCH = 0x26;
    /**
     * 0x60 and 0x63 stand apart from the contiguous low range of codes.
     */
    public static final int RW_HID_MONITOR_STATUS = 0x60;
    /* clear data */
    public static final int RW_CLEAR_DEVICE_DATA = 0x63;
}
