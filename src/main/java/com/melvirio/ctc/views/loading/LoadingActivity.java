/*
 * Gates the app on a server version check. onCreate requests the push token, registers a receiver
 * for the version-check action and posts VersionCheckTask to the main looper. The receiver's
 * callback runs checkVersion, which builds a Retrofit client with the header interceptor and posts
 * the installed versionName. Each outcome is moved to the UI thread with runOnUiThread: an error
 * or update message goes to ShowMessageTask, and a plain reply opens the web screen. The receiver
 * registered in onCreate stays registered until onDestroy.
 */
package com.melvirio.ctc.views.loading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.melvirio.ctc.models.VersionCheckReq;
import com.melvirio.ctc.models.VersionCheckRes;
import com.melvirio.ctc.views.web.WebViewActivity;

import app.api.VersionCheckService;
import app.interceptor.HeaderInterceptor;
import app.loading.ActivityHolder;
import app.loading.PushTokenListener;
import app.loading.ShowMessageTask;
import app.loading.VersionCheckTask;
import app.web.AppConfig;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The launcher. It stores the push token, then VersionCheckTask's broadcast starts the version
 * check. A reply asking for an update, or a failed call, shows its message (OK exits the app);
 * otherwise the web screen opens and this screen finishes.
 */
public class LoadingActivity extends AppCompatActivity {

    /**
     * Passed to VersionCheckTask and to every ShowMessageTask this screen creates, in place of the
     * activity itself.
     */
    public final ActivityHolder holder = new ActivityHolder(this);

    /**
     * Kept as a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private final BroadcastReceiver versionCheckReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkVersion();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new PushTokenListener(this));

        // From API 33, registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps from reaching this receiver.
        IntentFilter filter = new IntentFilter("ACTION_VERSION_CHECK");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(versionCheckReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(versionCheckReceiver, filter);
        }
        // The task runs on a later turn of the main loop, after onCreate returns. The receiver is
        // already registered by then, so a broadcast the task causes is not missed.
        new Handler(Looper.getMainLooper()).post(new VersionCheckTask(holder));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; a receiver left registered keeps this activity
        // reachable after it is destroyed.
        unregisterReceiver(versionCheckReceiver);
        super.onDestroy();
    }

    /**
     * Posts the installed version to the server. Retrofit may answer on a background thread, so
     * every outcome is posted to the UI thread.
     */
    public void checkVersion() {
        // Stays null if the lookup below fails, and is then sent as null.
        String appVersion = null;
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the server then treats the version as outdated
        }

        // A fresh client and Retrofit instance are built on each call; nothing is reused between
        // checks.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(HeaderInterceptor.INSTANCE).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConfig.defaultDomain)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        retrofit.create(VersionCheckService.class).checkAppVersion(new VersionCheckReq(appVersion)).enqueue(new Callback<VersionCheckRes>() {
            @Override
            public void onResponse(Call<VersionCheckRes> call, Response<VersionCheckRes> response) {
                // Retrofit gives a null body for a non-2xx reply, so the HTTP status message is
                // shown in that case.
                VersionCheckRes res = response.body();
                if (res == null) {
                    runOnUiThread(new ShowMessageTask(holder, response.message()));
                } else if (res.updateRequired) {
                    runOnUiThread(new ShowMessageTask(holder, res.message));
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(LoadingActivity.this, WebViewActivity.class));
                            // Finishing removes this screen, so Back from the web screen does not
                            // return to it.
                            finish();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<VersionCheckRes> call, Throwable t) {
                // getMessage may be null; it is passed to ShowMessageTask unchanged.
                runOnUiThread(new ShowMessageTask(holder, t.getMessage()));
            }
        });
    }
}
