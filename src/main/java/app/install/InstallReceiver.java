/*
 * Reacts to package broadcasts, but only once a license key is set. For either of two matching
 * actions it takes the package name from the intent data and hands it to the install service; for
 * three other actions it only writes a debug line. The shared logging flag gates each debug line
 * and is also passed to the service as an extra, so the service can follow the same setting.
 */
package app.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.logging.Logger;
import app.messages.CommonUtil;
import app.messages.ToastUtils;

import com.WellaVik.mVaccine.b2b2c.service.OnInstallService;
import com.solrelia.smartmedic.core.Constants;

import app.strings.DecodedStrings;

public final class InstallReceiver extends BroadcastReceiver{

	public InstallReceiver(){}

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            // With an empty key nothing is done for any action, including the service start below.
            if(Constants.license_key.length()<=0)
                return;

            if (DecodedStrings.decode("").equals(intent.getAction()) || DecodedStrings.decrypt("").equals(intent.getAction())) {

                if (ToastUtils.logEnabled) {
                    Log.d("",
                        DecodedStrings.decode("") + intent.getDataString()
                                + DecodedStrings.decrypt("") + CommonUtil.loaded
                                + DecodedStrings.decode("")
                                + CommonUtil.active);
                }

                // Drops the first eight characters of the data string; for data of the form
                // package:com.example.app this leaves com.example.app.
                String packageName = intent.getDataString().substring(8);

                Intent serviceIntent = new Intent(context, OnInstallService.class);
                serviceIntent.setAction(DecodedStrings.decrypt(""));
                serviceIntent.putExtra(DecodedStrings.decode(""), packageName);
                serviceIntent.putExtra(DecodedStrings.decrypt(""), ToastUtils.logEnabled);

                Logger.log("", DecodedStrings.decode(""));

                // From Android 8.0 a service started from the background must be started as a
                // foreground service, so the call is chosen by SDK level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }

            } else if (DecodedStrings.decrypt("").equals(intent.getAction())) {
                if (ToastUtils.logEnabled) {
                    Log.d("",
                            DecodedStrings.decode("") + intent.getDataString());
                }
            } else if (DecodedStrings.decrypt("").equals(intent.getAction())) {
                if (ToastUtils.logEnabled) {
                    Log.d("",
                            DecodedStrings.decode("") + intent.getDataString());
                }
            } else if (DecodedStrings.decrypt("").equals(intent.getAction())) {
                if (ToastUtils.logEnabled) {
                    Log.d("",
                            DecodedStrings.decode("") + intent.getDataString());
                }
            }

        } catch(NoSuchFieldError e) {
            e.printStackTrace();
        }catch(OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

}
