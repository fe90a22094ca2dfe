package app.adid;

import android.os.Parcel;

/**
 * Booleans on the advertising id binder interface travel as an int: 1 for true, 0 for false.
 */
final class ParcelUtils {
	private ParcelUtils() {
	}

	static boolean readBoolean(Parcel parcel) {
		return parcel.readInt() != 0;
	}

	static void writeBoolean(Parcel parcel, boolean value) {
		parcel.writeInt(value ? 1 : 0);
	}
}
