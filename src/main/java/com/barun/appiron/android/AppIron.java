package com.barun.appiron.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.util.Log;

/**
 * Integrity checks run before a scan. The first check passes when the loaded app is not debuggable
 * ({@link ApplicationInfo#FLAG_DEBUGGABLE} off), the second when no debugger is attached.
 */
public final class AppIron {
    private static boolean lastPassed;

    private final Context context;
    private String packageName;
    private ApplicationInfo applicationInfo;
    private String message;
    private boolean firstValid;
    private boolean secondValid;

    public AppIron(Context context) {
        this.context = context;
    }

    /** Whether the last {@link #verify()} passed both checks (false before any). */
    public static boolean lastVerifyPassed() {
        return lastPassed;
    }

    /** Checks the installed app with this package name. */
    public void load(String packageName) {
        this.packageName = packageName;
        this.applicationInfo = null;
    }

    /** Checks the app the given context belongs to. */
    public void loadDefault(Context context) {
        load(context.getPackageName());
    }

    /** Looks the loaded app up; false when none is loaded or it is not installed. */
    public boolean prepare() {
        this.applicationInfo = null;
        if (this.packageName == null) {
            return false;
        }
        try {
            this.applicationInfo = this.context.getPackageManager().getApplicationInfo(this.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public boolean isAvailable() {
        return this.applicationInfo != null;
    }

    /** The message logged when a check fails. */
    public void setMessage(String message) {
        this.message = message;
    }

    public void verify() {
        this.firstValid = (this.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
        this.secondValid = !Debug.isDebuggerConnected();
        lastPassed = this.firstValid && this.secondValid;
        if (!lastPassed && this.message != null) {
            Log.w(AppIron.class.getSimpleName(), this.message);
        }
    }

    public boolean isFirstValid() {
        return this.firstValid;
    }

    public boolean isSecondValid() {
        return this.secondValid;
    }
}
