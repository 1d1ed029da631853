package com.cynevan.musicbox.ui.home.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 首页分类资讯中的一篇文章。与 HomeNewsListModel（更多资讯列表）是同一种文章数据，
 * 只是把 intro（简介）作为 content 提供给 HomeNewsAdapter。
 */
public class HomeNewsModel implements Parcelable {
    private String title;
    private String content;
    private String url;
    private String author;
    private String firstImage;


    public HomeNewsModel() {}

    /**
     * author comes from the top-level "authorName" and the rest from the nested "content" object.
     * Without "content", title, content, url and firstImage stay null rather than empty.
     */
    public static HomeNewsModel fromJson(JSONObject json) {
      var obj = new HomeNewsModel();
      obj.author = json.optString("authorName",  "");
      var content = json.optJSONObject("content");
      if (content != null) {
        obj.title = content.optString("title", "");
        obj.content = content.optString("intro", "");
        obj.url = content.optString("url", "");
        obj.firstImage = content.optString("firstImage",  "");
      }
      return obj;
    }


    protected HomeNewsModel(Parcel in) {
        title = in.readString();
        content = in.readString();
        url = in.readString();
        author = in.readString();
        firstImage = in.readString();
    }

    /**
     * The write order title, content, url, author, firstImage must mirror the Parcel constructor.
     * Changing one side alone shifts every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(url);
        dest.writeString(author);
        dest.writeString(firstImage);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public static final Creator<HomeNewsModel> CREATOR = new Creator<HomeNewsModel>() {
        @Override
        public HomeNewsModel createFromParcel(Parcel in) {
            return new HomeNewsModel(in);
        }

        @Override
        public HomeNewsModel[] newArray(int size) {
            return new HomeNewsModel[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public String getAuthor() {
        return author;
    }

    public String getFirstImage() {
        return firstImage;
    }

}
