/*
 * Parses an upload response string into the BaseRes code and message plus an optional Data record
 * holding file names and a url, and parcels both. fromJson starts from an error default and fills
 * data only when the response has a data object. The Parcel constructor and writeToParcel handle
 * the BaseRes part first and then data, so the two must keep the same order.
 */
package com.cynevan.musicbox.data.api.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 上传图片返回
 */
public class UploadPictureRes extends BaseRes {

    /**
     * Null when the response has no data object or parsing failed; writeParcelable and
     * readParcelable carry a null through the parcel.
     */
    public Data data;

    public UploadPictureRes() {
    }


    protected UploadPictureRes(Parcel in) {
        super(in);
        // Passes Data's class loader so that readParcelable can find Data.CREATOR.
        data = in.readParcelable(Data.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(data, flags);
    }


    public static UploadPictureRes create(int code, String msg) {
        UploadPictureRes res = new UploadPictureRes();
        res.code = code;
        res.msg = msg;
        return res;
    }


    public static UploadPictureRes fromJson(String jstr) {
        UploadPictureRes res = new UploadPictureRes();
        res.code = -1;
        // Kept only when jstr cannot be parsed as a JSON object.
        res.msg = "invalid data";
        try {
            JSONObject jObj = new JSONObject(jstr);
            res.code = jObj.optInt("code", -1);
            res.msg = jObj.optString("msg", "");
            JSONObject jData = jObj.optJSONObject("data");
            if (jData != null) {
                Data data = new Data();
                // Each key defaults to an empty string when absent.
                data.fileName = jData.optString("fileName","");
                data.newFileName = jData.optString("newFileName","");
                data.url = jData.optString("url","");
                data.originalFilename = jData.optString("originalFilename","");
                res.data = data;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }


    public static class Data implements Parcelable {
        public String fileName;
        public String newFileName;
        public String url;
        public String originalFilename;

        public Data() {

        }

        /**
         * Reads the four strings in the order writeToParcel writes them.
         */
        protected Data(Parcel in) {
            fileName = in.readString();
            newFileName = in.readString();
            url = in.readString();
            originalFilename = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(fileName);
            dest.writeString(newFileName);
            dest.writeString(url);
            dest.writeString(originalFilename);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Data> CREATOR = new Creator<Data>() {
            @Override
            public Data createFromParcel(Parcel in) {
                return new Data(in);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };
    }

    /**
     * Lets Android rebuild responses and arrays of them from a Parcel.
     */
    public static final Creator<UploadPictureRes> CREATOR = new Creator<UploadPictureRes>() {
        @Override
        public UploadPictureRes createFromParcel(Parcel in) {
            return new UploadPictureRes(in);
        }

        @Override
        public UploadPictureRes[] newArray(int size) {
            return new UploadPictureRes[size];
        }
    };
}
