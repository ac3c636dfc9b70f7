// Stand-in for Google Mobile Ads, which no registry here serves: there is no ad server, so nothing loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The banner: a plain view that loads no ad. */
public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty, unlike the library, which loads a banner.
     */
    public void loadAd(AdRequest request) { }
}
