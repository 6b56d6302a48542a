/*
 * Completes a Task from a Status: success sets the payload as the result, and any other status
 * fails the task with an ApiException that wraps that status.
 */
package unnamed;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class ResultDispatcher {
	public static void dispatch(Status status, Object payload, TaskCompletionSource callback) {
		if (status.isSuccess()) {
			callback.setResult(payload);
		} else {
			callback.setException(new ApiException(status));
		}
	}
}
