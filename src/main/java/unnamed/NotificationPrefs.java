package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The notifications setting and the count of received push messages, kept in "my_prefs".
 * Notifications are on unless the user turned them off.
 */
public final class NotificationPrefs {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
	}

	public static boolean isEnabled(Context context) {
		return prefs(context).getBoolean("notifications_enabled", true);
	}

	public static void setEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean("notifications_enabled", enabled).apply();
	}

	public static int getCount(Context context) {
		return prefs(context).getInt("notification_count", 0);
	}

	public static void setCount(Context context, int count) {
		prefs(context).edit().putInt("notification_count", count).apply();
	}
}
