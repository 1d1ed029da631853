/*
 * Plain data holder for one EQ grid cell, with a display name in three forms, a type, a tag, an
 * id, and two flags that can change after construction.
 */
package com.cynevan.musicbox.ui.device.view;

/**
 * EQ 网格中的一项（预设或自定义 EQ），不是 View。addButton 为 true 时表示"添加自定义 EQ"卡片。
 * 会经 Gson 序列化后随 Intent 传给 EQ 设置页。
 */
public class DeviceEQItem {
    private String itemName;
    private String itemNameCn;
    private String itemNameEn;
    private String type;
    private int tag;
    private int id;
    private boolean selected;
    private boolean addButton;

    /**
     * addButton is not a parameter and starts false, so the add card is made by calling
     * setAddButton(true) after construction.
     */
    public DeviceEQItem(String itemName, String itemNameCn, String itemNameEn, String type, int tag, int id, boolean selected) {
        this.itemName = itemName;
        this.itemNameCn = itemNameCn;
        this.itemNameEn = itemNameEn;
        this.type = type;
        this.tag = tag;
        this.id = id;
        this.selected = selected;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemNameCn() {
        return itemNameCn;
    }

    public String getItemNameEn() {
        return itemNameEn;
    }

    public int getTag() {
        return tag;
    }

    public int getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * selected can change, so one item object can be marked and unmarked in place.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isAddButton() {
        return addButton;
    }

    public void setAddButton(boolean addButton) {
        this.addButton = addButton;
    }
}
