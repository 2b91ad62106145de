/*
 * Start and stop hooks for camera parts; StillnessDetector registers its sensor in onStart.
 */
package com.rentafen.icommunity.ui.camera.operation;

/**
 * 各部件的生命周期
 */
public interface CameraLifecycle {

    void onStart();

    void onStop();
}
