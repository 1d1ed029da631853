/*
 * Parses a news response whose data object maps a language key to an array of categories, and
 * moves the result across a Parcel. Each category carries a type code, a type name and a list of
 * HomeNewsModel articles. fromJson picks the cn or en array using App.isChineseLang and passes
 * each category object to NewsCategory.fromJson, which hands each article object to
 * HomeNewsModel.fromJson. Lists stay null rather than empty wherever the JSON lacks them, so
 * readers must check for null at both the response and the category level.
 */
package com.cynevan.musicbox.ui.home.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cynevan.musicbox.App;
import com.cynevan.musicbox.data.api.bean.BaseRes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeNewsRes extends BaseRes {
    public List<NewsCategory> data;

    protected HomeNewsRes(Parcel in) {
        super(in);
        data = in.createTypedArrayList(NewsCategory.CREATOR);
    }

    public HomeNewsRes() {}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(data);
    }

    /**
     * data stays null in a result built this way.
     */
    public static HomeNewsRes create(int code, String msg) {
        var res = new HomeNewsRes();
        res.code = code;
        res.msg = msg;
        return res;
    }

    /**
     * A null or malformed string leaves code -1, msg "invalid data" and data null. After the root
     * parses, a missing code becomes -1 and a missing msg becomes an empty string.
     */
    public static HomeNewsRes fromJson(String jsonstr) {
        var res = new HomeNewsRes();
        res.code = -1;
        res.msg = "invalid data";
        try {
            var jroot = new JSONObject(jsonstr);
            res.code = jroot.optInt("code", -1);
            res.msg = jroot.optString("msg", "");
            var dataByLang = jroot.optJSONObject("data");
            if (dataByLang != null) {
                // Only the block for the current language is read. If that key is absent, data
                // stays null even when the other language has categories.
                var lan = App.isChineseLang() ? "cn" : "en";
                var categorys = dataByLang.optJSONArray(lan);
                if (categorys != null) {
                    res.data = new ArrayList<>();
                    for (var i = 0; i < categorys.length(); ++i) {
                        var categoryJson = categorys.optJSONObject(i);
                        if (categoryJson != null) {
                            var categoryItem = NewsCategory.fromJson(categoryJson);
                            res.data.add(categoryItem);
                        }
                    }
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return res;
    }

    public static final Creator<HomeNewsRes> CREATOR = new Creator<HomeNewsRes>() {
        @Override
        public HomeNewsRes createFromParcel(Parcel in) {
            return new HomeNewsRes(in);
        }

        @Override
        public HomeNewsRes[] newArray(int size) {
            return new HomeNewsRes[size];
        }
    };

    public static class NewsCategory implements Parcelable {
        public String typeName;
        public String typeCode;
        public List<HomeNewsModel> articleInfoList;

        /**
         * Reads typeCode before typeName, matching writeToParcel. Keeping both sides in the same
         * order is what stops the two string fields from swapping.
         */
        protected NewsCategory(Parcel in) {
            typeCode = in.readString();
            typeName = in.readString();
            articleInfoList = in.createTypedArrayList(HomeNewsModel.CREATOR);
        }

        public NewsCategory() {};

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(typeCode);
            dest.writeString(typeName);
            dest.writeTypedList(articleInfoList);
        }

        public static NewsCategory fromJson(JSONObject json) {
            var classItem = new NewsCategory();
            classItem.typeCode = json.optString("typeCode", "");
            classItem.typeName = json.optString("typeName", "");

            // With no articleInfoList array, the list stays null. Entries that are not objects are
            // skipped, so [{..}, null, {..}] gives the category two articles.
            var newsArray = json.optJSONArray( "articleInfoList");
            if (newsArray != null) {
                classItem.articleInfoList = new ArrayList<>();
                for (int k = 0; k < newsArray.length(); ++k) {
                    var newsJson = newsArray.optJSONObject(k);
                    if (newsJson != null) {
                        var newsItem = HomeNewsModel.fromJson(newsJson);
                        classItem.articleInfoList.add(newsItem);
                    }
                }
            }
            return classItem;

        }

        public String getTypeName() {
            return typeName;
        }

        public String getTypeCode() {
            return typeCode;
        }

        public List<HomeNewsModel> getArticleInfoList() {
            return articleInfoList;
        }


        @Override
        public int describeContents() {
            return 0;
        }


        public static final Creator<NewsCategory> CREATOR = new Creator<NewsCategory>() {
            @Override
            public NewsCategory createFromParcel(Parcel in) {
                return new NewsCategory(in);
            }

            @Override
            public NewsCategory[] newArray(int size) {
                return new NewsCategory[size];
            }
        };
    }
}
