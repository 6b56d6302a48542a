// Stand-in for the ads SDK's mediation adapter class (no ad service here): only its class is
// used, as the key of a request's network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
