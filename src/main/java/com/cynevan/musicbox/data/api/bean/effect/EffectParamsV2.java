/*
 * Groups four optional parameter blocks, each a nested static class with boxed fields, so any
 * block or any single value may be null when absent.
 */
package com.cynevan.musicbox.data.api.bean.effect;

import java.util.List;

/**
 * V2 特效参数，多段均衡用 {@code eqParams}。
 */
public class EffectParamsV2 {

    public Eq eqParams;
    public Game gameParams;
    public SurroundRever surroundReverParams;
    public VirtualBass virtualBassParams;

    /**
     * The four lists are held separately and nothing here checks that they have equal lengths.
     * offset is a single value, not one per list entry.
     */
    public static class Eq {
        public List<Integer> filterTypes;
        public List<Double> freqs;
        public Double offset;
        public List<Double> gains;
        public List<Double> qs;
    }

    public static class Game {
        /**
         * Here enable is an Integer flag paired with an Integer value, while SurroundRever and
         * VirtualBass pair their flag with Double values.
         */
        public Integer enable;
        public Integer value;
    }

    public static class SurroundRever {
        public Integer enable;
        public Double value;
    }

    public static class VirtualBass {
        public Double density;
        public Integer enable;
        public Double freq;
    }
}
