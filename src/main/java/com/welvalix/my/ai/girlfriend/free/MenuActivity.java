/*
 * Shows the main menu list, inserting at most one native ad above five fixed entries, and runs the
 * same counted interstitial cycle as MainActivity with its own static ad slot and the shared
 * AdCounter.count. onCreate first awards points for a finished story passed in the intent, then
 * reads remote config, preloads an interstitial, shows a blocking progress dialog and requests one
 * native ad. The native ad callbacks call populateItems, which fills the list and closes the
 * dialog. When "show_banner" is on, a layout listener starts a collapsible adaptive banner once
 * the container has a size, and the lifecycle methods pause, resume and destroy it.
 */
package com.welvalix.my.ai.girlfriend.free;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AdCounter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import unnamed.MenuEntry;
import unnamed.MenuEntryAdapter;
import unnamed.MessageDialogs;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class MenuActivity extends AppCompatActivity {

    /**
     * Created in populateItems over items; the list view has no adapter until then.
     */
    public MenuEntryAdapter adapter;
    /**
     * Menu rows in display order; the native ad row, when one loaded, comes first.
     */
    public ArrayList<MenuEntry> items;
    /**
     * Shown non-cancelable in onCreate and dismissed by populateItems once the list is filled.
     */
    public ProgressDialog loadingDialog;
    /**
     * Filled by the native ad callback; populateItems reads only its first entry.
     */
    public ArrayList<MenuEntry> nativeAds;
    /**
     * Stays null when "ads" is 50, since no native request is built then.
     */
    public AdLoader nativeLoader = null;

    //banner reference
    public AdView bannerAd;

    //guard so the banner loads only once
    public AtomicBoolean bannerStarted = new AtomicBoolean(false);

    //banner container
    public FrameLayout adContainer;

    public ListView listView;

    // Interstitial
    public static InterstitialAd interstitialAd;
    /**
     * Same fallback switch as in MainActivity but a separate static, so the two activities move
     * through the high and medium units independently.
     */
    public static boolean useHighEcpm = true;
    public static boolean fallbackEnabled;
    /**
     * Assigned in onCreate; banner and interstitial callbacks both log "i_view" and "i_click"
     * through it.
     */
    public static FirebaseAnalytics analytics;

    // Remote config
    public static FirebaseRemoteConfig remoteConfig;

    /**
     * Close handler for the tutorial dialog; the view argument fits the click listener signature
     * and is not read.
     */
    public static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void dismissAndOpenMain(Dialog dialog, View view) {
        dialog.dismiss();
        // Opens MainActivity after closing the dialog, leaving this activity on the back stack.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    // Guard to start banner only once
    private void startBannerOnce() {
        // getAndSet returns the previous value, so only the first layout pass sees false and calls
        // loadBanner; later passes of the layout listener do nothing.
        if (!bannerStarted.getAndSet(true)) {
            loadBanner();
        }
    }

    /**
     * Same counting rule as MainActivity.showInterstitial and the same AdCounter.count, so calls
     * in either activity advance one shared threshold.
     */
    public void showInterstitial(boolean hasPopup) {

        System.out.println("GADMOB show is called");

        if(this.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getInt("ads", 6) != 50) {

            AdCounter.count++;

            if (interstitialAd == null) {
                loadInterstitial();
                return;
            }

            // Grouped as (hasPopup && ads != 6) || count >= ads. Example: with "ads" at 3 and
            // hasPopup false, the third counted call with an ad ready shows it.
            if (hasPopup && this.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getInt("ads", 6) != 6 || AdCounter.count >= this.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getInt("ads", 6)) {

                System.out.println("GADMOB show is executed");

                AdCounter.count = 0;

                interstitialAd.show(this);

            }
        }


    }

    public final void populateItems() {

        // If the activity has been destroyed then stop
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Only one native ad is requested, so at most the first one is inserted, above the fixed
        // entries.
        if(nativeAds.size() > 0)
            items.add(nativeAds.get(0));

        // Rows are added in the order 4, 0, 1, 2, 3 by their first argument; the first two append
        // the stored "botname", falling back to "Luna" when it is stored as an empty string.
        items.add(new MenuEntry(4, getString(R.string.title_4) + " " + (getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getString("botname", "Luna").isEmpty() ? "Luna" : getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getString("botname", "Luna")), getString(R.string.description_4), R.drawable.title_4));
        items.add(new MenuEntry(0, getString(R.string.title_0) + " " + (getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getString("botname", "Luna").isEmpty() ? "Luna" : getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getString("botname", "Luna")), getString(R.string.description_0), R.drawable.title_0));
        items.add(new MenuEntry(1, getString(R.string.title_1), getString(R.string.description_1), R.drawable.title_1));
        items.add(new MenuEntry(2, getString(R.string.title_2), getString(R.string.description_2), R.drawable.title_2));
        items.add(new MenuEntry(3, getString(R.string.title_3), getString(R.string.description_3), R.drawable.title_3));

        // A fresh adapter is built over the whole list each time this runs.
        adapter = new MenuEntryAdapter(items, MenuActivity.this);
        listView.setAdapter(adapter);

        // The isShowing check lets this run when the dialog has already been closed.
        if(loadingDialog.isShowing())
            loadingDialog.dismiss();

    }

    public boolean showTutorialDialog() {

        // Shown only while "need_tutorial" is true (default true) and "ads" is not 6; the return
        // value tells whether the dialog was shown.
        if(getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getInt("ads", 6) != 6 && getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getBoolean("need_tutorial",true)) {

            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_custom);
            TextView text = dialog.findViewById(R.id.text);
            text.setText(getResources().getString(R.string.tutorial_pass));
            ImageView image = dialog.findViewById(R.id.image);
            image.setImageResource(R.drawable.book);
            LinearLayout close = dialog.findViewById(R.id.close);
            // The close area only dismisses; the OK button also opens MainActivity.
            close.setOnClickListener((view) -> dismissDialog(dialog, view));

            Button dialogButton = dialog.findViewById(R.id.dialogButtonOK);
            dialogButton.setOnClickListener(v -> dismissAndOpenMain(dialog, v));

            dialog.show();

            return true;

        }

        return false;

    }

    @Override
    public void onDestroy() {

        // bannerAd stays null when "show_banner" is off or the container was never laid out, hence
        // the null checks in the three lifecycle methods.
        if (bannerAd != null) {
            bannerAd.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();

        if (bannerAd != null) {
            bannerAd.resume();
        }
    }

    @Override
    public void onPause() {

        if (bannerAd != null) {
            bannerAd.pause();
        }

        super.onPause();
    }

    /**
     * Returns an anchored adaptive banner size for the current orientation, using the container
     * width in dp, or the full screen width while the container has no width yet.
     */
    public final AdSize getAdSize() {

        Display display = getWindowManager().getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();

        display.getMetrics(displayMetrics);

        // Width in dp is pixels divided by density. Example: 1080 px at density 2.75 gives 392 dp.
        float density = displayMetrics.density;

        float adWidth;

        // A width of 0 means the container has not been measured, so the screen width is used
        // instead.
        if(adContainer.getWidth() == 0)
            adWidth = displayMetrics.widthPixels/density;
        else
            adWidth = adContainer.getWidth()/density;

        // The cast truncates: 1000 px at density 2.625 is 380.95 dp and becomes 380.
        int width = (int) (adWidth);

        System.out.println("frtest: " + AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, width));

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, width);

    }

    /**
     * Loads and shows banner
     */
    public final void loadBanner() {

        // Create a new banner
        bannerAd = new AdView(this);

        // Banner impressions and clicks are logged under the same "i_view" and "i_click" names as
        // the interstitial events.
        bannerAd.setAdListener(new AdListener() {

            @Override
            public void onAdImpression() {
                Bundle bundle = new Bundle();
                analytics.logEvent("i_view", bundle);
            }

            @Override
            public void onAdClicked() {
                Bundle bundle = new Bundle();
                analytics.logEvent("i_click", bundle);
            }

            @Override
            public void onAdClosed() {
                System.out.println("frtest: onAdClosed");
            }

            @Override
            public void onAdOpened() {
                System.out.println("frtest: onAdOpened");
            }

            @Override
            public void onAdLoaded() {
                System.out.println("frtest: onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                System.out.println("frtest: onAdFailedToLoad " + error.toString());
            }

        });

        // Reads the static remoteConfig, so onCreate must assign it first; the layout listener
        // that leads here is only registered after that assignment.
        bannerAd.setAdUnitId(remoteConfig.getString("banner_id"));

        bannerAd.setAdSize(getAdSize());

        Bundle extras = new Bundle();
        // Network extra asking AdMob for a collapsible banner anchored at the bottom; it takes
        // effect through the AdMobAdapter extras on the request below.
        extras.putString("collapsible", "bottom");

        //If there was a previous banner, remove all the views
        adContainer.removeAllViews();

        //Add the new banner
        adContainer.addView(bannerAd);

        //Create a new request
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        //Load the request
        bannerAd.loadAd(adRequest);

    }

    /**
     * Setup the container to load the banner
     */
    public final void setupBannerContainer() {

        //Find the banner container
        adContainer = findViewById(R.id.ad_view_container);

        //load the banner once the container has been laid out
        ViewTreeObserver vto = adContainer.getViewTreeObserver();
        // A global layout listener runs after layout passes, so the container has its real width
        // when getAdSize runs; startBannerOnce keeps repeated passes from loading more banners.
        vto.addOnGlobalLayoutListener(() -> startBannerOnce());

    }

    /**
     * Requests one interstitial into the static slot unless one is held or "ads" is 50; with
     * fallback on, it tries the high eCPM unit, then one retry on the medium unit after a load
     * failure.
     */
    public final void loadInterstitial(){

        if(this.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getInt("ads", 6) != 50) {

            if (interstitialAd != null)
                return;

            AdRequest adRequest = new AdRequest.Builder().build();

            // This local shadows the static remoteConfig field; both come from getInstance.
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

            String adUnit = remoteConfig.getString("interstitial_id");

            if (fallbackEnabled)
                adUnit = remoteConfig.getString(useHighEcpm ? "interstitial_high_ecpm_id" : "interstitial_medium_ecpm_id");

            System.out.println("GADMOB load interstitial: " + this.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getInt("ads", 6)  + ": " + adUnit);

            InterstitialAd.load(this, adUnit, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Handle the error
                    Log.d("GADMOB", "The ad failed to load. " + loadAdError.getMessage());
                    interstitialAd = null;
                    // the high eCPM unit failed: retry with the medium eCPM unit
                    if (fallbackEnabled && useHighEcpm) {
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
                                // Dismissal empties the slot, resets to the high unit and preloads
                                // the next ad for the next threshold hit.
                                interstitialAd = null;
                                useHighEcpm = true;
                                loadInterstitial();

                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Code to be executed when the interstitial ad fails to show.
                                Log.d("GADMOB", "The ad failed to show.");
                                interstitialAd = null;
                                //si hay que expandir el fallback se recargan los ads con fallback
                                if (fallbackEnabled && useHighEcpm) {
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
                                // Cleared on display so the same ad object cannot be shown a
                                // second time.
                                interstitialAd = null;
                            }
                        });

                    }
                    catch (Exception e){
                        // An exception while attaching the callback drops the ad, leaving the slot
                        // empty for the next load.
                        Log.d("GADMOB", "The ad failed to show exception" + e);
                        interstitialAd = null;
                    }

                }
            });

        }


    }

    @Override
    public void onBackPressed() {

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        // Back is consumed unless "allow_back" is true in remote config.
        if(remoteConfig.getBoolean("allow_back"))
            super.onBackPressed();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        try {
            getSupportActionBar().setTitle(getString(R.string.app_name_fixed_new));
        }
        catch (Exception e){
            e.printStackTrace();
        }

        SharedPreferences sharedPref = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        if(getIntent() != null) {

            if(getIntent().getExtras() != null) {

                // A "finished" extra reports a completed story whose id comes from the "story"
                // extra, default 0.
                if (getIntent().getExtras().getBoolean("finished")) {

                    // Points go only to the first completion. Example: finishing story 3 the first
                    // time sets "story_3", raises points from the default 100 to 150 and shows the
                    // reward message; finishing it again shows the no-points message.
                    if (!sharedPref.getBoolean("story_" + getIntent().getExtras().getInt("story", 0), false)) {

                        editor.putBoolean("story_" + getIntent().getExtras().getInt("story", 0), true);

                        editor.putInt("points", sharedPref.getInt("points", 100) + 50);

                        // commit writes synchronously, so the flag and points are stored before
                        // the dialog appears.
                        editor.commit();

                        MessageDialogs.show(this, getString(R.string.finished_test), R.drawable.heart);

                    } else
                        MessageDialogs.show(this, getString(R.string.finished_no_points_test), R.drawable.heart);

                }

                // Checked separately from "finished", so both messages can appear for one launch.
                if(getIntent().getBooleanExtra("fromRegister", false)) {

                    MessageDialogs.showRegisterMessage(this);

                }

            }

        }

        analytics = FirebaseAnalytics.getInstance(this);

        // Assigned to the static field before loadBanner can run, since loadBanner reads it.
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Read before loadInterstitial because it picks the first ad unit.
        fallbackEnabled = remoteConfig.getBoolean("ads_fallback");

        loadInterstitial();

        listView = findViewById(R.id.listView);

        items = new ArrayList<>();
        nativeAds = new ArrayList<>();

        loadingDialog = new ProgressDialog(this);

        loadingDialog.setTitle(getResources().getString(R.string.loading_new));
        loadingDialog.setMessage(getResources().getString(R.string.wait));
        // Not cancelable, so the screen stays blocked until populateItems dismisses it.
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // With "ads" at 50 no native ad is requested and the list is filled right away.
        if(getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getInt("ads", 6) != 50) {

            String id = remoteConfig.getString("native_id");

            AdLoader.Builder builder = new AdLoader.Builder(this, id);

            nativeLoader = builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            // A native ad loaded successfully, check if the ad loader has finished loading
                            // and if so, insert the ads into the list.

                            MenuEntry adModel = new MenuEntry();

                            adModel.setAd(true);
                            adModel.setTitle(nativeAd.getHeadline().toString());
                            adModel.setIcon(nativeAd.getIcon());
                            adModel.setBody(nativeAd.getBody());
                            adModel.setCallToAction(nativeAd.getCallToAction());
                            adModel.setNativeAd(nativeAd);

                            nativeAds.add(adModel);

                            System.out.println("Loaded ad: " + nativeAd.getHeadline().toString());

                            // isLoading turns false once the requested ads are done, so the list
                            // is filled after the last native ad arrives.
                            if (!nativeLoader.isLoading()) {
                                System.out.println("Finished loading ads");
                                populateItems();
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {

                            System.out.println("Hay un fallo en un ad: " + loadAdError.getMessage());

                            System.out.println("Finished loading ads");
                            // A failed native load still fills the list, just without an ad row,
                            // so the loading dialog is closed on this path too.
                            populateItems();

                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();

            // The second argument asks for a single native ad.
            nativeLoader.loadAds(new AdRequest.Builder().build(), 1);
        }
        else
            populateItems();

        //banner
        if(remoteConfig.getBoolean("show_banner")) {

            // Without "show_banner" the container listener is never set up, so bannerAd stays
            // null.
            setupBannerContainer();

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The notifications item opens the settings screen; other items fall through to the
            // default handling.
            case R.id.notifications:

                Intent notificationsIntent = new Intent(this, NotificationsActivity.class);
                startActivity(notificationsIntent);

                return true;

        }

        return super.onOptionsItemSelected(item);
    }

}
