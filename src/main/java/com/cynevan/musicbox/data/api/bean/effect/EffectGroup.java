/*
 * Read-only Gson model with no setters; any field, including the effects list, is null when the
 * response omits it.
 */
package com.cynevan.musicbox.data.api.bean.effect;

import java.util.List;

/**
 * 按产品分组的音效：code 为该产品的 schemeNo，effects 为组内音效。
 */
public class EffectGroup {
    private String code;
    private String nameCn;
    private String nameEn;
    private List<EffectItem> effects;

    public String getCode() {
        return code;
    }

    public String getNameCn() {
        return nameCn;
    }

    public String getNameEn() {
        return nameEn;
    }

    public List<EffectItem> getEffects() {
        return effects;
    }
}
