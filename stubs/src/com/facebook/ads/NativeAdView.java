// Stand-in for the Facebook Audience Network ad SDK: no ad ever loads.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAdView {

    public enum Type { HEIGHT_300 }

    private NativeAdView() {
    }

    /** There is never an ad to show, so this is an empty view. */
    public static View render(Context context, NativeAd nativeAd, Type type) {
        return new View(context);
    }
}
