/*
 * Back and front camera choices; next() steps to the following constant and wraps from the last to
 * the first, and fromIndex maps an ordinal back to its constant.
 */
package com.rentafen.icommunity.ui.camera.operation;

/**
 * 类功能：摄像头方向
 */
public enum CameraDirection {
    /** 后置摄像头 */
    CAMERA_BACK,

    /** 前置摄像头 */
    CAMERA_FRONT;

    /**
     * 切换方向
     */
    public CameraDirection next () {
        int index = ordinal();
        int len = values().length;
        return values()[(index + 1) % len];
    }

    public static CameraDirection fromIndex(int index) {
        return values()[index];
    }
}
