/*
 * Wraps one legend bitmap for the pager. The field is final, so a finished download needs a new
 * page object.
 */
package com.calvarix.android.data;

import android.graphics.Bitmap;

/**
 * A legend page showing a downloaded legend image; the bitmap is null while it downloads.
 */
public class BitmapLegendPage extends LegendPage {
    private final Bitmap bitmap;

    public BitmapLegendPage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() { return bitmap; }
}
