/*
 * Defines a Binder interface with one call, isEnabled, and the server-side stub that answers it.
 * asInterface returns the local object itself for a binder in the same process and wraps any other
 * binder in RemoteIsolServiceProxy. On the stub, onTransact handles code 1 by calling the
 * subclass's isEnabled and writing the result as 1 or 0 after a no-exception marker.
 */
package app.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ScanConfig extends IInterface {

    boolean isEnabled() throws RemoteException;

   public static abstract class RemoteIsolServiceStub extends Binder implements ScanConfig{
        public RemoteIsolServiceStub(){
            super();
            // Registering the descriptor is what lets queryLocalInterface on this binder return
            // the stub itself.
            attachInterface(this, "com.WellaVik.mVaccine.b2b2c.IMvcIsolService");
        }
        public static ScanConfig asInterface(IBinder binder){
            IInterface iInterface;
            // A null binder gives null, not a proxy.
            if(binder == null){
                iInterface = null;
            } else{
                iInterface = binder.queryLocalInterface("com.WellaVik.mVaccine.b2b2c.IMvcIsolService");
                // A local object that does not implement ScanConfig is not returned; a proxy is
                // built instead.
                if (iInterface != null && iInterface instanceof ScanConfig) {
                    iInterface = (ScanConfig) iInterface;
                } else {
                    iInterface = new RemoteIsolServiceProxy(binder);
                }
            }
            return (ScanConfig) iInterface;
        }


       @Override
       public IBinder asBinder(){
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                   // Rejects a parcel whose token does not match the descriptor before any work is
                   // done.
                   data.enforceInterface("com.WellaVik.mVaccine.b2b2c.IMvcIsolService");
                    boolean isEnabled = isEnabled();
                    reply.writeNoException();
                    reply.writeInt(isEnabled ?1:0);
                    return true;
                case 1598968902: // INTERFACE_TRANSACTION
                    // Replies with the descriptor so a caller can ask which interface this binder
                    // serves.
                    reply.writeString("com.WellaVik.mVaccine.b2b2c.IMvcIsolService");
                    return true;
                default:
                    // Any other code goes to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);

            }
        }
    }


}
