// Stand-in for the ad service's SDK, not the real one: loadAd reports a loaded ad at once and
// fetches nothing.
package com.facebook.ads;

import android.content.Context;

public class NativeBannerAd implements Ad {
    private NativeAdListener listener;

    public NativeBannerAd(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        listener.onAdLoaded(this);
    }

    public void destroy() {
    }

    @Override
    public boolean isAdInvalidated() {
        // Always false in this stub, while the SDK returns true once an ad expires.
        return false;
    }
}
