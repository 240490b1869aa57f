/*
 * Defines a Binder IPC contract with two calls, sending a mail message and checking the mail
 * connection, plus the two ends that carry it across processes. Callers get an IMailService from
 * asInterface: in the same process that is the local Stub itself, otherwise a Proxy wrapping the
 * remote IBinder. The Proxy writes the interface token, the arguments and a transaction code into
 * a Parcel. Stub.onTransact reads them back in the same order, calls the implementation and writes
 * the reply. Both ends share DESCRIPTOR and the transaction codes, so any change to write order or
 * numbering must be made on both sides together.
 */
package com.telbelia.mail;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.telbelia.mail.internal.InternalMailMessage;

public interface IMailService extends IInterface {

    boolean send(InternalMailMessage message) throws RemoteException;

    int validateConnection() throws RemoteException;

    abstract class Stub extends Binder implements IMailService
    {
        /**
         * The proxy writes this as the interface token, and enforceInterface checks it on the
         * receiving side, so both ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.telbelia.mail.IMailService";
        /**
         * Codes are numbered up from FIRST_CALL_TRANSACTION. The Proxy and onTransact must agree
         * on them, so renumbering breaks peers built with the old values.
         */
        static final int TRANSACTION_send = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_validateConnection = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub()
        {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it
            // in-process, so asInterface returns it directly instead of wrapping it in a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMailService asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IMailService) {
                return (IMailService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // A request for the interface name is answered with the descriptor alone; no
                // arguments are read.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_send:
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int is a presence flag written by Proxy.send: 0 means the caller
                    // passed null, any other value means a parcelled message follows.
                    boolean result = send(data.readInt() != 0 ? InternalMailMessage.CREATOR.createFromParcel(data) : null);
                    // The no-exception header must come before the result, because the Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case TRANSACTION_validateConnection:
                    data.enforceInterface(DESCRIPTOR);
                    int response = validateConnection();
                    reply.writeNoException();
                    reply.writeInt(response);
                    return true;
            }
            // Unknown codes fall through to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IMailService {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            @Override
            public boolean send(InternalMailMessage message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (message != null) {
                        _data.writeInt(1);
                        message.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make this a blocking call that waits for the reply Parcel to be
                    // filled.
                    mRemote.transact(Stub.TRANSACTION_send, _data, _reply, 0);
                    _reply.readException();
                    // The boolean travels as an int, 1 or 0, matching the writeInt in onTransact.
                    boolean response = _reply.readInt() != 0;
                    return response;
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int validateConnection() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_validateConnection, _data, _reply, 0);
                    _reply.readException();
                    int response = _reply.readInt();
                    return response;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
        }
    }
}
