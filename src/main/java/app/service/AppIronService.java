/*
 * Bound service that hands the same binder stub to every client; the stub answers a
 * verification-status query.
 */
package app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AppIronService extends Service {

    public final IAppIronService.Stub binder = new IAppIronService.Stub() {
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returns one shared stub instance for every intent.
        return binder;
    }
}
