/*
 * Parses a paged news-list response whose data object holds one block per language, and moves the
 * result across a Parcel. fromJson sets code and msg, then HomeNewsData.fromJson picks the cn or
 * en block from LanguageManager.isChineseLang and turns each row object into a HomeNewsListModel.
 * Both fromJson and create leave data non-null with a non-null rows list, so callers get an empty
 * list instead of null when nothing was parsed.
 */
package com.cynevan.musicbox.ui.home.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cynevan.musicbox.data.api.bean.BaseRes;
import com.cynevan.musicbox.manager.LanguageManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeNewsListRes extends BaseRes {
  public HomeNewsData data;

  /**
   * readParcelable is given HomeNewsData's class loader so it can locate that class's CREATOR.
   * Reading base fields before data must match the order in writeToParcel.
   */
  protected HomeNewsListRes(Parcel in) {
    super(in);
    data = in.readParcelable(HomeNewsData.class.getClassLoader());
  }

  public HomeNewsListRes() {}

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeParcelable(data, flags);
  }

  public static final Creator<HomeNewsListRes> CREATOR = new Creator<HomeNewsListRes>() {
    @Override
    public HomeNewsListRes createFromParcel(Parcel in) {
      return new HomeNewsListRes(in);
    }

    @Override
    public HomeNewsListRes[] newArray(int size) {
      return new HomeNewsListRes[size];
    }
  };

  public static class HomeNewsData implements Parcelable {
    public int total;
    public List<HomeNewsListModel> rows;


    protected HomeNewsData(Parcel in) {
      total = in.readInt();
      rows = in.createTypedArrayList(HomeNewsListModel.CREATOR);
    }

    /**
     * rows starts empty here, which is what lets fromJson add to it without a null check.
     */
    public HomeNewsData() {
      rows = new ArrayList<>();
    }

    /**
     * A missing language block leaves total at 0 and rows empty. total is copied from the JSON and
     * never checked against rows: under English, {"en":{"total":42,"rows":[{},{}]}} gives total 42
     * with two rows.
     */
    public static HomeNewsData fromJson(JSONObject data) {
      var res = new HomeNewsData();
      try {
        var key = LanguageManager.isChineseLang() ? "cn" : "en";
        var content = data.optJSONObject(key);
        if (content != null) {
          res.total = content.optInt("total",  0);
          var array = content.optJSONArray("rows");
          if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
              var item = array.optJSONObject(i);
              if (item != null) {
                res.rows.add(HomeNewsListModel.fromJson(item));
              }
            }
          }
          
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return res;
    }
  
    public static final Creator<HomeNewsData> CREATOR = new Creator<HomeNewsData>() {
        @Override
        public HomeNewsData createFromParcel(Parcel in) {
            return new HomeNewsData(in);
        }

        @Override
        public HomeNewsData[] newArray(int size) {
            return new HomeNewsData[size];
        }
    };

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(total);
      dest.writeTypedList(rows);
    }
};

  public static HomeNewsListRes fromJson(String jsonstr) {
    var res = new HomeNewsListRes();
    // These defaults remain only when jsonstr fails to parse. In that case the catch also sets
    // data to an empty HomeNewsData.
    res.code = -1;
    res.msg = "invalid data";
    try {
      var jroot = new JSONObject(jsonstr);
      res.code = jroot.optInt("code", -1);
      res.msg = jroot.optString("msg", "");
      var data = jroot.optJSONObject("data");
      if (data != null) {
        res.data = HomeNewsData.fromJson(data);
      } else {
        res.data = new HomeNewsData();
      }
    } catch (Exception e) {
      e.printStackTrace();
      res.data = new HomeNewsData();
    }
    return res;
  }

  public static HomeNewsListRes create(int code, String msg) {
    var res = new HomeNewsListRes();
    res.code = code;
    res.msg = msg;
    res.data = new HomeNewsData();
    return res;
  }
}
