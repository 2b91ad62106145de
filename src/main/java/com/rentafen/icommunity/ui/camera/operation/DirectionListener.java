package com.rentafen.icommunity.ui.camera.operation;

/**
* 类功能：方向回调监听
*/
public interface DirectionListener {

    /**
     * 方向发生改变
     */
    void onDirectionChanged(CameraDirection direction);
}
