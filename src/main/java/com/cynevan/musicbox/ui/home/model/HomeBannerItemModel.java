/*
 * Plain bean for one home banner slide; the empty constructor and setters let it be filled field
 * by field, and every field stays null until it is set.
 */
package com.cynevan.musicbox.ui.home.model;

/**
 * 首页轮播图的一项：title 标题，image 图片地址，url 点击后打开的页面。
 */
public class HomeBannerItemModel {
    private String title;
    private String image;
    private String url;

    public HomeBannerItemModel() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
