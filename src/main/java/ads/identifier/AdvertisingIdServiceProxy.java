/*
 * Client-side binder proxy for the identifier service. Each call builds a request parcel that
 * starts with the interface token, runs a numbered transaction through RemoteServiceBase, and
 * reads the single return value from the reply. The getId call uses code 1 and
 * queryAdTrackingLimit uses code 2, so these codes must match the remote side's numbering.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy extends RemoteServiceBase implements AdvertisingIdService {
    AdvertisingIdServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String getId() throws RemoteException {
        // transactAndReadException has already recycled the request parcel, so only the reply is
        // recycled here, after its string has been read.
        Parcel parcel = transactAndReadException(1, obtainParcelWithToken());
        String value = parcel.readString();
        parcel.recycle();
        return value;
    }

    @Override
    public final boolean queryAdTrackingLimit(boolean paySnapshot) throws RemoteException {
        Parcel parcel = obtainParcelWithToken();
        BooleanParcel.writeBoolean(parcel, true);
        Parcel reply = transactAndReadException(2, parcel);
        // The reply is recycled only after the boolean is read, because reading a recycled parcel
        // is invalid.
        boolean b = BooleanParcel.readBoolean(reply);
        reply.recycle();
        return b;
    }
}
