/*
 * Groups description, title, img, pid and vid strings with a WpEffectParams object from the SDK
 * model. The six-argument constructor copies each argument straight into the public field of the
 * same name, with no checks.
 */
package com.cynevan.musicbox.data.api.bean.effect;

import com.melnemex.sdk.kt1213mt2000.model.WpEffectParams;

public class CreateShareEffectReq {

    public String description;
    /**
     * Only the reference is stored, so changes the caller makes to this object after construction
     * also show here.
     */
    public WpEffectParams effectParams;
    public String img;
    public String pid;
    public String title;
    public String vid;

    public CreateShareEffectReq() {
    }

    public CreateShareEffectReq(String description, WpEffectParams effectParams, String img, String pid, String title, String vid) {
        this.description = description;
        this.effectParams = effectParams;
        this.img = img;
        this.pid = pid;
        this.title = title;
        this.vid = vid;
    }
}
