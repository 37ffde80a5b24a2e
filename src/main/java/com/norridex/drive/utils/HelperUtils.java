package com.norridex.drive.utils;

import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class HelperUtils {
    private static final String TAG = "HelperUtils";

    /**
     * Fonts loaded so far, by asset path; each is read from the assets once.
     */
    private static final Map<String, Typeface> sTypefaces = new HashMap<>();

    /**
     * Applies the asset font named by the view's optional plain {@code font} attribute, e.g.
     * {@code font="fonts/Name.ttf"}; does nothing when the attribute is absent.
     */
    public static void setTypeface(AttributeSet attrs, TextView view) {
        // The attribute is read with no namespace, so the layout must write it as a plain font
        // attribute without a prefix.
        String font = attrs != null ? attrs.getAttributeValue(null, "font") : null;
        if (font == null) {
            return;
        }
        // Only fonts that loaded are cached. A missing asset is looked up and logged again on
        // every call.
        Typeface typeface = sTypefaces.get(font);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(view.getContext().getAssets(), font);
            } catch (RuntimeException e) {
                Log.e(TAG, "setTypeface: no font asset " + font);
                return;
            }
            sTypefaces.put(font, typeface);
        }
        view.setTypeface(typeface);
    }
}
