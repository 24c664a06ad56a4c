package app.messages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;

import app.remote.ScanConfig;
import common.log.Logger;

import com.solrelia.smartmedic.core.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public final class PathUtil {

    /** The directory the engine's data files are read from. */
    public static String getDataDir(Context context) {
        return Util.resolveDataDir(context);
    }

    /** True for a package that came with the system image: it can't be removed, so it isn't reported. */
    public static boolean isSystemPackage(PackageManager pm, String packageName) {
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** True when this device's model is one of the comma-separated models excepted from the rooting check. */
    public static boolean matches(String exceptionInfo) {
        if (exceptionInfo == null)
            return false;
        for (String model : exceptionInfo.split(",")) {
            if (model.trim().equalsIgnoreCase(Build.MODEL))
                return true;
        }
        return false;
    }

    /** Asks the isolation service whether it found the process compromised. */
    public static boolean checkConfig(ScanConfig config) {
        try {
            return config.isEnabled();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Broadcasts the failed integrity check to the receiver action the host gave. */
    public static void sendReport(Context context, String target) {
        if (target == null || target.length() == 0)
            return;
        Intent report = new Intent(target);
        report.setPackage(context.getPackageName());
        report.putExtra(Logger.decode(""), true);
        context.sendBroadcast(report);
    }

    /** Keeps the detected apps under the key, replacing (or, when append, extending) what was kept. */
    public static void saveResults(Context context, ArrayList apps, String key, boolean append) {
        SharedPreferences prefs = context.getSharedPreferences(PathUtil.class.getSimpleName(), Context.MODE_PRIVATE);
        try {
            JSONArray list = append ? new JSONArray(prefs.getString(key, "[]")) : new JSONArray();
            for (Object app : apps)
                list.put(new JSONObject((Map) app));
            prefs.edit().putString(key, list.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
