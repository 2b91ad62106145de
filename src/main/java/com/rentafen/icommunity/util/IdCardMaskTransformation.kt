/*
 * MaskedText wraps the source and masks on each read, so the view shows stars while the field
 * still holds the real characters.
 */
package com.rentafen.icommunity.util

import android.graphics.Rect
import android.text.method.TransformationMethod
import android.view.View

/**
 * Shows a number with all but its first 6 and last 4 characters as '*'; the text itself is kept
 */
class IdCardMaskTransformation : TransformationMethod {

    override fun getTransformation(source: CharSequence, view: View?): CharSequence = MaskedText(source)

    override fun onFocusChanged(view: View?, sourceText: CharSequence?, focused: Boolean,
                                direction: Int, previouslyFocusedRect: Rect?) {
    }

    private class MaskedText(private val source: CharSequence) : CharSequence {
        override val length get() = source.length

        /**
         * For 18 characters, indices 6 to 13 become '*', leaving 6 shown, 8 stars and 4 shown;
         * with 10 or fewer nothing is masked.
         */
        override fun get(index: Int) = if (index >= 6 && index < length - 4) '*' else source[index]

        /**
         * Built through get, so any part read back is masked too.
         */
        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
            String(CharArray(endIndex - startIndex) { get(startIndex + it) })

        override fun toString() = subSequence(0, length).toString()
    }
}
