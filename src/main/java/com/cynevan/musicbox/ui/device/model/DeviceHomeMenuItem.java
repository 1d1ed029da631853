/*
 * Immutable entry for the device home menu: an id from the ID_ constants, an icon resource, a
 * title and a target class, all fixed at construction and exposed through getters only.
 */
package com.cynevan.musicbox.ui.device.model;

/**
 * 设备首页菜单项数据模型
 */
public class DeviceHomeMenuItem {
    
    /**
     * The values 1..6 are all distinct, so getId() alone tells entries apart.
     */
    public static final int ID_EQ = 1;
    public static final int ID_MIC = 2;
    public static final int ID_MULTI = 3;
    public static final int ID_MORE = 4;
    public static final int ID_INSTRUCTIONS = 5;
    public static final int ID_TEXT = 6;
    
    private final int id;
    private final int iconRes;
    private final String title;
    private final Class<?> target;

    public DeviceHomeMenuItem(int id, int iconRes, String title, Class<?> target) {
        this.id = id;
        this.iconRes = iconRes;
        this.title = title;
        this.target = target;
    }

    public int getId() {
        return id;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }

    public Class<?> getTarget() {
        return target;
    }
}
