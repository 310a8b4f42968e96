/*
 * Carries one call, sendBillingRequest, across processes through a binder. A caller wraps the
 * service's IBinder with Stub.asInterface and gets either the in-process object or a Proxy. The
 * Proxy writes the request Bundle into a Parcel and transacts. On the serving side,
 * Stub.onTransact reads the same layout back, calls sendBillingRequest and writes the result. Both
 * sides must agree on the descriptor, the transaction code and the parcel layout: interface token,
 * then a 1 or 0 presence flag, then the Bundle when present.
 */
package com.ralnevan.android.iab;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The market's billing service, in the Java form the AIDL tool generates for
 * {@code interface IMarketBillingService { Bundle sendBillingRequest(in Bundle bundle); }}.
 */
public interface IMarketBillingService extends IInterface {

    Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

    /** Base of a binder that serves the interface. */
    abstract class Stub extends Binder implements IMarketBillingService {
        /**
         * Must equal the name the market's service uses, since enforceInterface and
         * queryLocalInterface both match on it.
         */
        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
        /**
         * The single method takes the first user transaction code; a second method would take the
         * next one.
         */
        static final int TRANSACTION_sendBillingRequest = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR, so asInterface in the same process returns
            // it directly instead of building a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when the binder is in this process, otherwise a proxy; null for null. */
        public static IMarketBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMarketBillingService) {
                return (IMarketBillingService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            // Answers the framework's interface query with the descriptor.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_sendBillingRequest:
                // Checks the interface token the Proxy wrote first; a mismatch fails the call
                // before the bundle is read.
                data.enforceInterface(DESCRIPTOR);
                // The leading int is the presence flag the Proxy wrote: 0 means a null request.
                Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                Bundle result = sendBillingRequest(request);
                // Written before the result, so the caller's readException finds no exception and
                // goes on to the flag.
                reply.writeNoException();
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMarketBillingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bundle sendBillingRequest(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_sendBillingRequest, data, reply, 0);
                    // Rethrows an exception that the serving side reported, before the result is
                    // read.
                    reply.readException();
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    // Both parcels come from a pool and go back here, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
