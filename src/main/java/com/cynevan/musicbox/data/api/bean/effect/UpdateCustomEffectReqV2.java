/*
 * Has no names-only constructor, only the empty and full four-argument forms. So effectParams is
 * null only when it is passed as null or never set.
 */
package com.cynevan.musicbox.data.api.bean.effect;

/**
 * 自定义 EQ 更新；字段与 {@link UpdateCustomEffectReq} 一致，{@code effectParams} 为 V2。
 */
public class UpdateCustomEffectReqV2 {

    public EffectParamsV2 effectParams;
    public Integer id;
    public String nameCn;
    public String nameEn;

    public UpdateCustomEffectReqV2() {
    }

    public UpdateCustomEffectReqV2(EffectParamsV2 effectParams, Integer id, String nameCn, String nameEn) {
        this.effectParams = effectParams;
        this.id = id;
        this.nameCn = nameCn;
        this.nameEn = nameEn;
    }
}
