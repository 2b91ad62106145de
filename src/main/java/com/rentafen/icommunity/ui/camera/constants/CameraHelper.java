package com.rentafen.icommunity.ui.camera.constants;

import android.content.Context;

/**
 * Shared state of the camera helpers
 */
public class CameraHelper {

    /**
     * Application context for the sensor helpers (StillnessDetector); set when the camera view is bound
     */
    public static Context appContext;
}
