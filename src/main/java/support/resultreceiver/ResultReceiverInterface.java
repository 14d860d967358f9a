/*
 * Binder interface with one call that delivers a result code and an optional bundle. Stub decodes
 * incoming transaction code 1 into onReceiveResult. Stub.asInterface returns a local object when
 * one is attached, or otherwise wraps the binder in Proxy.
 */
package support.resultreceiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ResultReceiverInterface extends IInterface {
    /**
     * The dotted form of this string is the interface token that onTransact enforces and returns.
     */
    String DESCRIPTOR = "android$support$v4$os$IResultReceiver".replace('$', '.');

    void onReceiveResult(int resultCode, Bundle resultData);

    abstract class ParcelUtils {
        /**
         * Reads an int flag first: 0 means null, and any other value means a parcelable follows
         * and is read with the creator.
         */
        private static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }
    }

    abstract class Stub extends Binder implements ResultReceiverInterface {

        public Stub() {
            // Attaching this object makes queryLocalInterface return it in the same process, so
            // asInterface skips the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ResultReceiverInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof ResultReceiverInterface) {
                return (ResultReceiverInterface)iInterface;
            }
            return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = ResultReceiverInterface.DESCRIPTOR;
            // Only user call codes must carry the interface token. INTERFACE_TRANSACTION lies
            // outside this range and skips the check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }

            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            } else if (code != 1) {
                // Codes other than 1 and INTERFACE_TRANSACTION are handled by the Binder base
                // class.
                return super.onTransact(code, data, reply, flags);
            } else {
                // The sender must write the int result code first and then the flagged bundle,
                // because they are read in that order. Nothing is written to the reply.
                this.onReceiveResult(data.readInt(), (Bundle)ParcelUtils.readParcelable(data, Bundle.CREATOR));
                return true;
            }
        }

        private static class Proxy implements ResultReceiverInterface {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            // The proxy has no implementation of this call.
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                throw new AbstractMethodError();
            }
        }
    }
}
