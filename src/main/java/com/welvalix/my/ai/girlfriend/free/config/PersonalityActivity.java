/*
 * Runs one page of a three-page chip picker, showing the interests, personality or special card
 * according to the "personality_page" extra. onCreate wires the visible chip group with a
 * selection cap, then re-checks the chips saved for that page in the "my_prefs" preferences. A
 * chip listener keeps a per-group count in chipCounts and unchecks any chip that would go past the
 * cap. Continue stores the checked chip ids and their lowercased labels under page-prefixed keys.
 * It then opens the menu if the user has registered, or otherwise the next page or
 * AppearanceActivity.
 */
package com.welvalix.my.ai.girlfriend.free.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.welvalix.my.ai.girlfriend.free.MenuActivity;
import com.welvalix.my.ai.girlfriend.free.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import androidx.appcompat.app.AppCompatActivity;

public class PersonalityActivity extends AppCompatActivity {

    /**
     * Group of the page being shown; set in onCreate and read by saveSelections, so continue only
     * saves that page's chips.
     */
    public ChipGroup chipGroup;

    /**
     * Checked-chip count per group, keyed by the group's view id; setupChipGroup sets it to 0 and
     * the chip listener raises or lowers it.
     */
    public final HashMap<Integer, Integer> chipCounts = new HashMap<>();

    /**
     * Also the prefix of the preference keys, so "personality" reads and writes
     * "personality_selected_ids" and "personality_selected_labels".
     */
    public String currentPage = "interests";

    /**
     * Static and assigned in onCreate; navigateNext uses it to log step events.
     */
    public static FirebaseAnalytics analytics;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personality);
        try {
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.ai_personality));
        } catch (Exception e) {
            e.printStackTrace();
        }

        MaterialButton continueButton = findViewById(R.id.continue_button);
        CardView cardViewInterests = findViewById(R.id.cardViewInterests);
        CardView cardViewPersonality = findViewById(R.id.cardViewPersonality);
        CardView cardViewSpecial = findViewById(R.id.cardViewSpecial);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing key falls back to "interests", so a start without this extra shows the
            // first page.
            currentPage = extras.getString("personality_page", "interests");
        }
        // Each page gets its own cap: 3 interests, 4 personality traits, 3 special chips.
        switch (currentPage) {
            case "interests":
                cardViewInterests.setVisibility(View.VISIBLE);
                cardViewPersonality.setVisibility(View.GONE);
                cardViewSpecial.setVisibility(View.GONE);
                chipGroup = findViewById(R.id.chipGroupInterests);
                setupChipGroup(chipGroup, 3);
                break;
            case "personality":
                cardViewInterests.setVisibility(View.GONE);
                cardViewPersonality.setVisibility(View.VISIBLE);
                cardViewSpecial.setVisibility(View.GONE);
                chipGroup = findViewById(R.id.chipGroupPersonality);
                setupChipGroup(chipGroup, 4);
                break;
            case "special":
                cardViewInterests.setVisibility(View.GONE);
                cardViewPersonality.setVisibility(View.GONE);
                cardViewSpecial.setVisibility(View.VISIBLE);
                chipGroup = findViewById(R.id.chipGroupSpecial);
                setupChipGroup(chipGroup, 3);
                break;
        }

        SharedPreferences prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // This runs after setupChipGroup, so each restored setChecked(true) goes through the
        // listener and counts toward the cap; two saved interests leave the count at 2 of 3.
        Set<String> selectedIds = prefs.getStringSet(currentPage + "_selected_ids", new HashSet<>());

        for (String id : selectedIds) {
            // Ids are stored as decimal strings of chip view ids; an id that matches no view gives
            // null and is skipped.
            Chip chip = findViewById(Integer.parseInt(id));
            if (chip != null) {
                chip.setChecked(true);
            }
        }

        continueButton.setOnClickListener(this::saveSelections);

        analytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Builds the id set and label string from the checked chips of the shown group, writes both
     * under page-prefixed keys, then moves on.
     */
    private void saveSelections(View view) {
        SharedPreferences prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Set<String> selectedIds = new HashSet<>();
        StringBuilder selectedLabels = new StringBuilder();

        for (int i = 0; i < chipGroup.getChildCount(); i++) {
            // Every child of the group is cast to Chip, so the layout must hold only chips here.
            Chip chip = (Chip) chipGroup.getChildAt(i);
            if (chip.isChecked()) {
                selectedIds.add(String.valueOf(chip.getId()));
                // Each label keeps its trailing separator: checking "Music" and "Travel" stores
                // "music, travel, ".
                selectedLabels.append(chip.getText().toString().toLowerCase()).append(", ");
            }
        }

        editor.putStringSet(currentPage + "_selected_ids", selectedIds);
        // With no chip checked the labels key is set to "" rather than left holding an earlier
        // value.
        if (selectedIds.size() > 0) {
            editor.putString(currentPage + "_selected_labels", selectedLabels.toString());
        } else {
            editor.putString(currentPage + "_selected_labels", "");
        }
        // apply writes in the background; the in-memory values are already updated when
        // navigateNext reads "register".
        editor.apply();

        navigateNext();
    }

    /**
     * Registered users return to a fresh menu task; during setup the pages chain interests, then
     * personality, then special, then AppearanceActivity.
     */
    public final void navigateNext() {
        boolean hasRegistered = getSharedPreferences("my_prefs", Context.MODE_PRIVATE)
                .getBoolean("register", false);

        if (hasRegistered) {
            Intent intn = new Intent(this, MenuActivity.class);
            intn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Toast.makeText(PersonalityActivity.this, getString(R.string.modified_success),
                    Toast.LENGTH_SHORT).show();

            startActivity(intn);
            // Finishing matters only here; the CLEAR_TASK flag also drops the rest of the old
            // task.
            finish();
        } else {
            Intent intn;
            Bundle params = new Bundle();
            params.putBoolean("step_personality", true);
            // Logged once per setup page, so a full pass sends three "step_personality" events.
            analytics.logEvent("step_personality", params);
            if (currentPage.equals("interests")) {
                intn = new Intent(this, PersonalityActivity.class);
                intn.putExtra("personality_page", "personality");
            } else if (currentPage.equals("personality")) {
                intn = new Intent(this, PersonalityActivity.class);
                intn.putExtra("personality_page", "special");
            } else {
                intn = new Intent(this, AppearanceActivity.class);
            }

            // This page is not finished, so back returns to the previous setup page with its
            // choices intact.
            startActivity(intn);
        }
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Resets the group's count to 0 and gives every chip a listener bound to the group's id and
     * cap.
     */
    public final void setupChipGroup(ChipGroup chipGroup, int maxCount) {
        chipCounts.put(chipGroup.getId(), 0);

        for (int i = 0; i < chipGroup.getChildCount(); i++) {
            final Chip chip = (Chip) chipGroup.getChildAt(i);

            chip.setOnCheckedChangeListener((button, isChecked) ->
                    onChipCheckedChanged(chipGroup.getId(), maxCount, button, isChecked));
        }
    }

    /**
     * Checking raises the count unless it has already reached maxCount, in which case a toast
     * names the cap and the chip is unchecked again; unchecking lowers it. A missing entry counts
     * as 0.
     */
    private void onChipCheckedChanged(int groupId, int maxCount, CompoundButton button, boolean isChecked) {
        try {
            Integer count = chipCounts.get(groupId);

            if (count == null)
                count = 0;

            if (isChecked) {
                if (count >= maxCount) {
                    Toast.makeText(PersonalityActivity.this, getString(R.string.can_only_select) + " " + maxCount, Toast.LENGTH_SHORT).show();
                    button.setChecked(false);
                } else
                    chipCounts.put(groupId, count + 1);
            } else
                chipCounts.put(groupId, count - 1);

        } catch (NullPointerException e) {
            e.printStackTrace();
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide in reverse of the forward transition used by navigateNext.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
