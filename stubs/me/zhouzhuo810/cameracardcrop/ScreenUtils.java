// Stand-in for CameraCardCrop's ScreenUtils (me.zhouzhuo810.cameracardcrop), which no registry serves.
package me.zhouzhuo810.cameracardcrop;

import android.content.Context;

public class ScreenUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
