/*
 * Pairs a frame bitmap with an optional FaceDetector face, null by default; the lateinit bitmap
 * must be set before it is read.
 */
package com.rentafen.icommunity.biz.response

import android.graphics.Bitmap
import android.media.FaceDetector

/**
 * 相机帧的人脸检测结果
 */
class FaceDetectorResult {
    lateinit var bitmap: Bitmap
    var face: FaceDetector.Face? = null
}
