/*
 * Lists twelve fixed gifts with point costs, optionally headed by one native ad, and states the
 * user's current point balance. onCreate shows a non-cancelable progress dialog, then either
 * requests one native ad from the Remote Config "native_id" unit or, when the "ads" preference is
 * 50, builds the list straight away. Both the ad-loaded path, once the loader has finished, and
 * the failure path call populateGiftList, which fills the list, attaches the GiftAdapter and
 * dismisses the dialog.
 */
package com.welvalix.my.ai.girlfriend.free;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.AdRequest;
import androidx.appcompat.app.AppCompatActivity;
import unnamed.GiftAdapter;
import unnamed.GiftItem;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class GiftActivity extends AppCompatActivity {

    public ListView giftList;
    public ArrayList<GiftItem> gifts;
    /**
     * Collects native-ad rows built in onNativeAdLoaded; only the first one is placed in the list.
     */
    public ArrayList<GiftItem> adItems;
    public ProgressDialog loadingDialog;
    public GiftAdapter adapter;
    public AdLoader nativeAdLoader = null;
    /**
     * Does nothing once the activity is finishing, so the list and dialog are left alone after the
     * user has left. Gifts get IDs from 100001 to 100012 with costs rising from 70 to 1400 points,
     * after the optional ad row.
     */
    public final void populateGiftList() {
        if(!isFinishing()){
        // A loaded native ad goes first in the list
        if(adItems.size() > 0) gifts.add(adItems.get(0));
        gifts.add(new GiftItem(100001, getString(R.string.gift1), 70));
        gifts.add(new GiftItem(100002, getString(R.string.gift2), 100));
        gifts.add(new GiftItem(100003, getString(R.string.gift3), 140));
        gifts.add(new GiftItem(100004, getString(R.string.gift4), 210));
        gifts.add(new GiftItem(100005, getString(R.string.gift5), 390));
        gifts.add(new GiftItem(100006, getString(R.string.gift6), 420));
        gifts.add(new GiftItem(100007, getString(R.string.gift7), 550));
        gifts.add(new GiftItem(100008, getString(R.string.gift8), 680));
        gifts.add(new GiftItem(100009, getString(R.string.gift9), 710));
        gifts.add(new GiftItem(100010, getString(R.string.gift10), 840));
        gifts.add(new GiftItem(100011, getString(R.string.gift11), 930));
        gifts.add(new GiftItem(100012, getString(R.string.gift12), 1400));

        adapter = new GiftAdapter(gifts, GiftActivity.this);
        giftList.setAdapter(adapter);

        // Closing the dialog here is the only way it goes away, since it is not cancelable.
        loadingDialog.dismiss();}
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift);

        try {
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.gifts));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        // Users with no stored balance see 100 points.
        int points = prefs.getInt("points", 100);
        TextView text = findViewById(R.id.giftText);
        text.setText(getString(R.string.right_now) + " " + points + " " + getString(R.string.points).toLowerCase() + ". " + getString(R.string.points_info));
        giftList = findViewById(R.id.listView);
        gifts = new ArrayList<>();
        adItems = new ArrayList<>();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setTitle(getResources().getString(R.string.loading_gifts));
        loadingDialog.setMessage(getResources().getString(R.string.wait));
        // Blocks the screen until populateGiftList runs on either the ad or the no-ad path.
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        if(prefs.getInt("ads", 6) != 50){
            String adId = FirebaseRemoteConfig.getInstance().getString("native_id");
            nativeAdLoader = new AdLoader.Builder(this, adId)
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {

                            // An ad row carries the headline, icon, body and call-to-action text
                            // along with the NativeAd object itself, marked with the ad flag.
                            GiftItem item = new GiftItem();
                            item.setAd(true);
                            item.setHeadline(nativeAd.getHeadline().toString());
                            item.setIcon(nativeAd.getIcon());
                            item.setBody(nativeAd.getBody());
                            item.setCallToAction(nativeAd.getCallToAction());
                            item.setNativeAd(nativeAd);
                            adItems.add(item);
                            System.out.println("Loaded ad: "+nativeAd.getHeadline().toString());
                            // onNativeAdLoaded runs per ad, so the list is built only after the loader
                            // stops loading.
                            if (!nativeAdLoader.isLoading()) {
                                System.out.println("Finished loading ads");
                                populateGiftList();
                            }

                        }
                    }).withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            System.out.println("Hay un fallo en un ad: " + error.getMessage());
                            System.out.println("Finished loading ads");
                            populateGiftList();
                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
            // Requests exactly one native ad.
            nativeAdLoader.loadAds(new AdRequest.Builder().build(), 1);
        }
        else populateGiftList();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow uses onBackPressed so it gets the same slide-out animation as the back
        // key.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
