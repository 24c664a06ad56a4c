package com.solrelia.smartmedic.core;

import android.content.Context;

import app.common.log.Logger;

public final class SmartMedicUpdaterImpl {
    public Context context;

    public SmartMedicUpdaterImpl(Context context) {
        this.context = context;
    }

    /** The installed engine's version (null when none is installed). */
    public String getVersion() {
        return Util.readProperty(context, context.getFilesDir().getAbsolutePath() + Logger.decode(""), Logger.decode(""));
    }

    /** The installed engine's build number (null when none is installed). */
    public String getBuildNumber() {
        return Util.readProperty(context, context.getFilesDir().getAbsolutePath() + Logger.decode(""), Logger.decode(""));
    }

    /** Logs how far an engine download is (per cent). */
    public static void onDownloadProgress(String name, int size, int contentLength) {
        Logger.log(Constants.LOG_TAG, name + (contentLength > 0 ? size * 100L / contentLength : 0));
    }
}
