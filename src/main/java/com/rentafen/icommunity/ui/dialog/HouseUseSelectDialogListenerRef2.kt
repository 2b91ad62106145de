package com.rentafen.icommunity.ui.dialog

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/** Bound mutable reference to [HouseUseSelectDialog]'s selection listener property. */
internal class HouseUseSelectDialogListenerRef2(receiver: HouseUseSelectDialog) :
    MutablePropertyReference0(receiver) {
    override fun get(): Any? {
        return (receiver as HouseUseSelectDialog).mOnHouseUseSelectedListener
    }

    /**
     * A non-null value of another type throws ClassCastException; null clears the listener.
     */
    override fun set(value: Any?) {
        (receiver as HouseUseSelectDialog).mOnHouseUseSelectedListener =
            value as HouseUseSelectDialog.OnHouseUseSelectedListener?
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(HouseUseSelectDialog::class.java)
    }

    /**
     * JVM getter name and return-type descriptor; it must follow any rename or type change of
     * mOnHouseUseSelectedListener.
     */
    override fun getSignature(): String {
        return "getMOnHouseUseSelectedListener()Lcom/rentafen/icommunity/ui/dialog/HouseUseSelectDialog\$OnHouseUseSelectedListener;"
    }

    override val name: String
        get() = "mOnHouseUseSelectedListener"
}
