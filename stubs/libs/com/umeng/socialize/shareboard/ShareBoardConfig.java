// Stand-in for the UMeng share SDK (com.umeng.socialize.shareboard): how the share board looks; the stand-in board uses title and cancel text.
package com.umeng.socialize.shareboard;

public class ShareBoardConfig {

    public static final int BG_SHAPE_NONE = 0;
    public static final int BG_SHAPE_CIRCULAR = 1;

    private String titleText;
    private String cancelButtonText;
    private boolean titleVisible = true;
    private int menuItemBackgroundShape = BG_SHAPE_NONE;
    private boolean indicatorVisible;

    public ShareBoardConfig setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    public ShareBoardConfig setCancelButtonText(String cancelButtonText) {
        this.cancelButtonText = cancelButtonText;
        return this;
    }

    public ShareBoardConfig setTitleVisibility(boolean visible) {
        this.titleVisible = visible;
        return this;
    }

    /** Kept for the caller; the stand-in board draws its items as a plain list. */
    public ShareBoardConfig setMenuItemBackgroundShape(int shape) {
        this.menuItemBackgroundShape = shape;
        return this;
    }

    /** Kept for the caller; the stand-in board has one page and so no indicator. */
    public ShareBoardConfig setIndicatorVisibility(boolean visible) {
        this.indicatorVisible = visible;
        return this;
    }

    public String getTitleText() {
        return titleText;
    }

    public String getCancelButtonText() {
        return cancelButtonText;
    }

    public boolean isTitleVisible() {
        return titleVisible;
    }
}
