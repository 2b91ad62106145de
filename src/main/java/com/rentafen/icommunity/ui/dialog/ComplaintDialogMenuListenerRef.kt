/*
 * Exposes ComplaintDialog's mOnSelectMenuListener as a bound mutable property reference, so get
 * and set read and write that field on the single dialog passed in.
 */
package com.rentafen.icommunity.ui.dialog

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/** Bound mutable reference to [ComplaintDialog]'s menu listener property. */
internal class ComplaintDialogMenuListenerRef(receiver: ComplaintDialog) : MutablePropertyReference0(receiver) {
    public override fun get(): Any? {
        return (receiver as ComplaintDialog).mOnSelectMenuListener
    }

    /**
     * A non-null value of any other type makes the cast throw ClassCastException, while null
     * clears the listener.
     */
    public override fun set(value: Any?) {
        (receiver as ComplaintDialog).mOnSelectMenuListener = value as ComplaintDialog.OnSelectMenuListener?
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(ComplaintDialog::class.java)
    }

    /**
     * JVM descriptor of the property's getter, its name followed by the listener return type.
     */
    override fun getSignature(): String {
        return "getMOnSelectMenuListener()Lcom/rentafen/icommunity/ui/dialog/ComplaintDialog\$OnSelectMenuListener;"
    }

    override val name: String
        get() = "mOnSelectMenuListener"
}
