/*
 * Binder interface whose stub answers two transactions. The interface query returns the
 * descriptor. The first call transaction returns the last verification result as an int, and other
 * codes fall through to Binder.
 */
package app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.barun.appiron.android.AppIron;

public interface IAppIronService extends IInterface {

	public static abstract class Stub extends Binder implements IAppIronService {
		private static final String DESCRIPTOR = "com.barun.appiron.android.service.IAppIronService";
		public static final int VERSION = 0;
		
		public Stub() {
			// Registers this stub for its descriptor, so an in-process queryLocalInterface lookup
			// can return the stub itself.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			boolean result;
			switch (code)
			{
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case IBinder.FIRST_CALL_TRANSACTION:
				// The caller must have written the matching interface token first. Otherwise
				// enforceInterface throws before any verification is read.
				data.enforceInterface(DESCRIPTOR);
				result = AppIron.lastVerifyPassed();
				// The reply writes the no-exception header before the result, so the client reads
				// it first and then the int: 1 for passed, 0 otherwise.
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);				
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		/**
		 * Client-side wrapper that only holds the remote binder and returns it from asBinder.
		 */
		public static class Proxy implements IAppIronService
		{
			public IBinder remote;
			
			public Proxy(IBinder remote)
			{
				this.remote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return remote;
			}
		}
	}
}
