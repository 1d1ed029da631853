package com.cynevan.musicbox.data.api.bean.effect;

/**
 * Sends the effect as effectId, whereas EffectIdReq names it id.
 */
public class EffectActionReq {
    public Integer effectId;
    public EffectActionReq() {}
    public EffectActionReq(Integer effectId) {
        this.effectId = effectId;
    }
}
