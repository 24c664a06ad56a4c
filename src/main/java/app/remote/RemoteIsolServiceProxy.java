/*
 * Client side of a one-call Binder interface. isEnabled writes the interface token, sends
 * transaction code 1 through the held binder and reads back an int, where any nonzero value means
 * true. The token and code must match what the stub in ScanConfig checks and dispatches.
 */
package app.remote;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class RemoteIsolServiceProxy implements ScanConfig {
    public IBinder remote;

    public RemoteIsolServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override
    public final boolean isEnabled() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.WellaVik.mVaccine.b2b2c.IMvcIsolService");
            this.remote.transact(1, data, reply, 0);
            // Rethrows any exception the remote side reported before the result is read.
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            // Both parcels are recycled even when transact or a read throws.
            reply.recycle();
            data.recycle();
        }
    }
}
