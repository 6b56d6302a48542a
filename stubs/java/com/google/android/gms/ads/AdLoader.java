// Stand-in for the ads SDK's native AdLoader (no ad service here): loadAds delivers the asked
// number of placeholder NativeAds at once, on the caller's thread, with no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {

    private final Context context;
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;
    private boolean loading;

    private AdLoader(Builder builder) {
        context = builder.context;
        adUnitId = builder.adUnitId;
        nativeAdListener = builder.nativeAdListener;
        adListener = builder.adListener;
    }

    public boolean isLoading() {
        return loading;
    }

    /** Each ad reaches the listener with isLoading() true until the last one. */
    public void loadAds(AdRequest request, int maxNumberOfAds) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            if (adListener != null)
                adListener.onAdFailedToLoad(new LoadAdError("Missing ad unit id"));
            return;
        }
        // Delivers exactly maxNumberOfAds ads, or none for zero or less. The SDK asks for at most
        // five ads and may deliver fewer.
        for (int i = 1; i <= maxNumberOfAds; i++) {
            loading = i < maxNumberOfAds;
            if (nativeAdListener != null)
                nativeAdListener.onNativeAdLoaded(new NativeAd("Sample ad " + i,
                        "A placeholder ad for unit " + adUnitId, "Open", new NativeAd.Image(icon())));
        }
    }

    private GradientDrawable icon() {
        GradientDrawable icon = new GradientDrawable();
        icon.setShape(GradientDrawable.OVAL);
        icon.setColor(Color.rgb(255, 152, 0));
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        icon.setSize(size, size);
        return icon;
    }

    public static class Builder {

        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /** The stand-in's placeholder ads take no options. */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
