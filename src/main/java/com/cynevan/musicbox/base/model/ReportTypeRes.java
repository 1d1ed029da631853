package com.cynevan.musicbox.base.model;

import java.util.List;

/**
 * 举报类型列表响应 {code, msg, data: [{key, name}]}。EQ 接口直接用它；音效接口的
 * data.api.bean.effect.ReportTypeRes 继承它，字段相同，ReportEQActivity 经 Gson 互转。
 */
public class ReportTypeRes {
    private int code;
    private String msg;
    private List<ReportTypeItem> data;

    /**
     * 可选的举报类型；未返回时为 null。
     */
    public List<ReportTypeItem> getReportTypeList() {
        return data;
    }

    /**
     * 一个举报类型：key 随举报提交，name 用于显示。
     */
    public static class ReportTypeItem {
        private String key;
        private String name;

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }
    }
}
