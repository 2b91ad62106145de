/*
 * TextView that, in each constructor, loads the asset iconfont.ttf and sets it as its typeface, so
 * its text is drawn with that font's glyphs.
 */
package com.rentafen.icommunity.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class IconTextView extends TextView {

    public IconTextView(Context context) {
        super(context);
        setTypeface(context);
    }

    private void setTypeface(Context context) {
        // A new Typeface is created from assets for every instance; createFromAsset throws at
        // runtime if the asset is absent.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "iconfont.ttf");
        setTypeface(typeface);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(context);
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(context);
    }
}
