/*
 * Collects the user's name and gender on the profile screen and stores them in the "my_prefs"
 * preferences. onCreate restricts the name field so it never takes whitespace, then fills both
 * fields from the saved values. Continue demands a gender choice, saves both values, then either
 * returns a registered user to a fresh menu task or moves setup on to BotnameActivity.
 */
package com.welvalix.my.ai.girlfriend.free.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.welvalix.my.ai.girlfriend.free.MenuActivity;
import com.welvalix.my.ai.girlfriend.free.R;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

import androidx.appcompat.app.AppCompatActivity;

public class UsernameActivity extends AppCompatActivity {

    /**
     * Read by saveProfile; its filter keeps spaces out of the saved name.
     */
    public EditText usernameEdit;
    /**
     * Each child must be a RadioButton whose tag holds the gender value that gets saved.
     */
    public RadioGroup genderGroup;
    public static FirebaseAnalytics analytics;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_username);
        try {
            // The up arrow is shown only to registered users, who reach this screen from the app
            // rather than during first setup.
            if (getSharedPreferences("my_prefs", Context.MODE_PRIVATE)
                    .getBoolean("register", false)) {
                Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
            // If there is no action bar the call throws, the catch logs it and the screen still
            // loads.
            getSupportActionBar().setTitle(getString(R.string.your_profile));
        } catch (Exception e) {
            e.printStackTrace();
        }

        usernameEdit = findViewById(R.id.username_edittext);
        genderGroup = findViewById(R.id.gender_radiogroup);
        MaterialButton continueButton = findViewById(R.id.continue_button);

        // Rejects any input that contains whitespace
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                if (Character.isWhitespace(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        };

        usernameEdit.setFilters(new InputFilter[]{filter});

        SharedPreferences prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        String savedUsername = prefs.getString("username", "");
        String savedGender = prefs.getString("gender", "");

        usernameEdit.setText(savedUsername);

        // Selects the first button whose tag equals the saved gender; with nothing saved the ""
        // value matches no tag and none is checked.
        for (int i = 0; i < genderGroup.getChildCount(); i++) {
            RadioButton btn = (RadioButton) genderGroup.getChildAt(i);
            if (btn.getTag().toString().equals(savedGender)) {
                genderGroup.check(btn.getId());
                break;
            }
        }

        continueButton.setOnClickListener(this::onContinueClicked);
        analytics = FirebaseAnalytics.getInstance(this);
    }

    private void onContinueClicked(View view) {
        // -1 means no button is checked; the check runs first because saveProfile looks up the
        // checked button and reads its tag.
        if (genderGroup.getCheckedRadioButtonId() == -1) {
            Toast.makeText(this, getString(R.string.select_an_option), Toast.LENGTH_SHORT).show();
            return;
        }
        saveProfile();
        navigateNext();
    }

    /**
     * Registered users get a toast and a fresh menu task; during setup a "step_username" event is
     * logged and BotnameActivity opens on top.
     */
    public final void navigateNext() {
        boolean hasRegistered = getSharedPreferences("my_prefs", Context.MODE_PRIVATE)
                .getBoolean("register", false);

        if (hasRegistered) {
            Intent intn = new Intent(this, MenuActivity.class);
            intn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Toast.makeText(UsernameActivity.this, getString(R.string.modified_success),
                    Toast.LENGTH_SHORT).show();

            startActivity(intn);
            finish();
        } else {
            Bundle params = new Bundle();
            params.putBoolean("step_username", true);
            analytics.logEvent("step_username", params);

            Intent intn = new Intent(this, BotnameActivity.class);
            // This screen stays on the back stack, so back from the next setup step returns here.
            startActivity(intn);
        }
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public final void saveProfile() {
        // The name is saved as typed, and may be empty, since only gender is checked before
        // saving.
        String username = usernameEdit.getText().toString();
        int selectedId = genderGroup.getCheckedRadioButtonId();
        RadioButton genderBtn = findViewById(selectedId);
        // Stores the tag, not the button's visible text, as the gender value.
        String gender = genderBtn.getTag().toString();

        SharedPreferences prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("username", username);
        editor.putString("gender", gender);
        editor.apply();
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
        // Plays the slide in reverse of the forward transition used by navigateNext.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
