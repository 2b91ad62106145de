/*
 * Estimates preview brightness from NV21 frames at most once every 300 ms by averaging every tenth
 * luma byte. It keeps the last four averages in a ring and tells the listener the scene is dark
 * only when all four are at or below 60.
 */
package com.rentafen.icommunity.ui.camera.operation;

import android.hardware.Camera;

/**
 * 类功能：检测预览画面亮度
 */
public class BrightnessChecker implements Camera.PreviewCallback {

    private long lastCheck = System.currentTimeMillis();

    private int index = 0;
    /**
     * Seeded with 255, so checks report not dark until four real samples have replaced every slot.
     */
    private long[] samples = new long[] {255, 255, 255, 255};
    private int intervalMs = 300;
    private int threshold = 60;

    private BrightnessListener listener;

    public BrightnessChecker(BrightnessListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        long time = System.currentTimeMillis();
        if ( time - lastCheck < intervalMs) {
            return;
        }
        lastCheck = time;

        int width = camera.getParameters().getPreviewSize().width;
        int height = camera.getParameters().getPreviewSize().height;

        long brightness = 0;
        // Pixel count. For 640x480 this is 307200, and an NV21 frame is then 460800 bytes; frames
        // of any other length are skipped with no callback.
        long base = width * height;

        // NV21编码格式的图像，前面width*height的数组元素全部都是Y，
        // 所以只要求第一部分的平均值就可以了
        if (Math.abs(data.length - base * 1.5f) < 0.00001f) {
            for (int i = 0; i < base; i += 10) {
                brightness += data[i] & 0xFF;
            }
            // Divides by the number of bytes sampled: 307200 pixels stepped by 10 give 30720
            // samples.
            brightness = brightness / (base / 10);

            // Wraps before writing, so index cycles 0..3 over the four-slot ring.
            index = index % samples.length;
            samples[index] = brightness;
            index++;

            boolean dark = true;
            for (int i = 0; i < samples.length; i++) {
                if (samples[i] > threshold) {
                    dark = false;
                }
            }

            if (listener != null) {
                listener.onBrightnessChecked(dark);
            }
        }
    }

    /**
     * 亮度监听器
     */
    public interface BrightnessListener {
        void onBrightnessChecked(boolean dark);
    }
}
