/*
 * Holds the command codes that MBConnection.writeAsync passes through as cmd and echoes back to
 * IMBDataCallback, and the result codes it reports.
 */
package com.cynevan.musicbox.manager.device.cb;

public class MBConstants {
    /**
     * Empty, so its length is zero until code elsewhere assigns a new array.
     */
    public static MBEQConfig[] DEFAULT_CUSTOM_EQ_CONFIGS = {

    };

    public final static int MB_CMD_RW_REGISTER = 0;
    public final static int MB_CMD_SAVE_EQ = 1;
    public final static int MB_CMD_SET_ADC_OFFSET = 2;
    public final static int MB_CMD_SET_DAC_OFFSET = 3;
    public final static int MB_CMD_SAVE_ADC_DAC_OFFSET = 4;
    public final static int MB_CMD_EARSE_FLASH = 5;
    public final static int MB_CMD_SET_ADC_VOLUME = 6;
    public final static int MB_CMD_SET_DAC_VOLUME = 7;
    public final static int MB_CMD_RW_I2C = 8;
    public final static int MB_CMD_UPDATE_EQ = 9;
    public final static int MB_CMD_SAVE_EQ_TO_REGISTER = 10;
    public final static int MB_CMD_RW_I2S = 11;
    public final static int MB_CMD_RW_FW_VERSION = 12;

    /**
     * Kept apart from the contiguous 0–12 range.
     */
    public final static int MB_CMD_START_OTA_MODE = 255;

    /**
     * Reported when the link is down at the time of the call or when the queued task runs.
     */
    public final static int RESULT_NOT_CONNECTED = -1;
    public final static int RESULT_OK = 0;
    /**
     * Reported when bulkTransfer returns a negative count.
     */
    public final static int RESULT_FAILED = 1;
}
