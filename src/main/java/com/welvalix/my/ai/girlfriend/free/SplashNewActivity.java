package com.welvalix.my.ai.girlfriend.free;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welvalix.my.ai.girlfriend.free.config.UsernameActivity;

/**
 * The launcher. Loads the remote-config defaults, then opens the menu for a registered user or
 * the first setup screen otherwise.
 */
public class SplashNewActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);

        boolean registered = getSharedPreferences("my_prefs", Context.MODE_PRIVATE)
                .getBoolean("register", false);

        startActivity(new Intent(this, registered ? MenuActivity.class : UsernameActivity.class));
        finish();
    }
}
