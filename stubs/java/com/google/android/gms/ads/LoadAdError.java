// Stand-in for the ads SDK's LoadAdError (no ad service here): the stand-in's loads fail only
// for a missing ad unit id.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}
