/*
 * Exercises NotificationsActivity's switch and MyFirebaseMessagingService's message handling under
 * Robolectric, and checks both against what NotificationPrefs stores. The first test turns the
 * switch off, then tries to turn it on and is denied, then turns it on after the permission is
 * granted. The second feeds "gift" data messages to the service, reads the posted text through the
 * notification's custom view, and follows its tap intent. Both tests share the application and
 * NotificationManager fields.
 */
package com.welvalix.my.ai.girlfriend.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.welvalix.my.ai.girlfriend.free.base.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.NotificationPrefs;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Posted notifications are read back through this manager's Robolectric shadow.
     */
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void switchStoresSettingAndDenialTurnsItOff() {
        // setup() runs the full create-to-visible lifecycle, so the switch already shows the
        // stored or default state.
        NotificationsActivity a = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        Switch sw = a.findViewById(R.id.switch_notifications);
        assertTrue(sw.isChecked());
        // Turning the switch off stores disabled at once, with no permission check.
        sw.performClick();
        assertFalse(NotificationPrefs.isEnabled(app));

        sw.performClick(); // no permission yet: asks for it and stores nothing
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(NotificationPrefs.isEnabled(app));
        // Request code 1 is passed straight in. A denial must uncheck the switch and keep the
        // preference off.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(sw.isChecked());
        assertFalse(NotificationPrefs.isEnabled(app));

        // Once the permission is granted, a click stores enabled without asking again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        sw.performClick();
        assertTrue(NotificationPrefs.isEnabled(app));
        // A freshly built activity reads the stored value into its switch, so the state outlives
        // the activity.
        assertTrue(Robolectric.buildActivity(NotificationsActivity.class).setup().get()
                .switchNotifications.isChecked());
    }

    /**
     * Cancels everything first, so the id-0 lookup sees only this message's notification and
     * returns null when the service posted none.
     */
    private Notification receive(MyFirebaseMessagingService svc) {
        nm.cancelAll();
        Bundle b = new Bundle();
        b.putString("type", "gift");
        svc.onMessageReceived(new RemoteMessage(b));
        return shadowOf(nm).getNotification(0);
    }

    private String text(Notification n) {
        // Inflates the notification's RemoteViews into a throwaway FrameLayout parent and reads
        // the R.id.text view.
        return ((TextView) n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void evenMessagesPostTextForCountAndTapOpensSplash() throws Exception {
        MyFirebaseMessagingService svc = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Traced counts: message 0 posts notification_0, message 1 posts nothing, message 2 posts
        // notification_1, leaving the count at 3.
        Notification n = receive(svc);
        assertEquals(app.getString(R.string.notification_0), text(n));
        assertNull(receive(svc));
        assertEquals(app.getString(R.string.notification_1), text(receive(svc)));
        assertEquals(3, NotificationPrefs.getCount(app));

        // The tap intent opens SplashNewActivity and passes on the message's "type" value.
        n.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashNewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("gift", started.getStringExtra("type"));

        // With notifications off and the count at 4, nothing is posted, yet the count still
        // advances to 5.
        NotificationPrefs.setEnabled(app, false);
        NotificationPrefs.setCount(app, 4);
        assertNull(receive(svc));
        assertEquals(5, NotificationPrefs.getCount(app));
    }
}
