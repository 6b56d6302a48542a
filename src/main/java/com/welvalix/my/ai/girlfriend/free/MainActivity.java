/*
 * Hosts a single content fragment and runs an interstitial ad cycle around it, with its own static
 * ad slot but the shared AdCounter.count. onCreate reads the fallback flag from remote config,
 * preloads an interstitial, then shows the fragment. showInterstitial counts calls and shows the
 * preloaded ad once the count reaches the stored "ads" threshold. The load, show and dismiss
 * callbacks clear and refill the static interstitialAd, and a new ad is requested after each
 * dismissal. When the stored "ads" value is 50, nothing is loaded or shown.
 */
package com.welvalix.my.ai.girlfriend.free;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import unnamed.AdCounter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.AdRequest;
import androidx.appcompat.app.AppCompatActivity;
import unnamed.ContentFragment;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class MainActivity extends AppCompatActivity {

    /**
     * Static, so the loaded ad outlives this activity instance; null means no ad is ready, and
     * loadInterstitial only requests when it is null.
     */
    public static InterstitialAd interstitialAd;
    /**
     * Picks the high eCPM unit when fallback is on; a failed high load flips it to false for one
     * retry with the medium unit, and a dismissal sets it back to true.
     */
    public static boolean useHighEcpm = true;
    /**
     * Copied from the "ads_fallback" remote config flag in onCreate; when false, the plain
     * "interstitial_id" unit is used.
     */
    public static boolean fallbackEnabled;
    /**
     * Set in onCreate before the first load, because the ad callbacks log click and impression
     * events through it.
     */
    public static FirebaseAnalytics analytics;

    public void showContentFragment() {

        ContentFragment contentFragment = new ContentFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace rather than add, so a repeated call leaves one ContentFragment in the container.
        transaction.replace(R.id.container, contentFragment);
        transaction.commit();

    }

    public final void loadInterstitial(){

        // Each ads check reads "ads" from "my_prefs" with default 6; the value 50 turns the whole
        // interstitial path off.
        if(getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getInt("ads", 6) != 50) {

            // Returns early when an ad is already held, so a loaded ad is not replaced by a new
            // request.
            if(interstitialAd != null)
                return;

            AdRequest adRequest = new AdRequest.Builder().build();

            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

            String adUnit = remoteConfig.getString("interstitial_id");

            // Example: with fallback on, the first load uses "interstitial_high_ecpm_id"; if it
            // fails, the retry uses "interstitial_medium_ecpm_id", and a failure there ends the
            // chain because useHighEcpm is already false.
            if (fallbackEnabled)
                adUnit = remoteConfig.getString(useHighEcpm ? "interstitial_high_ecpm_id" : "interstitial_medium_ecpm_id");

            System.out.println("GADMOB load interstitial: " + getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getInt("ads", 6) + ": " + adUnit);

            InterstitialAd.load(this, adUnit, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Handle the error
                    Log.d("GADMOB", "The ad failed to load. " + loadAdError.getMessage());
                    interstitialAd = null;
                    // the high eCPM unit failed: retry with the medium eCPM unit
                    if(fallbackEnabled && useHighEcpm) {
                        useHighEcpm = false;
                        loadInterstitial();
                    }
                }

                public void onAdLoaded(InterstitialAd ad) {
                    try {

                        interstitialAd = ad;
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                Bundle bundle = new Bundle();
                                analytics.logEvent("i_click", bundle);
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Code to be executed when the interstitial ad is dismissed.
                                Log.d("GADMOB", "The ad was dismissed.");
                                interstitialAd = null;
                                // Resetting to the high unit before the reload makes each new
                                // cycle start from the top of the fallback order.
                                useHighEcpm = true;
                                loadInterstitial();

                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Code to be executed when the interstitial ad fails to show.
                                Log.d("GADMOB", "The ad failed to show.");
                                interstitialAd = null;
                                //si hay que expandir el fallback se recargan los ads con fallback
                                if(fallbackEnabled && useHighEcpm) {
                                    useHighEcpm = false;
                                    loadInterstitial();
                                }
                            }

                            @Override
                            public void onAdImpression() {
                                Bundle bundle = new Bundle();
                                analytics.logEvent("i_view", bundle);
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Code to be executed when the interstitial ad is displayed.
                                Log.d("GADMOB", "The ad was shown.");
                                // Cleared as soon as the ad is shown, so it can't be shown twice.
                                // The next load starts only from onAdDismissedFullScreenContent or the next
                                // showInterstitial.
                                interstitialAd = null;
                            }
                        });

                    }
                    catch (Exception e){
                        Log.d("GADMOB", "The ad failed to show exception" + e);
                        interstitialAd = null;
                    }

                }
            });

        }


    }

    public void showInterstitial(boolean hasPopup) {

        System.out.println("GADMOB show is called");

        if(getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getInt("ads", 6) != 50) {

            // The counter is bumped even when no ad is ready, so calls made while an ad is loading
            // still count toward the threshold.
            AdCounter.count++;

            if (interstitialAd == null) {
                loadInterstitial();
                return;
            }

            // && binds tighter than ||, so this shows when (hasPopup and "ads" is not 6) or the
            // counter has reached "ads". Example: with "ads" at 6 and no popup, the sixth counted
            // call with a loaded ad shows it and resets the counter to 0.
            if (hasPopup && getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getInt("ads", 6) != 6 || AdCounter.count >= getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getInt("ads", 6)) {

                System.out.println("GADMOB show is executed");

                AdCounter.count = 0;

                interstitialAd.show(this);

            }
        }


    }

    @Override
    public void onBackPressed() {

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        // Back navigation is swallowed unless the "allow_back" remote config flag is true.
        if(remoteConfig.getBoolean("allow_back"))
            super.onBackPressed();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            // The try keeps a missing action bar from ending onCreate.
            getSupportActionBar().setTitle(getString(R.string.tutorial_title));
        }
        catch (Exception e){
            e.printStackTrace();
        }

        analytics = FirebaseAnalytics.getInstance(this);

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        // Read before loadInterstitial because the flag picks which ad unit the first request
        // uses.
        fallbackEnabled = remoteConfig.getBoolean("ads_fallback");

        loadInterstitial();

        showContentFragment();

    }

}
