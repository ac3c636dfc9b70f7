// Stand-in for Google Mobile Ads, which no registry here serves: there is no ad server, so nothing loads.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
