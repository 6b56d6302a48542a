/*
 * Edits the bot's advanced settings: a system message, a first message and a temperature, all kept
 * in "my_prefs". onCreate loads the current values into the views, taking the identity line and
 * system text from ChatActivity helpers. The Continue button saves first and then calls
 * proceedToNextStep. That step branches on "register": a registered user returns to a fresh
 * MenuActivity, while during setup an analytics event is logged and MainActivity opens next.
 */
package com.welvalix.my.ai.girlfriend.free.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvalix.my.ai.girlfriend.free.ChatActivity;
import com.welvalix.my.ai.girlfriend.free.MainActivity;
import com.welvalix.my.ai.girlfriend.free.MenuActivity;
import com.welvalix.my.ai.girlfriend.free.R;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

import androidx.appcompat.app.AppCompatActivity;

public class AdvancedActivity extends AppCompatActivity {

    /**
     * Static and assigned only in onCreate; proceedToNextStep uses it, so onCreate must run first.
     */
    public static FirebaseAnalytics firebaseAnalytics;

    public EditText botSystemMessageInput,botFirstMessageInput;

    public SeekBar temperatureSeekBar;

    public TextView systemMessageFirstView,temperatureValue;

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_advanced);

        try{

            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setDisplayShowHomeEnabled(true);

            getSupportActionBar().setTitle(getString(R.string.advanced_settings));
        }
        catch (Exception e) {e.printStackTrace();}

        botSystemMessageInput = findViewById(R.id.bot_system_message);
        botFirstMessageInput = findViewById(R.id.bot_first_message);
        temperatureSeekBar = findViewById(R.id.temperature_seekbar);
        systemMessageFirstView = findViewById(R.id.bot_system_message_first);
        temperatureValue = findViewById(R.id.temperature_value);

        SharedPreferences prefs = getSharedPreferences("my_prefs",(Context.MODE_PRIVATE));

        String botMessageFirst = prefs.getString("botmessage","");

        // Stored as whole tenths, so the default 10 is shown as 1.0.
        int temperature = prefs.getInt("botcreativity",10);

        systemMessageFirstView.setText(ChatActivity.describeBotIdentity(this,prefs));
        // The field starts from describePersona's text, and saveSettings writes whatever is in it
        // to "botsystem".
        botSystemMessageInput.setText(ChatActivity.describePersona(this,prefs));// System Message
        botFirstMessageInput.setText(botMessageFirst);// First message
        temperatureSeekBar.setProgress(temperature);
        // Progress is shown divided by ten, e.g. 7 becomes "0.7"; the listener below keeps the
        // label in step while dragging.
        temperatureValue.setText(String.valueOf(temperature/10f));

        temperatureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                temperatureValue.setText(String.valueOf(progress/10f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        MaterialButton buttonContinue = findViewById(R.id.continue_button);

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

        // Saving comes before navigation so the next screen reads the new values.
        saveSettings();
        proceedToNextStep();
    }

    public final void proceedToNextStep() {

        SharedPreferences prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);

        if (prefs.getBoolean("register", false)) {

            Intent i = new Intent(this, MenuActivity.class);
            // The flags clear the whole back stack, so back from the menu does not return into the
            // edit screens.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            Toast.makeText(this, getString(R.string.modified_success), Toast.LENGTH_SHORT).show();
            startActivity(i);
            finish();

        } else {

            Bundle bundle = new Bundle();

            bundle.putBoolean("step_advanced", true);

            // During setup this activity is not finished, so back from MainActivity returns here.
            firebaseAnalytics.logEvent("step_advanced", bundle);

            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
        }

        // Applies to both branches.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public final void saveSettings() {

        SharedPreferences prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        // Both texts are trimmed, while the temperature is stored as the raw progress in tenths.
        editor.putString("botsystem", botSystemMessageInput.getText().toString().trim());
        editor.putString("botmessage", botFirstMessageInput.getText().toString().trim());
        editor.putInt("botcreativity", temperatureSeekBar.getProgress());

        // apply updates the in-memory values at once and writes to disk in the background, so the
        // next screen already sees them.
        editor.apply();

    }

}
