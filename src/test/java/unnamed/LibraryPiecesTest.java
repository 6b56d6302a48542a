/*
 * Checks two library helpers under Robolectric. IntHolderCreator must read field 2 of a
 * safe-parcel object and leave the parcel just past that object. ResultDispatcher must complete a
 * task with the result on success, or fail it with an ApiException that holds the same Status.
 */
package unnamed;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Test
    public void intHolderCreatorReadsField2AndSkipsOthers() {
        Parcel p = Parcel.obtain();
        // The returned start is what finishObjectHeader needs to write the object's length. Fields
        // 1 and 3 around field 2 check that other ids are skipped.
        int start = SafeParcelWriter.beginObjectHeader(p);
        SafeParcelWriter.writeString(p, 1, "skip me", false);
        SafeParcelWriter.writeInt(p, 2, 42);
        SafeParcelWriter.writeLong(p, 3, 7L);
        SafeParcelWriter.finishObjectHeader(p, start);
        p.writeInt(99); // what follows the object stays unread
        p.setDataPosition(0);
        assertEquals(42, new IntHolderCreator().createFromParcel(p).value);
        // Reading 99 next shows the creator moved to the object's end rather than stopping after
        // field 2.
        assertEquals(99, p.readInt());
        p.recycle();
    }

    @Test
    public void resultDispatcherCompletesOrFailsTheTask() {
        TaskCompletionSource<Object> ok = new TaskCompletionSource<>();
        ResultDispatcher.dispatch(Status.RESULT_SUCCESS, "done", ok);
        assertEquals("done", ok.getTask().getResult());

        Status failed = new Status(CommonStatusCodes.NETWORK_ERROR, "offline");
        TaskCompletionSource<Object> bad = new TaskCompletionSource<>();
        ResultDispatcher.dispatch(failed, "unused", bad);
        ApiException e = (ApiException) bad.getTask().getException();
        assertSame(failed, e.getStatus());
        assertFalse(bad.getTask().isSuccessful());
    }
}
