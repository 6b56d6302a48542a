/*
 * Shows appearance choices in a tabbed pager: a default tab always, and a generator tab only when
 * the remote config flag "generator" is true. onCreate reads that flag, builds
 * AppearancePagerAdapter with it, and picks the starting tab from the stored "appearance" value.
 * It then links the TabLayout to the pager. The adapter adds and removes its fragments directly
 * through the fragment manager.
 */
package com.welvalix.my.ai.girlfriend.free.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welvalix.my.ai.girlfriend.free.R;
import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

import androidx.appcompat.app.AppCompatActivity;
import unnamed.DefaultAppearanceFragment;
import unnamed.AppearanceGeneratorFragment;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class AppearanceActivity extends AppCompatActivity {

    public SharedPreferences prefs;

    public boolean generatorEnabled;

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The pager adds its pages anew, so the fragments of an earlier instance are not restored
        // beside them.
        super.onCreate(null);

        setContentView(R.layout.activity_appearance);

        prefs = getSharedPreferences("my_prefs",(Context.MODE_PRIVATE));

        try{

            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setDisplayShowHomeEnabled(true);

            getSupportActionBar().setTitle(getString(R.string.ai_appearance));
        }
        catch (Exception e) {e.printStackTrace();}


        // Read from the values FirebaseRemoteConfig currently holds; a missing key reads as false.
        generatorEnabled = FirebaseRemoteConfig.getInstance().getBoolean("generator");

        ViewPager vpPager = findViewById(R.id.viewpager);
        vpPager.setAdapter(new AppearancePagerAdapter(getSupportFragmentManager(),this, generatorEnabled));

        // An unset value gives -1, which opens the first tab.
        int pos = prefs.getInt("appearance", -1);

        // -10 opens the generator tab only when that tab exists; with the flag off there is no
        // page 1 to select.
        if(pos == -10 && generatorEnabled)
            vpPager.setCurrentItem(1);
        else
            vpPager.setCurrentItem(0);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // Linked after the adapter is set, so the tabs take their labels from getPageTitle.
        tabLayout.setupWithViewPager(vpPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class AppearancePagerAdapter extends PagerAdapter {

        public final FragmentManager fragmentManager;
        public final Context context;
        public String tabTitles[];

        public AppearancePagerAdapter(FragmentManager fragmentManager, Context context, boolean generatorEnabled) {

            this.fragmentManager = fragmentManager;
            this.context = context;

            String titleDefault = context.getString(R.string.default_appearance);

            // The length of tabTitles is the page count, so the generator page is only created
            // when the flag is on.
            if(generatorEnabled)
                this.tabTitles = new String[] { titleDefault, context.getString(R.string.generator_appearance) };
            else
                this.tabTitles = new String[] { titleDefault };
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        // Returns true if a particular object (page) is from a particular page
        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return ((Fragment) object).getView() == view;
        }

        // Return the tab title
        @Override
        public CharSequence getPageTitle(int position) {

            // Generate title based on item position
            return tabTitles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Any position other than 0 or 1 stays null and is returned as is.
            Fragment fragment = null;

            switch (position) {

                case 0:

                    fragment = new DefaultAppearanceFragment();

                    break;

                case 1:

                    fragment = new AppearanceGeneratorFragment();

                    break;

                default:
                        break;
            }

            if (fragment != null) {
                // The fragment is added into the pager's own container; commit runs the
                // transaction later, not at once.
                fragmentManager.beginTransaction().add(container.getId(), fragment).commit();
            }

            return fragment;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object) {

            Fragment fragment = (Fragment) object;

            if (fragment != null) {
                // A page that is destroyed loses its fragment, so returning to it builds a new
                // fragment instance.
                fragmentManager.beginTransaction().remove(fragment).commit();
            }
        }
    }
}
