/*
 * Launches MenuActivity under Robolectric and taps its list to check the ad rules. Each tap on an
 * entry raises AdCounter.count, and the sixth tap shows the interstitial and replaces it with a
 * newly loaded one. A stored "ads" of 50 stops both loading and counting and drops the native ad
 * rows from the menu and the gift list. By default the menu list starts with a native ad row, and
 * the banner container holds the menu's own AdView.
 */
package com.welvalix.my.ai.girlfriend.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AdCounter;
import unnamed.MenuEntry;

/** The ads rules as the menu runs them: interstitial counting, the "ads" 50 switch, native ad and banner. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void setUp() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        // The counter and the interstitial are static, so they are reset here; otherwise a count
        // or an ad from an earlier test would carry into the next one.
        AdCounter.count = 0;
        MenuActivity.interstitialAd = null;
    }

    /**
     * Takes the activity through setup to visible, then runs queued main-looper work so that ad
     * loads posted during setup finish before the test reads them.
     */
    private static MenuActivity launchMenu() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    /**
     * Builds the view for position 1 straight from the adapter and clicks it. That is the first
     * entry when a native ad heads the list, and the second entry when none does.
     */
    private static void tapEntry(MenuActivity menu) {
        ListView list = menu.findViewById(R.id.listView);
        list.getAdapter().getView(1, null, list).performClick();
    }

    @Test
    public void interstitialShowsOnSixthCountedCall() {
        MenuActivity menu = launchMenu();
        InterstitialAd loaded = MenuActivity.interstitialAd;
        assertNotNull(loaded);
        // Five taps raise the count through 1 to 5 and keep the same loaded ad, so nothing is
        // shown before the sixth tap.
        for (int call = 1; call <= 5; call++) {
            tapEntry(menu);
            assertEquals(call, AdCounter.count);
            assertSame(loaded, MenuActivity.interstitialAd);
        }
        tapEntry(menu);
        // Shown and dismissed: the count restarts and a fresh ad is loaded in its place.
        assertEquals(0, AdCounter.count);
        assertNotNull(MenuActivity.interstitialAd);
        assertNotSame(loaded, MenuActivity.interstitialAd);
    }

    @Test
    public void adsFiftyNeitherLoadsNorCounts() {
        // Stores "ads" 50 and marks the tutorial done, so the taps reach the menu's activity
        // starts instead of the tutorial dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit()
                .putInt("ads", 50).putBoolean("need_tutorial", false).commit();
        MenuActivity menu = launchMenu();
        for (int call = 1; call <= 7; call++) tapEntry(menu);
        assertNotNull(shadowOf(menu).getNextStartedActivity()); // the taps got past the tutorial gate
        assertEquals(0, AdCounter.count);
        assertNull(MenuActivity.interstitialAd);
        // No native ad heads the menu or the gift list.
        assertEquals(5, ((ListView) menu.findViewById(R.id.listView)).getAdapter().getCount());
        GiftActivity gifts = Robolectric.buildActivity(GiftActivity.class).setup().get();
        assertEquals(12, ((ListView) gifts.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void menuListsNativeAdFirstThenEntriesAndBanner() {
        MenuActivity menu = launchMenu();
        ListView list = menu.findViewById(R.id.listView);
        // Six rows: the native ad at 0, followed by the five entries.
        assertEquals(6, list.getAdapter().getCount());
        MenuEntry ad = (MenuEntry) list.getAdapter().getItem(0);
        assertTrue(ad.isAd());
        View adRow = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, adRow.findViewById(R.id.ad_label).getVisibility());
        assertEquals("Sample ad 1", ((TextView) adRow.findViewById(R.id.title)).getText().toString());
        // The entries follow the ad in this id order, which is not ascending: id 4 comes first.
        int[] ids = {4, 0, 1, 2, 3};
        for (int i = 0; i < ids.length; i++) {
            MenuEntry entry = (MenuEntry) list.getAdapter().getItem(i + 1);
            assertFalse(entry.isAd());
            assertEquals(ids[i], entry.getId());
        }
        assertFalse(menu.loadingDialog.isShowing());

        // Exactly one child, and it is the same AdView the activity keeps in bannerAd.
        ViewGroup container = menu.findViewById(R.id.ad_view_container);
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdView);
        assertSame(menu.bannerAd, container.getChildAt(0));
    }
}
