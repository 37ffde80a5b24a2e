/*
 * A compat text view whose attribute-taking constructors hand the layout attributes and the view
 * to HelperUtils.setTypeface, except while the layout editor renders a preview.
 */
package com.norridex.drive.helpers;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.norridex.drive.utils.HelperUtils;

public class AnyTextView extends AppCompatTextView {
    /**
     * Built in code without attributes, so the typeface helper is never called.
     */
    public AnyTextView(Context context) {
        super(context);
    }
    public AnyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()) {
            HelperUtils.setTypeface(attrs, this);
        }
    }
    public AnyTextView(Context context, AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode()) {
            HelperUtils.setTypeface(attrs, this);
        }
    }
}
