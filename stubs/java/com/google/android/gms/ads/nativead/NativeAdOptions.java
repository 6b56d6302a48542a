// Stand-in for the ads SDK's NativeAdOptions (no ad service here): the stand-in has no options.
package com.google.android.gms.ads.nativead;

public class NativeAdOptions {

    public static class Builder {

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
