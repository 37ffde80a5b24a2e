/*
 * A compat button whose attribute-taking constructors pass the layout attributes and the view to
 * HelperUtils.setTypeface, skipping that call in the layout editor preview.
 */
package com.norridex.drive.helpers;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.norridex.drive.utils.HelperUtils;

public class AnyButton extends AppCompatButton {

    /**
     * Built in code without attributes, so no custom typeface is applied.
     */
    public AnyButton(Context context) {
        super(context);
    }

    public AnyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()) {
            HelperUtils.setTypeface(attrs, this);
        }
    }

    public AnyButton(Context context, AttributeSet attrs,
                     int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode()) {
            HelperUtils.setTypeface(attrs, this);
        }
    }
}
