/*
 * Models an EQ list response: a code, a message and a list of EQData presets, converted to and
 * from JSON with Gson. Each EQData holds band lists (frequencies, gains, Q values, filter types)
 * plus names, ids, offset, tag and channel count. getParams turns those band lists into the
 * MBEQParam array used on the device side. JSON keys are the field names exactly as written, since
 * no naming annotations are present.
 */
package com.cynevan.musicbox.ui.device.model;

import com.google.gson.Gson;
import com.cynevan.musicbox.manager.device.cb.MBEQParam;

import java.util.ArrayList;
import java.util.List;

public class EQListDataRes {
    private int code;
    private String msg;
    /**
     * Stays null after parsing when the JSON has no data key; getData() returns it as is, without
     * substituting an empty list.
     */
    private List<EQData> data;

    public EQListDataRes(int code, String msg, List<EQData> data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<EQData> getData() {
        return data;
    }

    public void setData(List<EQData> data) {
        this.data = data;
    }

    public static EQListDataRes fromJson(String msg) {
        // A new Gson per call; unknown keys are ignored, missing keys leave Java defaults, and a
        // null input string returns null.
        Gson gson = new Gson();
        return gson.fromJson(msg, EQListDataRes.class);
    }

    public String toJson() {
        Gson gson = new Gson();
        // Null fields are left out of the output, as Gson does by default.
        return gson.toJson(this);
    }

    public static class EQData {
        private int id;
        private String eqName;
        private String eqNameCn;
        private String eqNameEn;
        private String pid;
        private String vid;
        private String schemeNo;
        private int adminId;
        private int userId;
        /**
         * These empty-list defaults hold when EQData is built through its no-argument constructor,
         * which Gson uses, so a missing list key parses as empty; an explicit JSON null still sets
         * the field to null.
         */
        private List<Float> freqs = new ArrayList<>();
        private List<Float> gains = new ArrayList<>();
        private List<Float> qs = new ArrayList<>();
        private List<Integer> filterTypes = new ArrayList<>();
        private float offset;
        private boolean isSelected = false;
        private String type = "";
        private int tag;
        private int channelNum;

        public EQData() {
        }

        /**
         * tag is the second parameter, ahead of eqName and out of field order, so callers must
         * follow this signature; the four lists are stored as given.
         */
        public EQData(int id, int tag, String eqName, String eqNameCn, String eqNameEn, String pid, String vid, String schemeNo, int adminId, int userId, List<Float> freqs, List<Float> gains, List<Float> qs, List<Integer> filterTypes, float offset, boolean isSelected, String type, int channelNum) {
            this.id = id;
            this.eqName = eqName;
            this.eqNameCn = eqNameCn;
            this.eqNameEn = eqNameEn;
            this.pid = pid;
            this.vid = vid;
            this.schemeNo = schemeNo;
            this.adminId = adminId;
            this.userId = userId;
            this.freqs = freqs;
            this.gains = gains;
            this.qs = qs;
            this.filterTypes = filterTypes;
            this.offset = offset;
            this.isSelected = isSelected;
            this.type = type;
            this.tag = tag;
            this.channelNum = channelNum;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getEqName() {
            return eqName;
        }

        public void setEqName(String eqName) {
            this.eqName = eqName;
        }

        public String getEqNameCn() {
            return eqNameCn;
        }

        public void setEqNameCn(String eqNameCn) {
            this.eqNameCn = eqNameCn;
        }

        public String getEqNameEn() {
            return eqNameEn;
        }

        public void setEqNameEn(String eqNameEn) {
            this.eqNameEn = eqNameEn;
        }

        public String getPid() {
            return pid;
        }

        public void setPid(String pid) {
            this.pid = pid;
        }

        public String getVid() {
            return vid;
        }

        public void setVid(String vid) {
            this.vid = vid;
        }

        public String getSchemeNo() {
            return schemeNo;
        }

        public void setSchemeNo(String schemeNo) {
            this.schemeNo = schemeNo;
        }

        public int getAdminId() {
            return adminId;
        }

        public void setAdminId(int adminId) {
            this.adminId = adminId;
        }

        public int getUserId() {
            return userId;
        }

        public void setUserId(int userId) {
            this.userId = userId;
        }

        public List<Float> getFreqs() {
            return freqs;
        }

        public void setFreqs(List<Float> freqs) {
            this.freqs = freqs;
        }

        public List<Float> getGains() {
            return gains;
        }

        public void setGains(List<Float> gains) {
            this.gains = gains;
        }

        public List<Float> getQs() {
            return qs;
        }

        public void setQs(List<Float> qs) {
            this.qs = qs;
        }

        public List<Integer> getFilterTypes() {
            return filterTypes;
        }

        public void setFilterTypes(List<Integer> filterTypes) {
            this.filterTypes = filterTypes;
        }

        public float getOffset() {
            return offset;
        }

        public void setOffset(float offset) {
            this.offset = offset;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setTag(int tag) {
            this.tag = tag;
        }

        public int getTag() {
            return tag;
        }

        public int getChannelNum() {
            return channelNum;
        }

        public void setChannelNum(int channelNum) {
            this.channelNum = channelNum;
        }

        /**
         * Returns an empty array, never null, when the check fails, so callers can iterate without
         * a null test; offset, tag and channelNum do not enter the result.
         */
        public MBEQParam[] getParams() {
            // Builds params only when the three lists are non-null and equal in length, and
            // filterTypes is non-null and at least as long. filterTypes is read at the same index.
            if (freqs != null && gains != null && qs != null && freqs.size() == gains.size() && gains.size() == qs.size()
                    && filterTypes != null && filterTypes.size() >= freqs.size()) {
                List<MBEQParam> params = new ArrayList<>();
                for (int i = 0; i < freqs.size(); i++) {
                    MBEQParam param = new MBEQParam();
                    // Frequencies are rounded to the nearest whole value, e.g. 31.5 becomes 32 and
                    // 62.4 becomes 62; gains and Qs pass through unchanged.
                    param.freq = Math.round(freqs.get(i));
                    param.gain = gains.get(i);
                    param.q = qs.get(i);
                    // Filter types beyond freqs.size() are ignored.
                    param.filter = filterTypes.get(i);
                    params.add(param);
                }
                return params.toArray(new MBEQParam[0]);
            } else {
                return new MBEQParam[0];
            }
        }
    }
}
