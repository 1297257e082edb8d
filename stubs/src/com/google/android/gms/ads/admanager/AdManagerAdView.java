// Stand-in for Google Mobile Ads' AdManagerAdView (com.google.android.gms.ads.admanager); no ad
// service is here, so no ad is ever served and the view stays empty.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

public class AdManagerAdView extends View {
    public AdManagerAdView(Context context) {
        super(context);
    }

    public AdManagerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Drops the ID, unlike the real view, which keeps it for loading.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSizes(AdSize... adSizes) {
    }

    /** Asks for nothing: there is no ad service. */
    public void loadAd(AdRequest adRequest) {
    }
}
