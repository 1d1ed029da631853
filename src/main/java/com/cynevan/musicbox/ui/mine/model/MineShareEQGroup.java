/*
 * Holds one product group of my shared or collected EQs; only the Chinese group name and the entry
 * list can be read back.
 */
package com.cynevan.musicbox.ui.mine.model;

import com.cynevan.musicbox.ui.device.model.ShareEQDataRes;

import java.util.List;

/**
 * 我的分享 / 我的收藏中按产品分组的 EQ：组名（中英文）、产品 pid/vid 与组内的分享 EQ。
 */
public class MineShareEQGroup {
    private int id;
    private String nameCn;
    private String nameEn;
    private String pid;
    private String vid;
    private List<ShareEQDataRes.Data> shareEqInfoList;

    public MineShareEQGroup(int id, String nameCn, String nameEn, String pid, String vid,
                            List<ShareEQDataRes.Data> shareEqInfoList) {
        this.id = id;
        this.nameCn = nameCn;
        this.nameEn = nameEn;
        this.pid = pid;
        this.vid = vid;
        // The list is stored as given, not copied, so later changes by the caller show through
        // getShareEqInfoList.
        this.shareEqInfoList = shareEqInfoList;
    }

    public String getNameCn() {
        return nameCn;
    }

    public List<ShareEQDataRes.Data> getShareEqInfoList() {
        return shareEqInfoList;
    }
}
