/*
 * Shaped like the V1 share-creation holder, but it takes an EffectParamsV2, whose nested groups
 * hold equaliser, game, surround and bass settings.
 */
package com.cynevan.musicbox.data.api.bean.effect;

/**
 * 与 {@link CreateShareEffectReq} 字段一致，仅 {@code effectParams} 为 V2 结构。
 */
public class CreateShareEffectReqV2 {

    public String description;
    public EffectParamsV2 effectParams;
    public String img;
    public String pid;
    public String title;
    public String vid;

    public CreateShareEffectReqV2() {
    }

    /**
     * The argument order matches the V1 constructor, so moving a caller to V2 only means swapping
     * the parameter object.
     */
    public CreateShareEffectReqV2(
            String description,
            EffectParamsV2 effectParams,
            String img,
            String pid,
            String title,
            String vid
    ) {
        this.description = description;
        this.effectParams = effectParams;
        this.img = img;
        this.pid = pid;
        this.title = title;
        this.vid = vid;
    }
}
