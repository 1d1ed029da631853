/*
 * Holds one stored parameter row whose settings are kept as a JSON string, and turns that string
 * into a type the caller chooses on demand. The getters and setters only move values in and out,
 * and parseParams is the only method that does any work.
 */
package com.cynevan.musicbox.data.api.bean.effect;

import com.google.gson.Gson;

public class EffectParamsRow {

    private Integer editDisabled;

    private String effecterType;

    private Integer effectId;

    private Integer id;

    private String paramsJson;

    /**
     * Returns null when paramsJson is null or empty, so callers must check for null. Otherwise
     * Gson fills the given class from the JSON, for example passing EffectParamsV2.class fills its
     * public fields from matching JSON keys.
     */
    public <T> T parseParams(Class<T> clazz) {
        // 如果 paramsJson 为空，返回null
        if (paramsJson == null || paramsJson.isEmpty()) {
            return null;
        }

        // A new Gson is built on every call, and malformed JSON makes fromJson throw rather than
        // return null.
        return new Gson().fromJson(paramsJson, clazz);
    }

    public Integer getEditDisabled() {
        return editDisabled;
    }

    public void setEditDisabled(Integer editDisabled) {
        this.editDisabled = editDisabled;
    }

    public String getEffecterType() {
        return effecterType;
    }

    public void setEffecterType(String effecterType) {
        this.effecterType = effecterType;
    }

    public Integer getEffectId() {
        return effectId;
    }

    public void setEffectId(Integer effectId) {
        this.effectId = effectId;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getParamsJson() {
        return paramsJson;
    }

    public void setParamsJson(String paramsJson) {
        this.paramsJson = paramsJson;
    }

}
