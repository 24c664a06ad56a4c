package com.melvirio.ctc.models;

/**
 * Body of mobile/getAppVersion: the version of the installed app.
 */
public class VersionCheckReq {

    public final String appVersion;

    public VersionCheckReq(String appVersion) {
        this.appVersion = appVersion;
    }
}
