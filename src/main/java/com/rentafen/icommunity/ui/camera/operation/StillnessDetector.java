/*
 * Tracks whether the device is still, using the accelerometer, through one shared instance built
 * on CameraHelper.appContext. onStart resets the tracking and registers for readings, and onStop
 * unregisters. Each reading is truncated to whole units per axis and compared with the previous
 * one. A jump above 1.4 marks movement; after movement, once readings stay within 1.4 for more
 * than 500 ms, onStill fires once. pause and resume also move a counter that isReady checks, and
 * readings arriving while paused reset the tracking.
 */
package com.rentafen.icommunity.ui.camera.operation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.rentafen.icommunity.ui.camera.constants.CameraHelper;

import java.util.Calendar;

/**
 * 类功能：基于加速度传感检测设备静止状态
 */
public class StillnessDetector implements CameraLifecycle, SensorEventListener {
    public final static int STATE_NONE = 0;
    public final static int STATE_STILL = 1;
    public final static int STATE_MOVING = 2;

    public final static int STILL_DELAY_MS = 500;

    private static StillnessDetector instance = null;

    private SensorManager sensorManager;

    private int state = STATE_NONE;

    private Sensor accelerometer;

    boolean paused = false;

    // 悬而未决，意即传感器已检测到设备停止运动，但尚未稳定判定
    boolean pendingStill = false;

    boolean started = false;

    private int lastX;
    private int lastY;
    private int lastZ;

    /**
     * Starts at 1, so isReady is false until pause has been called at least once more than resume;
     * resetPauseCount restores 1.
     */
    private int pauseCount = 1;

    private long stillSince = 0;

    private StillListener listener = null;

    Calendar calendar;

    private StillnessDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * Created on first call, so CameraHelper.appContext must be set before then.
     */
    public static StillnessDetector getInstance() {
        if (instance == null) {
            instance = new StillnessDetector(CameraHelper.appContext);
        }
        return instance;
    }

    private void reset() {
        state = STATE_NONE;
        pendingStill = false;
        lastX = 0;
        lastY = 0;
        lastZ = 0;
    }

    public void setListener(StillListener listener) {
        this.listener = listener;
    }

    public void pause() {
        paused = true;
        pauseCount--;
    }

    public void resetPauseCount() {
        pauseCount = 1;
    }

    public void resume() {
        paused = false;
        pauseCount++;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        if (sensor == null) return;

        if (paused) {
            reset();
            return;
        }

        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float[] values = event.values;
            // The casts truncate toward zero, so 9.8 becomes 9 and -0.7 becomes 0.
            int x = (int) values[0];
            int y = (int) values[1];
            int z = (int) values[2];

            calendar = Calendar.getInstance();
            long now = calendar.getTimeInMillis();

            // The first reading after a reset only stores a baseline and counts as still; no
            // onStill follows, because pendingStill is false.
            if (state == STATE_NONE) {
                stillSince = now;
                state = STATE_STILL;
            }
            else {
                int squaredDistance =
                        Math.abs(lastX - x) * Math.abs(lastX - x) +
                                Math.abs(lastY - y) * Math.abs(lastY - y) +
                                Math.abs(lastZ - z) * Math.abs(lastZ - z);

                // With whole-unit axes, a change of 1 on one axis gives distance 1 and counts as
                // still. A change of 1 on two axes gives sqrt(2) ≈ 1.414, which counts as
                // movement.
                if (Math.sqrt(squaredDistance) > 1.4) {
                    state = STATE_MOVING;
                } else {
                    // The first steady reading after movement restarts the 500 ms timer and arms
                    // the notification.
                    if (state == STATE_MOVING) {
                        stillSince = now;
                        pendingStill = true;
                    }

                    // 设备稳定一段时间后，通知监听器
                    if (pendingStill && (now - stillSince) > STILL_DELAY_MS && !paused) {
                        // Disarming here makes onStill fire once per stop; another notification
                        // needs fresh movement first.
                        pendingStill = false;
                        if (listener != null) {
                            listener.onStill();
                        }
                    }
                    state = STATE_STILL;
                }
            }

            lastX = x;
            lastY = y;
            lastZ = z;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing
    }

    @Override
    public void onStart() {
        reset();
        started = true;
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onStop() {
        sensorManager.unregisterListener(this, accelerometer);
        started = false;
    }

    public boolean isReady() {
        // Ready only while registered and with the pause counter at or below zero.
        return started && pauseCount <= 0;
    }

    public interface StillListener {
        void onStill();
    }
}
