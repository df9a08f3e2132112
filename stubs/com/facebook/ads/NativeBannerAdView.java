// Stand-in for the ad service's SDK, not the real one: render returns a plain view labelled as an ad.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class NativeBannerAdView {
    public enum Type {
        HEIGHT_50
    }

    /**
     * Ignores ad, while the SDK renders that ad's own content.
     */
    public static View render(Context context, NativeBannerAd ad, Type type) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.LTGRAY);
        view.setTextColor(Color.BLACK);
        view.setHeight(Math.round(50 * context.getResources().getDisplayMetrics().density));
        return view;
    }
}
