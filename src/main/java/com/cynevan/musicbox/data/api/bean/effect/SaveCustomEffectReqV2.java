/*
 * Uses EffectParamsV2 in place of the SDK parameter type. The constructor keeps the same argument
 * order as the V1 save holder, so switching only changes the parameter object.
 */
package com.cynevan.musicbox.data.api.bean.effect;

/**
 * 自定义 EQ 保存；字段与 {@link SaveCustomEffectReq} 一致，{@code effectParams} 为 V2。
 */
public class SaveCustomEffectReqV2 {

    /**
     * Stored by reference, so edits to the passed object after construction remain visible here.
     */
    public EffectParamsV2 effectParams;
    public String nameCn;
    public String nameEn;
    public String pid;
    public String vid;

    public SaveCustomEffectReqV2() {
    }

    public SaveCustomEffectReqV2(
            EffectParamsV2 effectParams,
            String nameCn,
            String nameEn,
            String pid,
            String vid
    ) {
        this.effectParams = effectParams;
        this.nameCn = nameCn;
        this.nameEn = nameEn;
        this.pid = pid;
        this.vid = vid;
    }
}
