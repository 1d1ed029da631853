/*
 * Shared result codes and MB_CMD_ command numbers, plus one public mutable static slot.
 */
package com.melnemex.sdk.cb1300.internal;

public class WpCB1300Constants {

    /**
     * Success is 0, a general failure is the positive 1, and only the not-connected case is
     * negative, so the sign alone separates it from the other two.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_NOT_CONNECTED = -1;

    public static final int MB_CMD_RW_REGISTER = 0;
    public static final int MB_CMD_SAVE_EQ = 1;
    public static final int MB_CMD_SET_ADC_OFFSET = 2;
    public static final int MB_CMD_SET_DAC_OFFSET = 3;
    public static final int MB_CMD_SAVE_ADC_DAC_OFFSET = 4;
    public static final int MB_CMD_EARSE_FLASH = 5;
    public static final int MB_CMD_SET_ADC_VOLUME = 6;
    public static final int MB_CMD_SET_DAC_VOLUME = 7;
    public static final int MB_CMD_RW_I2C = 8;
    public static final int MB_CMD_UPDATE_EQ = 9;
    public static final int MB_CMD_SAVE_EQ_TO_REGISTER = 10;

    public static final int MB_CMD_RW_I2S = 11;
    public static final int MB_CMD_RW_FW_VERSION = 12;

    /**
     * The OTA code is 0xff (255) rather than the next number after 12.
     */
    public static final int MB_CMD_START_OTA_MODE = 0xff;

    /**
     * Public, static and non-final, so any code in the process can replace it; it starts as null.
     */
    public static Object wpMBEQConfig;
}
