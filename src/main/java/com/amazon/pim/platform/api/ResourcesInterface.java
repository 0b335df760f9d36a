/*
 * Declares applying one of three typeface styles to either a TextView or a Paint, one overload for
 * each.
 */
package com.amazon.pim.platform.api;

import android.graphics.Paint;
import android.widget.TextView;

public interface ResourcesInterface {
    public static enum TypefaceType {
        Normal,
        Light,
        Bold,
    }

    void setTypeface(TextView view, TypefaceType type);

    void setTypeface(Paint paint, TypefaceType type);
}
