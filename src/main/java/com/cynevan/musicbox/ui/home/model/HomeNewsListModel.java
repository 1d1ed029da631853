/*
 * Holds one news-list row built from a JSON object and carries it across a Parcel. The author is
 * read from the top level, while title, intro, url and firstImage are read from a nested content
 * object.
 */
package com.cynevan.musicbox.ui.home.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class HomeNewsListModel implements Parcelable {
    private String title;
    private String intro;
    private String url;
    private String author;
    private String firstImage;


    public HomeNewsListModel() {}

    /**
     * authorName defaults to an empty string. When content is missing, the other four fields stay
     * null rather than empty, so their getters can return null.
     */
    public static HomeNewsListModel fromJson(JSONObject json) {
      var obj = new HomeNewsListModel();
      obj.author = json.optString("authorName",  "");
      var content = json.optJSONObject("content");
      if (content != null) {
        obj.title = content.optString("title", "");
        obj.intro = content.optString("intro", "");
        obj.url = content.optString("url", "");
        obj.firstImage = content.optString("firstImage",  "");
      }
      return obj;
    }


    /**
     * Reads the five strings in the exact order writeToParcel writes them. Reordering either side
     * shifts every value into the wrong field.
     */
    protected HomeNewsListModel(Parcel in) {
        title = in.readString();
        intro = in.readString();
        url = in.readString();
        author = in.readString();
        firstImage = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(intro);
        dest.writeString(url);
        dest.writeString(author);
        dest.writeString(firstImage);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public static final Creator<HomeNewsListModel> CREATOR = new Creator<HomeNewsListModel>() {
        @Override
        public HomeNewsListModel createFromParcel(Parcel in) {
            return new HomeNewsListModel(in);
        }

        @Override
        public HomeNewsListModel[] newArray(int size) {
            return new HomeNewsListModel[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getIntro() {
        return intro;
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
