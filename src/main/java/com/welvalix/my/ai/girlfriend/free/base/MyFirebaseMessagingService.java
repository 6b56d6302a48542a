/*
 * Turns incoming push messages into a custom notification, showing only every other one.
 * onMessageReceived reads a stored counter through NotificationPrefs: when notifications are
 * disabled or the count is odd, it only increments it; otherwise it calls showNotification and
 * then increments it. showNotification sets up a channel per message type and a tap intent to
 * SplashNewActivity, and buildNotificationView picks the text and image from the same counter
 * modulo 20. The lifecycle and token callbacks only log.
 */
package com.welvalix.my.ai.girlfriend.free.base;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.welvalix.my.ai.girlfriend.free.R;
import com.welvalix.my.ai.girlfriend.free.SplashNewActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import unnamed.NotificationChannels;
import unnamed.NotificationPrefs;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onCreate() {

        super.onCreate();

        Log.d("volley", "Service onCreate");
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        Log.d("volley", "Service onDestroy");
    }

    @Override
    public void onNewToken(String token) {

        Log.d("volley", "Refreshed token received");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {

            // Starting from 0, the first message is shown and the count becomes 1, the second is
            // skipped and the count becomes 2, and so on; the counter still advances while
            // notifications are disabled.
            if (!NotificationPrefs.isEnabled(this) || NotificationPrefs.getCount(this) % 2 != 0) {

                NotificationPrefs.setCount(this, (NotificationPrefs.getCount(this) + 1));
                return;
            }

            // The "type" entry becomes part of the channel key and the "type" extra. If it is
            // absent, type is null and the key ends in "_null".
            String type = remoteMessage.getData().get("type");

            // The counter is raised only after showing, so buildNotificationView sees the even
            // count that let this message through.
            showNotification(type);
            NotificationPrefs.setCount(this, (NotificationPrefs.getCount(this) + 1));

        } catch (Exception e) {
            // If showNotification throws, the increment above is skipped, so the next message sees
            // the same even count and is shown again.
            System.out.println("volley message received error: " + e);
        }

    }

    public void showNotification(String type) {

        // Each distinct "type" value gives its own channel key, so on Android O and later every
        // type gets its own channel.
        String key = getString(R.string.app_name) + "_" + type;

        String channelName = getString(R.string.app_name);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder;

        // Masking keeps the low 28 bits, so the id is never negative; as the request code it gives
        // each notification its own PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite an
        // earlier one's "type" extra.
        int id = (int) (System.currentTimeMillis() & 0xfffffffL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel is created only the first time a key is seen; an existing channel keeps
            // its settings.
            if (mNotificationManager.getNotificationChannel(key) == null) {

                mNotificationManager.createNotificationChannel(NotificationChannels.create(key, channelName, NotificationManager.IMPORTANCE_HIGH));
            }

            mBuilder = new NotificationCompat.Builder(this, key);

            Intent intent = new Intent(this, SplashNewActivity.class);

            intent.putExtra("type", type);

            // CLEAR_TOP with SINGLE_TOP reuses a SplashNewActivity instance already on top instead
            // of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Android 12 and later require PendingIntents to state their mutability, which
            // FLAG_IMMUTABLE does here.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

            mBuilder.setSmallIcon(R.drawable.launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setColor(Color.WHITE)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setCustomContentView(buildNotificationView());

        } else {

            // Below Android O the channel id passed to the builder is ignored, so urgency is set
            // through setPriority instead of a channel importance.
            mBuilder = new NotificationCompat.Builder(this,key);

            Intent intent = new Intent(this, SplashNewActivity.class);

            intent.putExtra("type", type);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

            mBuilder.setSmallIcon(R.drawable.launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setColor(Color.WHITE)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setCustomContentView(buildNotificationView())
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        // The fixed id 0 makes every new notification replace the previous one instead of
        // stacking.
        mNotificationManager.notify(0, mBuilder.build());

    }

    /**
     * Maps even counts 0 to 18 modulo 20 to notification_0 through notification_9, with the images
     * cycling noti_1 to noti_5 twice; e.g. count 32 gives 12, so notification_6 with noti_2. An
     * odd count matches no branch and keeps the layout's own text and image.
     */
    public final RemoteViews buildNotificationView() {

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification);

        if(NotificationPrefs.getCount(this)%20 == 0) {

            remoteViews.setTextViewText(R.id.text, getResources().getString(R.string.notification_0));
            remoteViews.setImageViewResource(R.id.imagenotileft, R.drawable.noti_1);

        } else if(NotificationPrefs.getCount(this)%20 == 2) {

            remoteViews.setTextViewText(R.id.text, getResources().getString(R.string.notification_1));
            remoteViews.setImageViewResource(R.id.imagenotileft, R.drawable.noti_2);
        }
        else if(NotificationPrefs.getCount(this)%20 == 4) {

            remoteViews.setTextViewText(R.id.text, getResources().getString(R.string.notification_2));
            remoteViews.setImageViewResource(R.id.imagenotileft, R.drawable.noti_3);

        }
        else if(NotificationPrefs.getCount(this)%20 == 6) {

            remoteViews.setTextViewText(R.id.text, getResources().getString(R.string.notification_3));
            remoteViews.setImageViewResource(R.id.imagenotileft, R.drawable.noti_4);

        }
        else if(NotificationPrefs.getCount(this)%20 == 8) {

            remoteViews.setTextViewText(R.id.text, getResources().getString(R.string.notification_4));
            remoteViews.setImageViewResource(R.id.imagenotileft, R.drawable.noti_5);

        }
        else if(NotificationPrefs.getCount(this)%20 == 10) {

            remoteViews.setTextViewText(R.id.text, getResources().getString(R.string.notification_5));
            remoteViews.setImageViewResource(R.id.imagenotileft, R.drawable.noti_1);

        }
        else if(NotificationPrefs.getCount(this)%20 == 12) {

            remoteViews.setTextViewText(R.id.text, getResources().getString(R.string.notification_6));
            remoteViews.setImageViewResource(R.id.imagenotileft, R.drawable.noti_2);

        }
        else if(NotificationPrefs.getCount(this)%20 == 14) {

            remoteViews.setTextViewText(R.id.text, getResources().getString(R.string.notification_7));
            remoteViews.setImageViewResource(R.id.imagenotileft, R.drawable.noti_3);

        }
        else if(NotificationPrefs.getCount(this)%20 == 16) {

            remoteViews.setTextViewText(R.id.text, getResources().getString(R.string.notification_8));
            remoteViews.setImageViewResource(R.id.imagenotileft, R.drawable.noti_4);

        }
        else if(NotificationPrefs.getCount(this)%20 == 18) {

            remoteViews.setTextViewText(R.id.text, getResources().getString(R.string.notification_9));
            remoteViews.setImageViewResource(R.id.imagenotileft, R.drawable.noti_5);

        }

        return remoteViews;
    }


}
