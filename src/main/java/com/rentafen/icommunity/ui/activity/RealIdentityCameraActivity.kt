/*
 * Runs a timed face-capture screen that starts the camera preview, plays spoken prompts on a
 * one-second tick, and finally crops, shrinks and posts the captured face image through EventBus
 * before closing. A face result arrives through the getFaceLocation subscriber and is stored in
 * mFaceDetectorResult on the main thread, where the tick also reads it. onCreate registers the bus
 * before starting the timer, and onPause or the tenth tick ends the cycle.
 */
package com.rentafen.icommunity.ui.activity

import android.graphics.Bitmap
import android.graphics.PointF
import android.media.FaceDetector
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.widget.TextView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.eventbus.MessageEvent
import com.rentafen.icommunity.biz.response.FaceCompressResult
import com.rentafen.icommunity.biz.response.FaceDetectorResult
import com.rentafen.icommunity.config2.ResultCodes
import com.rentafen.icommunity.ui.camera.widget.CameraContainer
import com.rentafen.icommunity.util.BitmapUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class RealIdentityCameraActivity : BaseNoSwipeBackActivity() {

    private val TAG = "RealIdentityCameraActiv"

    private val CAMERA_REQUEST_CODE = 100
    private var mRingPlayer: MediaPlayer? = null

    // Ticks once a second: prompts the user, captures a frame and finally sends the result
    private val mClockRunnable: Runnable by lazy { Runnable {
        // Ten ticks after mClock was last reset, capture stops and the result is sent; resultData
        // needs mFaceDetectorResult to be set by then.
        if (mClock >= 10) {
            findViewById<CameraContainer>(R.id.camera_container).stopCapture()
            mHandler.removeCallbacks(mClockRunnable)
            resultData()
            return@Runnable
        }

        // With no result yet at tick 3, mClock resets to 0, so the framing prompt repeats every
        // three ticks until a face result arrives.
        if (mClock == 3) {
            if (!this::mFaceDetectorResult.isInitialized) {
                findViewById<TextView>(R.id.tv_hint).text = "请重新调整角度，并把将人脸放入框内"
                startRing(R.raw.keepfaceinrect)
                mClock = 0
            } else {
                findViewById<TextView>(R.id.tv_hint).text = "请摇摇头"
                startRing(R.raw.head)
                Handler(Looper.getMainLooper()).postDelayed({
                    startRing(R.raw.verygood)
                }, 2000)
            }
        } else if (mClock == 6) {
            findViewById<TextView>(R.id.tv_hint).text = "请眨眨眼"
            startRing(R.raw.eye)
            Handler(Looper.getMainLooper()).postDelayed({
                startRing(R.raw.verygood)
            }, 2000)
        } else if (mClock == 8) {
            // isNativeFaceDetector is only set to true in compress, so this capture happens unless
            // a native face was already seen.
            if (!isNativeFaceDetector)
                findViewById<CameraContainer>(R.id.camera_container).captureFrame()
        }

        // mTotalClock never resets, so this fallback capture fires at most once, on the sixth tick
        // overall, and only if no result has arrived.
        if (mTotalClock == 5 && !this::mFaceDetectorResult.isInitialized)
            findViewById<CameraContainer>(R.id.camera_container).captureFrame()

        // mTotalClock counts every tick, while mClock restarts whenever the prompt loop resets.
        mClock++
        mTotalClock++
        mHandler.postDelayed(mClockRunnable, 1000)
    } }

    private val mHandler by lazy { Handler() }
    private lateinit var mFaceDetectorResult: FaceDetectorResult
    private var mClock = 0
    private var mTotalClock = 0
    private var isNativeFaceDetector = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_real_identity_camera)

        EventBus.getDefault().register(this)
        startPreview()
        startTimer()
        initListener()
        startRing(R.raw.keepfaceinrect)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }

        return super.onKeyUp(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        finish()
        stopRing()
        mHandler.removeCallbacks(mClockRunnable)
    }

    private fun startPreview() {
        findViewById<CameraContainer>(R.id.camera_container).startPreview()
    }

    private fun resultData() {
        val rotateBitmap = BitmapUtil.rotateBitmap(mFaceDetectorResult.bitmap, -90F)
        // Crops 100 px off each side and starts 150 px down, keeping half the height; a 720x1280
        // rotated frame gives a 520x640 crop. The frame must be wider than 200 px and at least 300
        // px tall.
        val cutBitmap = Bitmap.createBitmap(rotateBitmap, 100, 150, rotateBitmap.width - 200, rotateBitmap.height / 2)
        val copy = cutBitmap.copy(cutBitmap.config, true)

        EventBus.getDefault().post(MessageEvent(ResultCodes.EVENT_1031, FaceCompressResult(compress(copy), cutBitmap)))

        finish()
    }

    @Subscribe
    fun getFaceLocation(event: MessageEvent<FaceDetectorResult>) {
        // Only events tagged 6001 carry a face result. The write is posted to the main looper so
        // the lateinit field changes on the same thread the clock runnable reads it on.
        if (event.tag == 6001) {
            Handler(Looper.getMainLooper()).post {
                mFaceDetectorResult = event.body
            }
        }
    }

    private fun startTimer() {
        // The first tick runs one second after start, with mClock still at 0.
        mHandler.postDelayed(mClockRunnable, 1000)
    }

    private fun stopRing() {
        if (mRingPlayer != null) {
            mRingPlayer?.stop()
            mRingPlayer?.release()
            mRingPlayer = null
        }
    }

    private fun initListener() {
        findViewById<CameraContainer>(R.id.camera_container).bindActivity(this)
    }

    private fun startRing(soundRes: Int) {
        // Releases any current player first, so at most one prompt plays at a time.
        stopRing()

        mRingPlayer = MediaPlayer.create(this, soundRes)
        mRingPlayer?.isLooping = false
        mRingPlayer?.start()
    }

    /**
     * 调用系统自带的人脸识别API
     */
    private fun faceDetect(bitmap: Bitmap) {
        // The detector is limited to one face, so result is at most 1 even though the array holds
        // five.
        val faceDetector = FaceDetector(bitmap.width, bitmap.height, 1)
        val faces = arrayOfNulls<FaceDetector.Face>(5)
        val result = faceDetector.findFaces(bitmap, faces)
        val countMessage = "-->> 有" + result + "张人脸"
        if (result == 1) {
            val confidenceMessage = "-->> 可信度: " + faces[0]?.confidence()
        }
    }

    private fun compress(cutBitmap: Bitmap): Bitmap {
        val face = mFaceDetectorResult.face
        if (face != null) {
            // Sets isNativeFaceDetector, the flag the clock tick checks at mClock 8.
            isNativeFaceDetector = true
            val point = PointF()
            face.getMidPoint(point)
            val pointMessage = "-->> x = ${point.x}, y = ${point.y}"
        }

        var scaleBitmap = BitmapUtil.compressToSize(BitmapUtil.scaleBitmap(cutBitmap, 2), 8)
        // Repeats the scale-and-compress step until the bitmap's allocated size is at most 500000
        // bytes.
        while (scaleBitmap.allocationByteCount > 500000) {
            scaleBitmap = BitmapUtil.compressToSize(BitmapUtil.scaleBitmap(scaleBitmap, 2), 8)
        }

        return scaleBitmap
    }
}
