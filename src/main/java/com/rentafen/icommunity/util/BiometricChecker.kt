/*
 * Decides once whether biometric login can be offered and then runs the system prompt. One of the
 * two check methods has to be called first, because available stays false otherwise and
 * startListening then answers false at once. Outcomes go through mOnFingerResultListener, which
 * each startListening call replaces.
 */
package com.rentafen.icommunity.util

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.FragmentActivity
import com.rentafen.icommunity.R

/**
 * Fingerprint login check: checkBiometricPrompt (Android 9+) or checkFingerprintManager (6-8)
 * finds whether a finger can be used, then startListening shows the system prompt and reports
 * each outcome to the callback
 */
class BiometricChecker(private val activity: Activity) {

    var mOnFingerResultListener: FingerprintCallback? = null

    private var available = false

    /**
     * BIOMETRIC_WEAK accepts any biometric class; success needs both hardware and something
     * enrolled.
     */
    fun isAvailable() = BiometricManager.from(activity)
        .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS

    fun isFingerprintAvailable() =
        isAvailable() && activity.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)

    /**
     * Face hardware is only looked for on Android 10 and later.
     */
    fun isFaceAvailable() = isAvailable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            activity.packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)

    fun checkBiometricPrompt() {
        available = isAvailable()
    }

    fun checkFingerprintManager() {
        val manager = FingerprintManagerCompat.from(activity)
        available = manager.isHardwareDetected && manager.hasEnrolledFingerprints()
    }

    fun startListening(callback: FingerprintCallback) {
        mOnFingerResultListener = callback
        if (!available) {
            callback.onResult(false)
            return
        }
        // The activity must be a FragmentActivity, or this cast throws.
        BiometricPrompt(activity as FragmentActivity, object : BiometricPrompt.AuthenticationCallback() {
            // Cancelling, the negative button and lockouts arrive here and count as false.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                mOnFingerResultListener?.onResult(false)
            }

            // Called for each unrecognised try while the prompt stays open, so the callback may
            // hear false several times before a final true.
            override fun onAuthenticationFailed() {
                mOnFingerResultListener?.onResult(false)
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                mOnFingerResultListener?.onResult(true)
            }
        }).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.finger_login_title))
                .setNegativeButtonText(activity.getString(R.string.cancel))
                .build()
        )
    }

    interface FingerprintCallback {
        fun onResult(isAuthenticated: Boolean)
    }
}
