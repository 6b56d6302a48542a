// Stand-in for the ads SDK's AdRequest (no ad service here): the stand-in's loads need nothing from it.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    public static class Builder {

        /** Extras are meant for a mediation network; the stand-in has none, so it drops them. */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
