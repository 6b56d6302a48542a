package unnamed;

/**
 * The value that IntHolderCreator reads from a safe-parcel.
 */
public final class IntPayload {
	public final int value;

	public IntPayload(int value) {
		this.value = value;
	}
}
