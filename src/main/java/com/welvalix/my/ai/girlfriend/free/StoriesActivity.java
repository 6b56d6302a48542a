/*
 * Shows the list of stories and, when opened with a "finished" extra, rewards the first completion
 * of a story. onCreate sets up the list through populateStories and then reads the intent extras.
 * The "story_<n>" flag in "my_prefs" decides both which message is shown and whether 50 points are
 * added. The message is chosen before the flag is written, so the first completion gets the points
 * text and later ones get the no-points text.
 */
package com.welvalix.my.ai.girlfriend.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Objects;

import androidx.appcompat.app.AppCompatActivity;
import unnamed.MessageDialogs;
import unnamed.Story;
import unnamed.StoriesAdapter;

public class StoriesActivity extends AppCompatActivity {

    public ListView listView;
    public ArrayList<Story> storyList;
    public StoriesAdapter adapter;

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stories);

        listView = findViewById(R.id.listView);

        storyList = new ArrayList<>();

        try{

            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setDisplayShowHomeEnabled(true);

            getSupportActionBar().setTitle(getString(R.string.stories));
        }
        catch (Exception e) {e.printStackTrace();}

        SharedPreferences prefs = getSharedPreferences("my_prefs",(Context.MODE_PRIVATE));

        SharedPreferences.Editor editor = prefs.edit();

        populateStories();

        if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("finished", false)) {

            // Chosen while the flag is still unset, e.g. story 0 finished for the first time picks
            // R.string.finished; once the block below stores the flag, later finishes pick
            // finished_no_points.
            int textId = !prefs.getBoolean("story_"+getIntent().getExtras().getInt("story", 0), false) ? R.string.finished : R.string.finished_no_points;

            if (!prefs.getBoolean("story_" + getIntent().getExtras().getInt("story", 0), false)) {

                editor.putBoolean("story_" + getIntent().getExtras().getInt("story", 0), true);

                // An unset "points" counts as 100, so the first award ever stores 150.
                editor.putInt("points", prefs.getInt("points", 100) + 50);

                // commit writes synchronously, so the flag and points are stored before the dialog
                // appears.
                editor.commit();

            }

            MessageDialogs.show(this, getString(textId), R.drawable.heart);

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public final void populateStories() {

        // Skips building the list and adapter while the activity is already finishing.
        if(!isFinishing()) {

            storyList.add(

                new Story(

                    0,

                    getString(R.string.story_0_title),

                    getString(R.string.story_0_description),

                    R.drawable.ring

                )
            );

            // A new adapter wraps the shared storyList; calling this method again would append a
            // second story 0 to the same list.
            adapter = new StoriesAdapter(storyList,this);

            listView.setAdapter(adapter);
        }
    }
    
}
