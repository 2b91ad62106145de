package com.rentafen.icommunity.ui.camera.operation;

/**
 * 相机操作接口
 */
public interface CameraController {

    /**
     * 开始预览
     */
    void startPreview();

    /**
     * 拍照
     * @param savePicCallback 图片保存结果回调
     */
    boolean takePicture(SavePicCallback savePicCallback);

    /**
     * 停止预览
     */
    void stopPreview();

    void autoFocus();

    void cancelAutoFocus();

    /**
     * 获取最大焦距
     */
    int getMaxZoom();

    /**
     * 获取当前焦距
     */
    int getZoom();

    /**
     * 设置焦距
     * @param zoom 焦距
     */
    void setZoom(int zoom);
}
