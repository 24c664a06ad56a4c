package com.melvirio.ctc.models;

/**
 * Reply of mobile/getAppVersion: whether the installed version must be updated, and the message
 * to show when it must.
 */
public class VersionCheckRes {

    public boolean updateRequired;

    public String message;
}
