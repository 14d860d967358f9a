/*
 * Static helpers that store a boolean as a parcel int; reading treats any nonzero int as true, so
 * 2 also reads back true.
 */
package ads.identifier;

import android.os.Parcel;

/**
 * Booleans on a binder parcel as the remote service reads and writes them: an int, 1 or 0.
 */
final class BooleanParcel {
    private BooleanParcel() {
    }

    /** Writes value as 1 or 0. */
    static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    /** Reads an int and gives whether it is not 0. */
    static boolean readBoolean(Parcel parcel) {
        return parcel.readInt() != 0;
    }
}
