/*
 * Names equalizer presets and maps each one to an integer through toInt: built-in presets use 0–7
 * and custom slots use 20–23.
 */
package com.cynevan.musicbox.manager.device.cb;

public enum MBEQTag {
    DEFAULT(0),
    POP(1),
    ROCK(2),
    VOCAL(3),
    BASS(4),
    FLAT(5),
    CINEMA(6),
    GAME(7),
    /**
     * Custom_start and Custom_1 both return 20.
     */
    Custom_start(20),
    Custom_1(20),
    Custom_2(21),
    Custom_3(22),
    Custom_4(23);

    private int tag;

    private MBEQTag (int tag) {
        this.tag = tag;
    }

    public int toInt() {
        return tag;
    }
}
