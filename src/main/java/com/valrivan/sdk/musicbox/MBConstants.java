/*
 * Shared numeric codes and built-in equalizer tables used across the SDK. The result codes (-1, 0,
 * 1) and the one-byte command identifiers (0x00 to 0x0c, plus 0xff) are compile-time constants.
 * The two MBEQConfig arrays are built once, when the class is first loaded. One array holds four
 * neutral custom slots and the other holds eight named presets, and every entry has eight
 * MBEQParam bands. Both arrays are public, static and not final, so any caller can replace an
 * array or edit a band in place, and every later reader of the class sees that change.
 */
package com.valrivan.sdk.musicbox;

import com.cynevan.musicbox.manager.device.cb.MBEQTag;

/**
 * 常量列表
 */
public class MBConstants {

    /**
     * 工作结果
     */
    public static final int RESULT_NOT_CONNECTED = -1;
    /**
     * Success is 0, failure is 1 and not-connected is -1. A test of result != RESULT_OK catches
     * both error codes, while result > 0 catches only RESULT_FAILED and lets the missing
     * connection through.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;

    /**
     * 命令列表
     */
    public static final int MB_CMD_RW_REGISTER = 0x00;
    /**
     * Command codes run consecutively from 0x00 to 0x0c with no gaps, so each one fits in a single
     * byte.
     */
    public static final int MB_CMD_SAVE_EQ = 0x01;
    public static final int MB_CMD_SET_ADC_OFFSET = 0x02;
    public static final int MB_CMD_SET_DAC_OFFSET = 0x03;
    public static final int MB_CMD_SAVE_ADC_DAC_OFFSET = 0x04;
    public static final int MB_CMD_EARSE_FLASH = 0x05;
    public static final int MB_CMD_SET_ADC_VOLUME = 0x06;
    public static final int MB_CMD_SET_DAC_VOLUME = 0x07;
    public static final int MB_CMD_RW_I2C = 0x08;
    public static final int MB_CMD_UPDATE_EQ = 0x09;
    public static final int MB_CMD_SAVE_EQ_TO_REGISTER = 0x0a;
    public static final int MB_CMD_RW_I2S = 0x0b;
    /**
     * 0x0c (12) is the highest of the consecutive codes. The OTA code 0xff (255) also fits in one
     * unsigned byte, but cast to a signed Java byte it becomes -1.
     */
    public static final int MB_CMD_RW_FW_VERSION = 0x0c;

    /**
     * 启动OTA升级模式
     */
    public static final int MB_CMD_START_OTA_MODE = 0xff;

    /**
     * Four editable slots, Custom_1 to Custom_4, start out identical. Each has eight bands at 50,
     * 125, 250, 500, 1000, 4000, 6000 and 8000 Hz, with gain 0 and q 0.75 on every band, and
     * offset 0. Applying one unchanged therefore leaves every band at zero gain. Each slot gets
     * its own new MBEQParam array, so editing a band in Custom_1 does not touch the same band in
     * Custom_2.
     */
    public static MBEQConfig[] DEFAULT_CUSTOM_EQ_CONFIGS = {
            new MBEQConfig(MBEQTag.Custom_1,
                    new MBEQParam[]{
                            new MBEQParam(50, 0, 0.75f),
                            new MBEQParam(125, 0, 0.75f),
                            new MBEQParam(250, 0, 0.75f),
                            new MBEQParam(500, 0, 0.75f),
                            new MBEQParam(1000, 0, 0.75f),
                            new MBEQParam(4000, 0, 0.75f),
                            new MBEQParam(6000, 0, 0.75f),
                            new MBEQParam(8000, 0, 0.75f)
                    }, 0),
            new MBEQConfig(MBEQTag.Custom_2,
                    new MBEQParam[]{
                            new MBEQParam(50, 0, 0.75f),
                            new MBEQParam(125, 0, 0.75f),
                            new MBEQParam(250, 0, 0.75f),
                            new MBEQParam(500, 0, 0.75f),
                            new MBEQParam(1000, 0, 0.75f),
                            new MBEQParam(4000, 0, 0.75f),
                            new MBEQParam(6000, 0, 0.75f),
                            new MBEQParam(8000, 0, 0.75f)
                    }, 0),
            new MBEQConfig(MBEQTag.Custom_3,
                    new MBEQParam[]{
                            new MBEQParam(50, 0, 0.75f),
                            new MBEQParam(125, 0, 0.75f),
                            new MBEQParam(250, 0, 0.75f),
                            new MBEQParam(500, 0, 0.75f),
                            new MBEQParam(1000, 0, 0.75f),
                            new MBEQParam(4000, 0, 0.75f),
                            new MBEQParam(6000, 0, 0.75f),
                            new MBEQParam(8000, 0, 0.75f)
                    }, 0),
            new MBEQConfig(MBEQTag.Custom_4,
                    new MBEQParam[]{
                            new MBEQParam(50, 0, 0.75f),
                            new MBEQParam(125, 0, 0.75f),
                            new MBEQParam(250, 0, 0.75f),
                            new MBEQParam(500, 0, 0.75f),
                            new MBEQParam(1000, 0, 0.75f),
                            new MBEQParam(4000, 0, 0.75f),
                            new MBEQParam(6000, 0, 0.75f),
                            new MBEQParam(8000, 0, 0.75f)
                    }, 0)
    };

    /**
     * Eight fixed presets, stored in the order DEFAULT, POP, ROCK, VOCAL, BASS, FLAT, CINEMA,
     * GAME, each with eight bands and offset 0. Band frequencies differ between presets: DEFAULT
     * spans 50 to 15000 Hz with all gains 0, BASS and FLAT span 31 to 4000 Hz, CINEMA spans 50 to
     * 8000 Hz, and the rest span 50 to 10000 Hz. FLAT cuts 31 to 250 Hz by 4 to 5 and raises 500
     * to 4000 Hz by 2 to 4. Gains range from -7 (GAME at 50 Hz) to +8 (POP at 10000 Hz), and q
     * ranges from 0.6 to 1.2.
     */
    public static MBEQConfig[] RESERVED_EQ_CONFIGS = {

            // default
            new MBEQConfig(MBEQTag.DEFAULT,
                    new MBEQParam[]{
                            new MBEQParam(50, 0, 0.75f),
                            new MBEQParam(200, 0, 0.75f),
                            new MBEQParam(500, 0, 0.75f),
                            new MBEQParam(1000, 0, 0.75f),
                            new MBEQParam(2500, 0, 0.75f),
                            new MBEQParam(5000, 0, 0.75f),
                            new MBEQParam(10000, 0, 0.75f),
                            new MBEQParam(15000, 0, 0.75f)
                    }
                    , 0),

            // pop
            new MBEQConfig(MBEQTag.POP,
                    new MBEQParam[]{
                            new MBEQParam(50, 6, 0.65f),
                            new MBEQParam(125, -3, 0.75f),
                            new MBEQParam(250, -2, 0.75f),

                            new MBEQParam(500, 5, 0.75f),
                            new MBEQParam(1000, 4, 0.75f),
                            new MBEQParam(2000, -4, 0.75f),
                            new MBEQParam(4000, -3, 0.75f),
                            new MBEQParam(10000, 8, 0.6f)
                    }
                    , 0
            ),

            // rock
            new MBEQConfig(MBEQTag.ROCK,
                    new MBEQParam[]{
                            new MBEQParam(50, 6, 0.65f),
                            new MBEQParam(125, 2, 0.75f),
                            new MBEQParam(250, 1, 0.75f),
                            new MBEQParam(500, -3, 0.75f),
                            new MBEQParam(1000, -4, 0.75f),
                            new MBEQParam(2000, 2, 0.75f),
                            new MBEQParam(4000, 1, 0.75f),
                            new MBEQParam(10000, 6, 0.6f)
                    }
                    , 0
            ),

            // vocal
            new MBEQConfig(MBEQTag.VOCAL,
                    new MBEQParam[]{
                            new MBEQParam(50, -6, 0.65f),
                            new MBEQParam(125, 4, 0.75f),
                            new MBEQParam(250, -3, 0.75f),

                            new MBEQParam(500, 3, 0.75f),
                            new MBEQParam(1000, 4, 0.75f),
                            new MBEQParam(2000, 5, 0.75f),
                            new MBEQParam(4000, 4, 0.75f),
                            new MBEQParam(10000, -5, 0.6f)
                    }
                    , 0
            ),


            // bass
            new MBEQConfig(MBEQTag.BASS,
                    new MBEQParam[]{
                            new MBEQParam(31, 3, 0.75f),
                            new MBEQParam(62, 3, 0.75f),
                            new MBEQParam(125, 5, 0.6f),
                            new MBEQParam(250, 3, 0.7f),

                            new MBEQParam(500, 0, 0.75f),
                            new MBEQParam(1000, -1, 0.75f),
                            new MBEQParam(2000, -1, 0.75f),
                            new MBEQParam(4000, -1, 0.75f)
                    }
                    , 0
            ),

            // flat
            new MBEQConfig(MBEQTag.FLAT,
                    new MBEQParam[]{
                            new MBEQParam(31, -5, 0.75f),
                            new MBEQParam(62, -5, 0.75f),
                            new MBEQParam(125, -4, 0.75f),
                            new MBEQParam(250, -4, 0.75f),

                            new MBEQParam(500, 3, 0.75f),
                            new MBEQParam(1000, 2, 0.75f),
                            new MBEQParam(2000, 4, 0.75f),
                            new MBEQParam(4000, 4, 0.75f)
                    }
                    , 0
            ),

            // cinema
            new MBEQConfig(MBEQTag.CINEMA,
                    new MBEQParam[]{
                            new MBEQParam(50, 3, 0.65f),
                            new MBEQParam(125, 4, 0.75f),
                            new MBEQParam(250, 5, 0.6f),
                            new MBEQParam(500, 2, 0.75f),
                            new MBEQParam(1000, 0, 0.75f),
                            new MBEQParam(4000, 4, 0.75f),
                            new MBEQParam(6000, 2, 1.2f),
                            new MBEQParam(8000, 4.8f, 0.6f)
                    }
                    , 0
            ),

            // game
            new MBEQConfig(MBEQTag.GAME,
                    new MBEQParam[]{
                            new MBEQParam(50, -7, 0.6f),
                            new MBEQParam(125, 5, 0.75f),
                            new MBEQParam(250, 4, 0.75f),
                            new MBEQParam(500, 3, 0.75f),
                            new MBEQParam(1000, 4, 0.75f),
                            new MBEQParam(4000, 4, 0.75f),
                            new MBEQParam(6000, 3.5f, 0.75f),
                            new MBEQParam(10000, 4, 0.75f)
                    }
                    , 0
            )
    };
}
