/*
 * Shows one randomly picked advice string when the user confirms, then offers a way back to the
 * menu, with interstitial ads between screens. onCreate wires both buttons, reads the
 * "ads_fallback" flag from Remote Config and preloads an interstitial. Both button handlers call
 * showInterstitialAd, which counts calls in the shared AdCounter and shows the cached ad once
 * enough calls have passed. The cached ad, the fallback flag and the eCPM toggle are static, so
 * all instances of this activity share them, and the ad callbacks clear or reload the cache after
 * each show, failure or dismissal.
 */
package com.welvalix.my.ai.girlfriend.free;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;
import java.util.Random;

import unnamed.AdCounter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.AdRequest;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class AdvicesActivity extends AppCompatActivity
{
    public Button confirmButton;
    public Button backButton;
    public TextView explanationText;

    /**
     * Static so a loaded ad outlives this activity instance; null means nothing is cached and
     * loadInterstitial may request a new one.
     */
    public static InterstitialAd interstitialAd = null;
    public static boolean adsFallback;
    /**
     * Picks which fallback unit is requested: set false after a high-eCPM failure so the retry
     * uses the medium unit, and reset to true after each dismissal.
     */
    public static boolean highEcpm = true;
    public static FirebaseAnalytics analytics;
    /**
     * Requests an interstitial when ads are on and none is cached. The unit ID comes from Remote
     * Config, using "interstitial_id" normally or one of the two eCPM keys when adsFallback is
     * set, and the loaded ad is stored in the static field with callbacks that reload it later.
     */
    public final void loadInterstitial() {
        SharedPreferences prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        // An "ads" value of 50 turns interstitials off
        if(prefs.getInt("ads", 6) != 50){
            // Keeps at most one cached ad, so repeated calls while an ad is waiting do nothing.
            if (interstitialAd != null) return;

            AdRequest adRequest;
            String adId = FirebaseRemoteConfig.getInstance().getString("interstitial_id");
            adRequest =  new AdRequest.Builder().build();
            // Example: with adsFallback and highEcpm both true the key is
            // "interstitial_high_ecpm_id"; after one failed load highEcpm is false and the next
            // call reads "interstitial_medium_ecpm_id".
            if(adsFallback) adId = FirebaseRemoteConfig.getInstance().getString(highEcpm ? "interstitial_high_ecpm_id" : "interstitial_medium_ecpm_id");
            System.out.println("GADMOB load interstitial: " + prefs.getInt("ads",6) + ": " + adId);
            InterstitialAd.load(this, adId, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    try {
                        // The ad is stored before its callback is attached, so the catch below has
                        // to clear it if attaching throws.
                        interstitialAd = ad;

                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d("GADMOB", "The ad was shown.");
                                // Cleared as soon as it shows so the same ad is never shown twice;
                                // the next load starts only on dismissal or failure.
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Log.d("GADMOB", "The ad failed to show.");
                                interstitialAd = null;
                                // Retries only on the first fallback failure, because highEcpm is
                                // now false and a second failure skips this branch.
                                if(adsFallback && highEcpm) {highEcpm = false; loadInterstitial();}
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d("GADMOB", "The ad was dismissed.");
                                interstitialAd = null;
                                // Each new round starts again from the high-eCPM unit before the
                                // next ad is preloaded.
                                highEcpm = true;
                                loadInterstitial();
                            }

                            @Override
                            public void onAdImpression() {
                                Bundle params = new Bundle();
                                analytics.logEvent("i_view", params);
                            }

                            @Override
                            public void onAdClicked() {
                                Bundle params = new Bundle();
                                analytics.logEvent("i_click", params);
                            }
                        });
                    } catch (Exception e) {
                        Log.d("GADMOB", "The ad failed to show exception" + e);
                        interstitialAd = null;
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.d("GADMOB", "The ad failed to load. " + loadAdError.getMessage());
                    interstitialAd = null;
                    // Retry once with the medium eCPM unit
                    if(adsFallback && highEcpm) {highEcpm = false; loadInterstitial();}
                }
            });
        }
    }

    /**
     * Every call made while ads are on increments AdCounter, even when no ad is cached, in which
     * case it only starts a load. With the default "ads" value of 6, a cached ad shows on the
     * sixth counted call. force skips the count only when "ads" is not 6: with "ads" at 3 and
     * force true, a cached ad shows at once.
     */
    public void showInterstitialAd(boolean force) {

        System.out.println("GADMOB show is called");
        SharedPreferences prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        if(prefs.getInt("ads", 6) != 50) {
            AdCounter.count++;
            if (interstitialAd == null) {
                loadInterstitial();
                return;
            }
            // The "ads" value is also the number of calls between shown ads
            if ((force && prefs.getInt("ads", 6) != 6) || AdCounter.count >= prefs.getInt("ads", 6)) {
                System.out.println("GADMOB show is executed");
                // Reset before showing so the next ad again needs a full run of calls.
                AdCounter.count = 0;
                interstitialAd.show(this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advices);

        try {
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.advices));
        }
        catch (Exception e) {e.printStackTrace();}

        backButton = findViewById(R.id.volver);
        confirmButton = findViewById(R.id.entendido);
        explanationText = findViewById(R.id.explanation);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is started first and the ad is shown from this activity afterwards.
                Intent myIntent = new Intent(AdvicesActivity.this, MenuActivity.class);
                startActivity(myIntent);
                showInterstitialAd(false);
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Random rnd = new Random();
                // nextInt(20) yields 0 to 19, so the looked-up names run from advice_0 through
                // advice_19.
                int aleatorio =  rnd.nextInt(20);
                int resID = getResources().getIdentifier("advice_"+aleatorio, "string", getPackageName());
                explanationText.setText(getString(resID));
                explanationText.setVisibility(View.VISIBLE);
                // Hiding the confirm button limits each visit to one revealed advice.
                confirmButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                showInterstitialAd(false);
            }
        });

        // Set before the first load because loadInterstitial reads adsFallback and the impression
        // and click callbacks log through analytics.
        analytics = FirebaseAnalytics.getInstance(this);
        adsFallback = FirebaseRemoteConfig.getInstance().getBoolean("ads_fallback");
        loadInterstitial();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
