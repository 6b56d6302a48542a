/*
 * Collects the bot's name, gender and age, either during setup or when editing later. onCreate
 * installs a filter that blocks whitespace in the name and loads the saved values from "my_prefs",
 * with the age seek bar offset by 21. Continue requires a gender choice, then saves and calls
 * proceedToNextStep. That step returns a registered user to a fresh MenuActivity, or logs an
 * analytics event and opens PersonalityActivity during setup.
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvalix.my.ai.girlfriend.free.MenuActivity;
import com.welvalix.my.ai.girlfriend.free.R;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

import androidx.appcompat.app.AppCompatActivity;

public class BotnameActivity extends AppCompatActivity{

    public static FirebaseAnalytics firebaseAnalytics;

    public EditText botNameInput;

    public RadioGroup genderRadioGroup;
    public SeekBar ageSeekBar;
    public TextView ageValueView;



    @Override
    public void onBackPressed() {

        super.onBackPressed();

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_botname);

        try{

            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setDisplayShowHomeEnabled(true);

            getSupportActionBar().setTitle(getString(R.string.ai_girlfriend_profile));
        }
        catch (Exception e) {e.printStackTrace();}

        botNameInput = findViewById(R.id.botname_edittext);

        genderRadioGroup = findViewById(R.id.botgender_radiogroup);

        ageSeekBar = findViewById(R.id.age_seekbar);

        ageValueView = findViewById(R.id.age_value);

        MaterialButton buttonContinue = findViewById(R.id.continue_button);

        // Rejects any input containing whitespace
        InputFilter filterSpace = (source, start, end, dest, dstart, dend) -> {

            for (int i = start; i < end; ++i) {

                if (Character.isWhitespace(source.charAt(i))) {

                    return "";
                }
            }
            return null;
        };

        // setFilters replaces the whole filter array, so any length limit set in the layout would
        // no longer apply.
        botNameInput.setFilters(new InputFilter[]{filterSpace});



        SharedPreferences prefs = getSharedPreferences("my_prefs",(Context.MODE_PRIVATE));

        String botname = prefs.getString("botname","");

        String botgender = prefs.getString("botgender","");

        int botage = prefs.getInt("botage",21);

        botNameInput.setText(botname);

        // Progress holds age minus 21, so the default 21 is progress 0; the bar's minimum clamps
        // any lower age to 0.
        ageSeekBar.setProgress(botage - 21);

        ageValueView.setText(String.valueOf(botage));


        // Checks the button whose tag equals the stored gender; every child must be a RadioButton
        // with a tag, or the cast or toString throws. With no stored gender, nothing is checked
        // unless a tag is empty.
        for(int i = 0; i < genderRadioGroup.getChildCount(); i++){

            RadioButton btn = (RadioButton) genderRadioGroup.getChildAt(i);

            if(btn.getTag().toString().equals(botgender)){

                genderRadioGroup.check(btn.getId());

                break;
            }

        }

        ageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Shows progress plus 21, e.g. 9 is shown as 30.
                ageValueView.setText(String.valueOf(progress + 21));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        buttonContinue.setOnClickListener(this::onContinueClicked);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onContinueClicked(View view) {

        // -1 means no button is checked; saveSettings reads the checked button's tag, so it must
        // not run without this check.
        if (genderRadioGroup.getCheckedRadioButtonId() == -1) {

            Toast.makeText(this, getString(R.string.select_an_option), Toast.LENGTH_SHORT).show();

            return;
        }

        saveSettings();
        proceedToNextStep();
    }

    public final void proceedToNextStep() {

        SharedPreferences prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);

        if (prefs.getBoolean("register", false)) {

            Intent i = new Intent(this, MenuActivity.class);
            // The flags clear the back stack, so back from the menu does not return into the edit
            // screens.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            Toast.makeText(this, getString(R.string.modified_success), Toast.LENGTH_SHORT).show();
            startActivity(i);
            finish();

        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("step_botname", true);
            firebaseAnalytics.logEvent("step_botname", bundle);

            // During setup this activity stays on the back stack, so back from PersonalityActivity
            // returns here.
            Intent i = new Intent(this, PersonalityActivity.class);
            startActivity(i);
        }

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public final void saveSettings() {

        SharedPreferences prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        // Unlike the advanced screen, the name is stored without trimming.
        editor.putString("botname", botNameInput.getText().toString());

        RadioButton btn = findViewById(genderRadioGroup.getCheckedRadioButtonId());

        editor.putString("botgender", btn.getTag().toString());

        // Inverse of the mapping in onCreate, e.g. progress 4 stores age 25.
        editor.putInt("botage", ageSeekBar.getProgress() + 21);

        editor.apply();

    }
}
