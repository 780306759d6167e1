// Stand-in for the Google Mobile Ads listener (ad service not available here): no ad ever calls it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
