package unnamed;

import com.google.android.gms.common.api.Status;

public abstract class ResultDispatcher {
	public static void dispatch(Status status, Object payload, TaskResultSink callback) {
		// The callback gets either complete with the payload or fail with the wrapped status,
		// never both.
		if (status.E()) {
			callback.complete(payload);
		} else {
			callback.fail(new StatusFailure(status));
		}
	}
}
