/*
 * Gathers an SDK WpEffectParams object with nameCn, nameEn and the pid/vid pair. The five-argument
 * constructor assigns each field directly, with no validation.
 */
package com.cynevan.musicbox.data.api.bean.effect;

import com.melnemex.sdk.kt1213mt2000.model.WpEffectParams;

public class SaveCustomEffectReq {
    public WpEffectParams effectParams;
    public String nameCn;
    public String nameEn;
    public String pid;
    public String vid;


    public SaveCustomEffectReq() {

    }

    public SaveCustomEffectReq(WpEffectParams effectParams, String nameCn, String nameEn, String pid, String vid) {
        this.effectParams = effectParams;
        this.nameCn = nameCn;
        this.nameEn = nameEn;
        this.pid = pid;
        this.vid = vid;
    }
}
