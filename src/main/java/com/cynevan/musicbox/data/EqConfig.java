/*
 * Plain holder for one cached EQ configuration row. EqConfigDao_Impl fills it field by field, and
 * toMBEQParams turns the JSON text in params into band parameters using Gson.
 */
package com.cynevan.musicbox.data;

import com.google.gson.Gson;
import com.cynevan.musicbox.manager.device.cb.MBEQParam;

/**
 * 本地缓存的一条 EQ 配置（表 eq_config，读写见 EqConfigDao_Impl）。
 * params 保存 MBEQParam[] 的 Gson JSON 文本；type 为 "normal"（预设）或 "custom"（自定义）。
 */
public class EqConfig {
    /**
     * 主键。为 0 时插入由数据库分配。
     */
    public int id;
    public String userid;
    public int tag;
    public String name;
    public String nameCn;
    public String nameEn;
    public String params;
    public String type;
    /**
     * Stored as INTEGER 0 or 1 in eq_config.
     */
    public boolean selected;
    public int offset;

    /**
     * A no-argument constructor is needed because the DAO creates an empty instance and then
     * assigns the public fields directly.
     */
    public EqConfig() {
    }

    /**
     * 把 params 中的 JSON 解析为 EQ 段参数。params 为空时返回空数组；JSON 格式错误时 Gson 抛出异常。
     */
    public MBEQParam[] toMBEQParams() {
        if (params == null || params.isEmpty()) {
            return new MBEQParam[0];
        }
        // Gson returns null for input such as the JSON literal null; that case also becomes an
        // empty array, so callers never receive null.
        MBEQParam[] result = new Gson().fromJson(params, MBEQParam[].class);
        return result != null ? result : new MBEQParam[0];
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameCn() {
        return nameCn;
    }

    public void setNameCn(String nameCn) {
        this.nameCn = nameCn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
