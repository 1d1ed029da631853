package com.cynevan.musicbox.data.api.bean.effect;

/**
 * The key here is id, not effectId.
 */
public class EffectIdReq {
    public Integer id;
    public EffectIdReq(){}
    public EffectIdReq(Integer id) {
        this.id = id;
    }
}
