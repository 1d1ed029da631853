/*
 * Holds an update to a custom effect keyed by id, with nameCn, nameEn and optional SDK
 * WpEffectParams.
 */
package com.cynevan.musicbox.data.api.bean.effect;

import com.melnemex.sdk.kt1213mt2000.model.WpEffectParams;

public class UpdateCustomEffectReq {
    public WpEffectParams effectParams;
    public Integer id;
    public String nameCn;
    public String nameEn;
    public UpdateCustomEffectReq() {
    }

    /**
     * This constructor leaves effectParams null, so a request built this way carries only the id
     * and the names. The four-argument form also sets the parameters.
     */
    public UpdateCustomEffectReq(Integer id, String nameCn, String nameEn) {
        this.id = id;
        this.nameCn = nameCn;
        this.nameEn = nameEn;
    }

    public UpdateCustomEffectReq(WpEffectParams effectParams, Integer id, String nameCn, String nameEn) {
        this.effectParams = effectParams;
        this.id = id;
        this.nameCn = nameCn;
        this.nameEn = nameEn;
    }
}
