/*
 * Shows how long it has been since the "momentoPresionado" timestamp stored in "my_prefs",
 * together with the bot's name and avatar, and picks a milestone message from the number of whole
 * days. onCreate fills the views, computes the elapsed time, wires the continue button to the menu
 * and preloads an interstitial. The ad handling matches the advice screen: static fields hold the
 * cached ad and the fallback state, showInterstitialAd counts calls in AdCounter, and the load
 * callbacks clear and reload the ad. An "ads" preference of 50 skips all ad work.
 */
package com.welvalix.my.ai.girlfriend.free;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import unnamed.AdCounter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.AdRequest;
import unnamed.AvatarLoader;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class AniversaryActivity extends AppCompatActivity
{
    public ImageView iconImage;
    public TextView timeText;
    public TextView titleText;
    public TextView messageText;
    public String botName;
    public SharedPreferences prefs;
    public Button continueButton;

    /**
     * Static and shared by every instance of this activity; null tells loadInterstitial a new
     * request is allowed.
     */
    public static InterstitialAd interstitialAd = null;
    public static boolean adsFallback;
    /**
     * Chooses the high or medium fallback unit: false after one failed high-eCPM attempt, true
     * again after a dismissal.
     */
    public static boolean highEcpm = true;
    public static FirebaseAnalytics analytics;
    /**
     * Loads an interstitial only when ads are on and none is cached, taking the unit ID from
     * Remote Config and choosing between the two eCPM keys when adsFallback is set.
     */
    public final void loadInterstitial() {
        SharedPreferences prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        // An "ads" value of 50 turns interstitials off
        if(prefs.getInt("ads", 6) != 50){
            if (interstitialAd != null) return;

            AdRequest adRequest;
            String adId = FirebaseRemoteConfig.getInstance().getString("interstitial_id");
            adRequest =  new AdRequest.Builder().build();
            if(adsFallback) adId = FirebaseRemoteConfig.getInstance().getString(highEcpm ? "interstitial_high_ecpm_id" : "interstitial_medium_ecpm_id");
            System.out.println("GADMOB load interstitial: " + prefs.getInt("ads",6) + ": " + adId);
            InterstitialAd.load(this, adId, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    try {
                        // Stored first and then given callbacks; if attaching them throws, the
                        // catch clears the field so a later call can load again.
                        interstitialAd = ad;

                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d("GADMOB", "The ad was shown.");
                                // Clearing on show prevents a second show of the same ad.
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Log.d("GADMOB", "The ad failed to show.");
                                interstitialAd = null;
                                // One retry at most: highEcpm turns false here, so a further
                                // failure does not reload.
                                if(adsFallback && highEcpm) {highEcpm = false; loadInterstitial();}
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d("GADMOB", "The ad was dismissed.");
                                interstitialAd = null;
                                // Restores the high unit and immediately preloads the next ad for
                                // the following show.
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
     * Increments AdCounter on every call while ads are on, and starts a load without showing when
     * nothing is cached. A cached ad shows once the count reaches the "ads" value, or at once when
     * force is true and "ads" is not 6; the counter is then reset. Example: "ads" at 4 means the
     * fourth counted call shows the ad.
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
        setContentView(R.layout.activity_aniversary);

        try {
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.aniversary));
        }
        catch (Exception e) {e.printStackTrace();}

        iconImage = findViewById(R.id.imageIcon);
        timeText = findViewById(R.id.messageTime);
        titleText = findViewById(R.id.messageTitle);
        messageText = findViewById(R.id.messageText);
        continueButton = findViewById(R.id.continue_button);

        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        botName = prefs.getString("botname", "Luna");
        // An empty stored name falls back to the same default used when the key is missing.
        if(botName.isEmpty()) botName = "Luna";

        AvatarLoader.load(this, prefs, iconImage, true);

        titleText.setText(botName);

        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        // A missing key reads as 0, so the difference becomes the full epoch time and lands in the
        // longest-period message.
        long timestampAnterior = prefs.getLong("momentoPresionado", 0);
        long timestampActual = System.currentTimeMillis();
        long diferenciaMilisegundos = timestampActual - timestampAnterior;
        // Each conversion truncates: 90 minutes gives 90 minutes, 1 hour and 0 days, so the label
        // below shows hours.
        long diferenciaMinutos = TimeUnit.MILLISECONDS.toMinutes(diferenciaMilisegundos);
        long diferenciaHoras = TimeUnit.MILLISECONDS.toHours(diferenciaMilisegundos);
        long diferenciaDias = TimeUnit.MILLISECONDS.toDays(diferenciaMilisegundos);

        // Uses the largest unit that is at least 1; under an hour it falls back to minutes, which
        // may be 0.
        if(diferenciaDias > 0){
            timeText.setText(String.format(Locale.getDefault(), "%d %s", diferenciaDias, getString(R.string.days)));
        }
        else if(diferenciaHoras > 0){
            timeText.setText(String.format(Locale.getDefault(), "%d %s", diferenciaHoras, getString(R.string.hours)));

        }
        else {
            timeText.setText(String.format(Locale.getDefault(), "%d %s", diferenciaMinutos, getString(R.string.minutes)));
        }

        // Buckets by whole days: 0, 1, 2 to 7, 8 to 30, 31 to 90, 91 to 180, 181 to 365, then
        // above. For example, 45 days falls in the 31 to 90 bucket and shows days_30.
        if(diferenciaDias == 0)  {
            messageText.setText(getString(R.string.days_0));
        }
        else if(diferenciaDias == 1){
            messageText.setText(getString(R.string.days_1));
        }
        else if(diferenciaDias <= 7){
            messageText.setText(getString(R.string.days_2));
        }
        else if(diferenciaDias <= 30){
            messageText.setText(getString(R.string.days_8));
        }
        else if(diferenciaDias <= 90){
            messageText.setText(getString(R.string.days_30));
        }
        else if(diferenciaDias <= 180){
            messageText.setText(getString(R.string.days_90));
        }
        else if(diferenciaDias <= 365){
            messageText.setText(getString(R.string.days_180));
        }
        else{
            messageText.setText(getString(R.string.days_365));
        }
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is started before asking for an ad, and the ad is shown from this
                // activity.
                Intent myIntent = new Intent(AniversaryActivity.this, MenuActivity.class);
                startActivity(myIntent);
                showInterstitialAd(false);
            }
        });
        // Must run before loadInterstitial, which reads adsFallback, and before any ad callback
        // logs through analytics.
        analytics = FirebaseAnalytics.getInstance(this);
        adsFallback = FirebaseRemoteConfig.getInstance().getBoolean("ads_fallback");
        loadInterstitial();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home arrow goes through onBackPressed so it gets the same slide
        // animation as the back key.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
