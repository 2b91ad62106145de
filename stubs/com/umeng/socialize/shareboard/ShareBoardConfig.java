// Stand-in for Umeng share (com.umeng.socialize), which no registry serves: how the share board looks.
package com.umeng.socialize.shareboard;

public class ShareBoardConfig {
    public static final int BG_SHAPE_CIRCULAR = 1;

    String titleText;
    int backgroundColor;
    int menuItemShape;

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setShareboardBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setMenuItemBackgroundShape(int shape) {
        menuItemShape = shape;
    }

    public String getTitleText() {
        return titleText;
    }

    public int getShareboardBackgroundColor() {
        return backgroundColor;
    }
}
