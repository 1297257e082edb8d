// Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads); no ad service is here.
package com.google.android.gms.ads;

/** An ad slot's size in dp. */
public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
