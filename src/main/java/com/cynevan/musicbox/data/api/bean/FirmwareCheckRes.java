/*
 * Parses a firmware check reply with org.json into code, msg and one FirmwareData record, giving
 * each field a default when its key is absent. It is a plain holder with no Parcel support and no
 * serializer back to JSON.
 */
package com.cynevan.musicbox.data.api.bean;

import org.json.JSONObject;

public class FirmwareCheckRes {

    public int code;
    public String msg;
    public FirmwareData data;

    /**
     * 固件数据
     */
    public static class FirmwareData {
        /**
         * createBy, updateBy and remark keep the raw value from opt. That can be null for a
         * missing key, JSONObject.NULL for an explicit null, or any JSON type.
         */
        public Object createBy;
        public String createTime;
        public Object updateBy;
        public String updateTime;
        public Object remark;
        public int id;
        public String name;
        public String version;
        public int priority;
        public String url;
        public String status;
        public String code;
        public String pid;
        public String vid;
    }

    /**
     * 从JSON字符串解析固件检查响应
     *
     * @param jsonStr JSON字符串
     * @return FirmwareCheckRes对象，如果解析失败则 code 为 -1
     */
    public static FirmwareCheckRes fromJson(String jsonStr) {
        // Defaults to failure so an unparsable string yields code -1, msg "invalid data" and null
        // data.
        FirmwareCheckRes res = new FirmwareCheckRes();
        res.code = -1;
        res.msg = "invalid data";

        try {
            JSONObject json = new JSONObject(jsonStr);
            res.code = json.optInt("code", -1);
            res.msg = json.optString("msg", "");

            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                // data stays null when the reply has no data object, so callers must check it
                // before reading fields.
                res.data = new FirmwareData();
                res.data.createBy = data.opt("createBy");
                res.data.createTime = data.optString("createTime", "");
                res.data.updateBy = data.opt("updateBy");
                res.data.updateTime = data.optString("updateTime", "");
                res.data.remark = data.opt("remark");
                // Numeric fields default to 0. optInt also accepts numeric strings and truncates
                // decimals, so 3.7 or "3.7" gives 3.
                res.data.id = data.optInt("id", 0);
                res.data.name = data.optString("name", "");
                res.data.version = data.optString("version", "");
                res.data.priority = data.optInt("priority", 0);
                res.data.url = data.optString("url", "");
                res.data.status = data.optString("status", "");
                res.data.code = data.optString("code", "");
                res.data.pid = data.optString("pid", "");
                res.data.vid = data.optString("vid", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }
}
