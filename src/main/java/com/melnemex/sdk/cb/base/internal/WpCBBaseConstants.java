/*
 * Holds operation result codes, main-board command ids and one process-wide static field.
 */
package com.melnemex.sdk.cb.base.internal;

public class WpCBBaseConstants {

    /**
     * RESULT_OK and RESULT_FAILED equal the 0 and 1 status values the device callbacks document;
     * -1 adds a not-connected case outside that pair.
     */
    public final static int RESULT_NOT_CONNECTED = -1;
    public final static int RESULT_OK = 0;
    public final static int RESULT_FAILED = 1;

    public static final int MB_CMD_RW_REGISTER = 0x00;
    public static final int MB_CMD_SAVE_EQ = 0x01;
    public static final int MB_CMD_SET_ADC_OFFSET = 0x02;
    public static final int MB_CMD_SET_DAC_OFFSET = 0x03;
    public static final int MB_CMD_SAVE_ADC_DAC_OFFSET = 0x04;
    public static final int MB_CMD_EARSE_FLASH = 0x05;
    public static final int MB_CMD_SET_ADC_VOLUME = 0x06;
    public static final int MB_CMD_SET_DAC_VOLUME = 0x07;
    public static final int MB_CMD_RW_I2C = 0x08;
    public static final int MB_CMD_UPDATE_EQ = 0x09;
    public static final int MB_CMD_SAVE_EQ_TO_REGISTER = 0x0A;
    public static final int MB_CMD_RW_I2S = 0x0B;
    public static final int MB_CMD_RW_FW_VERSION = 0x0C;
    public static final int MB_CMD_START_OTA_MODE = 0xFF;


    /**
     * Typed as plain Object and not final, so any code can replace it and readers must cast it.
     */
    public static Object wpMBEQConfig;

}
