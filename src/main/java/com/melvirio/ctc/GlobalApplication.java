package com.melvirio.ctc;

import android.app.Application;

public class GlobalApplication extends Application {

    /**
     * Set in onCreate, before any activity starts, so AppConfig can read its settings through it.
     */
    public static GlobalApplication instance;

    /**
     * The push token, stored once the token task succeeds; null until then.
     */
    public String pushToken;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
