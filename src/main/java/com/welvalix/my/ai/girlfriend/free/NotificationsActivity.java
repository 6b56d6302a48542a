/*
 * Shows one switch for notifications and keeps NotificationPrefs in step with it. The switch
 * starts from the stored preference. Turning it on writes the preference directly on older Android
 * versions or when POST_NOTIFICATIONS is already granted; otherwise it requests the permission and
 * waits for onRequestPermissionsResult. A denied request turns the switch back off without firing
 * its listener, and both the home button and back leave with a slide animation.
 */
package com.welvalix.my.ai.girlfriend.free;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import java.util.Objects;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import unnamed.NotificationPrefs;

public class NotificationsActivity extends AppCompatActivity {

    public Switch switchNotifications;
    /**
     * Matched in onRequestPermissionsResult to pick out the notification permission reply.
     */
    private static final int REQUEST_CODE_NOTIFICATIONS = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        // requireNonNull turns a missing action bar into an exception that the catch logs, so the
        // screen still opens.
        try {
            // to show back button
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.notifications));
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // Initialize Switch
        switchNotifications = findViewById(R.id.switch_notifications);

        // Check if notifications are enabled
        boolean notificationsEnabled = NotificationPrefs.isEnabled(this);

        // Set the switch state to match current permission status
        switchNotifications.setChecked(notificationsEnabled);

        // Set up the toggle listener
        switchNotifications.setOnCheckedChangeListener((buttonView, isChecked) -> onNotificationToggled(buttonView, isChecked));

    }

    /**
     * On API 33 and later, enabling may be deferred to the permission callback; disabling writes
     * false at once.
     */
    private void onNotificationToggled(CompoundButton buttonView, boolean isChecked) {

        if (isChecked) {

            // User wants to enable notifications

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ requires POST_NOTIFICATIONS permission
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    // Request the permission
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_NOTIFICATIONS);
                    return; // exit early; we'll handle result in onRequestPermissionsResult
                }
            }

            // Either Android version < 13 or we already have permission. Enable notifications:
            NotificationPrefs.setEnabled(this, true);
            Toast.makeText(this, getString(R.string.notifications_success), Toast.LENGTH_LONG).show();

        } else {
            // User wants to disable notifications
            NotificationPrefs.setEnabled(this, false);
            Toast.makeText(this, getString(R.string.notifications_success), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_NOTIFICATIONS) {
            // grantResults can be empty when the request is interrupted, so the length is checked
            // before reading the first entry.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was GRANTED
                // Now enable notifications in our logic:
                NotificationPrefs.setEnabled(this, true);
                Toast.makeText(this, getString(R.string.notifications_success), Toast.LENGTH_LONG).show();
            } else {
                // Permission was DENIED
                // Keep switch off, without the listener's success message:
                switchNotifications.setOnCheckedChangeListener(null);
                switchNotifications.setChecked(false);
                switchNotifications.setOnCheckedChangeListener(this::onNotificationToggled);
                Toast.makeText(this, getString(R.string.notifications_error), Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow reuses onBackPressed so both exits get the same slide animation.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the slide animation replaces the default transition of the closing
        // activity.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
