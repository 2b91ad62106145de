/*
 * Exposes mOnFingerResultListener of a single BiometricChecker as a Kotlin mutable property
 * reference. The metadata methods report the owning class, the property name and the getter
 * signature, and get and set cast the stored receiver back to BiometricChecker to reach the field.
 */
package com.rentafen.icommunity.util

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class OnAuthenticationSucceededFingerListenerRef(checker: BiometricChecker) : MutablePropertyReference0(checker) {
    override fun getOwner(): KDeclarationContainer? {
        return Reflection.getOrCreateKotlinClass(BiometricChecker::class.java)
    }

    override fun getSignature(): String {
        return "getMOnFingerResultListener()Lcom/rentafen/icommunity/util/BiometricPromptUtil\$OnFingerResultListener;"
    }

    override val name: String
        get() = "mOnFingerResultListener"

    override fun get(): Any? {
        return (this.receiver as BiometricChecker).mOnFingerResultListener
    }

    /**
     * Accepts a BiometricChecker.FingerprintCallback or null; any other type throws
     * ClassCastException.
     */
    override fun set(value: Any?) {
        (this.receiver as BiometricChecker).mOnFingerResultListener =  value as BiometricChecker.FingerprintCallback?
    }

}
