package unnamed;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Builds the channel that a push notification is posted on.
 */
public final class NotificationChannels {
	@RequiresApi(Build.VERSION_CODES.O)
	public static NotificationChannel create(String id, CharSequence name, int importance) {
		return new NotificationChannel(id, name, importance);
	}
}
