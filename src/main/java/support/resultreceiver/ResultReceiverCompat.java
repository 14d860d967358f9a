/*
 * Parcelable wrapper around a binder result callback. Writing it to a parcel lazily creates a
 * local CallbackStub and sends that stub's binder. Reading it back wraps the received binder
 * through ResultReceiverInterface.Stub.asInterface. Results that reach the stub go to
 * onReceiveResult, either posted to the handler or called directly on the calling thread.
 */
package support.resultreceiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class ResultReceiverCompat implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The lock makes sure only one stub is created, even if the object is written from several
        // threads. Every later write sends the same binder.
        synchronized (this) {
            if (this.callback == null) {
                this.callback = new CallbackStub();
            }
            dest.writeStrongBinder(this.callback.asBinder());
        }
    }

    /**
     * Instances read from a parcel set local to false and handler to null.
     */
    final boolean local;
    final Handler handler;
    ResultReceiverInterface callback;

    class MainThreadRunnable implements Runnable {
        MainThreadRunnable(int i, Bundle bundle) {
            this.resultCode = i;
            this.resultData = bundle;
        }

        @Override
        public void run() {
            ResultReceiverCompat.this.onReceiveResult(this.resultCode, this.resultData);
        }

        final int resultCode;
        final Bundle resultData;
    }

    class CallbackStub extends ResultReceiverInterface.Stub {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // When handler is null, as it is for instances read from a parcel, the result is
            // delivered directly on the thread that received the binder call.
            if (handler != null) {
                handler.post(new MainThreadRunnable(resultCode, resultData));
            } else {
                ResultReceiverCompat.this.onReceiveResult(resultCode, resultData);
            }
        }
    }

    /**
     * Empty by default, so subclasses override it to receive results.
     */
    protected void onReceiveResult(int resultCode, Bundle resultData) {

    }

    ResultReceiverCompat(Parcel in) {
        this.local = false;
        this.handler = null;
        // Stub.asInterface returns the local stub directly in the same process, or a Proxy for a
        // remote binder, and returns null for a null binder.
        this.callback = ResultReceiverInterface.Stub.asInterface(in.readStrongBinder());
    }

    public static final Parcelable.Creator<ResultReceiverCompat> CREATOR = new Parcelable.Creator<ResultReceiverCompat>() {

        @Override
        public ResultReceiverCompat createFromParcel(Parcel parcel) {
            return new ResultReceiverCompat(parcel);
        }

        @Override
        public ResultReceiverCompat[] newArray(int i) {
            return new ResultReceiverCompat[i];
        }
    };
}
