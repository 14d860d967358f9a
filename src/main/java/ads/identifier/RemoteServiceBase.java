/*
 * Shared base for binder proxies. It holds the remote binder and the interface token, and it gives
 * subclasses two steps that must be called in order: obtain a token-prefixed request parcel, then
 * transact it and check the reply for a remote exception.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteServiceBase implements IInterface {
    private final IBinder remote;
    private final String interfaceDescriptor;

    protected RemoteServiceBase(IBinder binder, String descriptor) {
        this.remote = binder;
        this.interfaceDescriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }

    public final IBinder asBinder() {
        return this.remote;
    }

    /**
     * The caller owns the returned parcel and must pass it to transactAndReadException, which
     * recycles it.
     */
    protected final Parcel obtainParcelWithToken() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.interfaceDescriptor);
        return parcel;
    }

    /**
     * The data parcel is always recycled in the finally block. On success the caller owns the
     * returned reply and must recycle it. If the remote side wrote an exception, readException
     * rethrows it, and the reply is then recycled before the exception propagates.
     */
    protected final Parcel transactAndReadException(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, data, reply, 0);
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }
}
