/*
 * Holds one DAC filter choice: titles and descriptions in two variants, a selection flag, an index
 * and a filter name. The drawable reference string is turned into a resource id only when the item
 * is displayed.
 */
package com.cynevan.musicbox.ui.device.model;

import android.content.Context;

public class DeviceDACFilterItem {
    private String title;
    private String content;
    private String title_en;
    private String content_en;
    private String imageResId;
    private boolean selected;
    private int index;
    private String filterName;

    public DeviceDACFilterItem() {
    }

    public DeviceDACFilterItem(String title, String content, String title_en, String content_en, String imageResId, boolean selected, int index, String filterName) {
        this.title = title;
        this.content = content;
        this.title_en = title_en;
        this.content_en = content_en;
        this.imageResId = imageResId;
        this.selected = selected;
        this.index = index;
        this.filterName = filterName;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getTitle_en() {
        return title_en;
    }

    public String getContent_en() {
        return content_en;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getIndex() {
        return index;
    }

    public String getFilterName() {
        return filterName;
    }

    public int getImageResId(Context context) {
        if (imageResId != null && imageResId.startsWith("@drawable/")) {
            return context.getResources().getIdentifier(
                    imageResId.replace("@drawable/", ""),
                    "drawable",
                    context.getPackageName()
            );
        }
        return 0;
    }
}
