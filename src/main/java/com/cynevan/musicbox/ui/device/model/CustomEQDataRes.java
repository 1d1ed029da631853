package com.cynevan.musicbox.ui.device.model;

/**
 * 上传 / 更新 / 分享 EQ 的响应 {code, msg, data}，data 为保存后的 EQ（含云端分配的 tag）。
 */
public class CustomEQDataRes {
    private int code;
    private String msg;
    private EQListDataRes.EQData data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public EQListDataRes.EQData getData() {
        return data;
    }
}
