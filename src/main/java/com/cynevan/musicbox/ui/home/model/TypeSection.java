/*
 * Groups a type name, a type code and a list of HomeNewsModel items for one section. The
 * constructor stores the list reference as given, so later changes to that list show through
 * getNewsItems.
 */
package com.cynevan.musicbox.ui.home.model;

import java.util.List;

public class TypeSection {
    private String typeName;
    private String typeCode;
    private List<HomeNewsModel> newsItems;

    public TypeSection(String typeName, String typeCode, List<HomeNewsModel> newsItems) {
        this.typeName = typeName;
        this.typeCode = typeCode;
        this.newsItems = newsItems;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public List<HomeNewsModel> getNewsItems() {
        return newsItems;
    }
}
