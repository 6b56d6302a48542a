/*
 * Rebuilds an IntPayload from a SafeParcel-format parcel. It reads the object header to find where
 * the object ends, keeps the int stored under field id 2, skips every other field, and then checks
 * that reading stopped exactly at that end.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IntHolderCreator implements Parcelable.Creator<IntPayload> {
	@Override
	public final IntPayload createFromParcel(Parcel parcel) {
		int total = SafeParcelReader.validateObjectHeader(parcel);
		// Stays 0 when the parcel has no field 2.
		int value = 0;

		while(parcel.dataPosition() < total) {
			int fieldId = SafeParcelReader.readHeader(parcel);
			if(SafeParcelReader.getFieldId(fieldId) == 2) {
				value = SafeParcelReader.readInt(parcel, fieldId);
			} else {
				SafeParcelReader.skipUnknownField(parcel, fieldId);
			}
		}

		SafeParcelReader.ensureAtEnd(parcel, total);
		return new IntPayload(value);
	}

	@Override
	public final IntPayload[] newArray(int size) {
		return new IntPayload[size];
	}
}
