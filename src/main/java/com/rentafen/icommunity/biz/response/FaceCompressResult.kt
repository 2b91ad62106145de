package com.rentafen.icommunity.biz.response

import android.graphics.Bitmap

/**
 * 压缩人脸照片返回值
 */
class FaceCompressResult(var compressBitmap: Bitmap, var realBitmap: Bitmap)
