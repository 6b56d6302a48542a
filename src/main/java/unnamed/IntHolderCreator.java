package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads one IntPayload whose value is taken from field 2; every other field is skipped.
 */
public final class IntHolderCreator implements Parcelable.Creator<IntPayload> {
	@Override
	public final IntPayload createFromParcel(Parcel parcel) {
		// total is the parcel position where this object ends, and it bounds the field loop.
		int total = ParcelUtils.readObjectEnd(parcel);
		int value = 0;

		while(parcel.dataPosition() < total) {
			int fieldId = ParcelUtils.readFieldHeader(parcel);
			// Unknown field ids are skipped, and value stays 0 when field 2 is absent.
			if(ParcelUtils.getFieldId(fieldId) == 2) {
				value = ParcelUtils.readInt(parcel, fieldId);
			} else {
				ParcelUtils.skipField(parcel, fieldId);
			}
		}

		ParcelUtils.ensureAtEnd(parcel, total);
		return new IntPayload(value);
	}

	@Override
	public final IntPayload[] newArray(int size) {
		return new IntPayload[size];
	}
}
