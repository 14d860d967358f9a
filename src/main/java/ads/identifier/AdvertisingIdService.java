/*
 * Binder interface with two calls: one returns an identifier string and the other returns a
 * boolean tracking-limit flag.
 */
package ads.identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
    String getId() throws RemoteException;

    boolean queryAdTrackingLimit(boolean paySnapshot) throws RemoteException;
}
