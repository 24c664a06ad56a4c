/*
 * Reports and tries to restore network connectivity through the connectivity, Wi-Fi and telephony
 * services fetched once in the constructor. ensureConnected returns true at once when Wi-Fi is
 * connected; otherwise, if auto Wi-Fi is on, it asks switchWifi to turn Wi-Fi on, and finally it
 * falls back to the mobile state. Each check refreshes the cached NetworkInfo and boolean fields,
 * which later calls reuse. The networkEnabled flag is only stored and returned.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.text.StringUtils;

public final class AutoConnections {
    private boolean autoWifiEnabled;
    private boolean wifiConnected;
    private boolean wifiAvailable;
    private boolean mobileConnected;
    private boolean mobileAvailable;
    private boolean networkEnabled;
    private boolean wasConnected;
    private boolean connectionFlag;
    private TelephonyManager telephonyManager;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private NetworkInfo wifiInfo;
    private NetworkInfo mobileInfo;
    private UpdateDao updateDao;

    public AutoConnections(Context context) {
        this.telephonyManager = (TelephonyManager) context.getSystemService(StringUtils.deobfuscate(""));
        this.wifiManager = (WifiManager) context.getSystemService(StringUtils.deobfuscate(""));
        this.connectivityManager = (ConnectivityManager) context.getSystemService(StringUtils.deobfuscate(""));
    }

    /**
     * getNetworkInfo returns null for a network type the device does not support; only the mobile
     * result is tested for null here.
     */
    public boolean isAnyNetworkConnected() {
        this.wifiInfo = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        this.mobileInfo = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return this.wifiInfo.isConnected() || (this.mobileInfo != null && this.mobileInfo.isConnected());
    }

    public void setAutoWifiEnabled(boolean enabled) {
        this.autoWifiEnabled = enabled;
    }

    /**
     * Order matters: a connected Wi-Fi wins, then an attempt to enable Wi-Fi if allowed, then
     * mobile. Exceptions from switchWifi are printed and the method falls through to the mobile
     * check.
     */
    public boolean ensureConnected() {
        this.wifiInfo = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        this.mobileInfo = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        this.wifiAvailable = this.wifiInfo.isAvailable();
        this.wifiConnected = this.wifiInfo.isConnected();
        if (this.wifiConnected) {
            return true;
        }
        if (Constants.debug) {
            Log.d(Constants.LOG_TAG, new StringBuilder()
                    .insert(0, StringUtils.deobfuscate(""))
                    .append(this.wifiConnected)
                    .toString());
            Log.d(Constants.LOG_TAG, new StringBuilder()
                    .insert(0, StringUtils.deobfuscate(""))
                    .append(this.wifiAvailable)
                    .toString());
            Log.d(Constants.LOG_TAG, new StringBuilder()
                    .insert(0, StringUtils.deobfuscate(""))
                    .append(this.autoWifiEnabled)
                    .toString());
        }
        if (this.autoWifiEnabled) {
            try {
                if (switchWifi(true)) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When mobile info is null the mobile fields keep the values from any earlier call; they
        // start false and are not reset here.
        if (this.mobileInfo != null) {
            this.mobileConnected = this.mobileInfo.isConnected();
            this.mobileAvailable = this.mobileInfo.isAvailable();
        }
        if (Constants.debug) {
            Log.d(Constants.LOG_TAG, new StringBuilder()
                    .insert(0, StringUtils.deobfuscate(""))
                    .append(this.mobileAvailable)
                    .toString());
            Log.d(Constants.LOG_TAG, new StringBuilder()
                    .insert(0, StringUtils.deobfuscate(""))
                    .append(this.mobileConnected)
                    .toString());
        }
        if (this.mobileConnected) {
            return true;
        }
        return false;
    }

    public boolean isNetworkEnabled() {
        return this.networkEnabled;
    }

    /**
     * The state is read once, before any change. When Wi-Fi was off, the checks after
     * setWifiEnabled(true) use that earlier snapshot, so the result is false unless the snapshot
     * already showed Wi-Fi available and connected. When Wi-Fi was already on, the snapshot's
     * connected flag is returned. Disabling always returns true.
     */
    public boolean switchWifi(boolean enable) {
        NetworkInfo wifiInfo = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        this.wifiAvailable = wifiInfo.isAvailable();
        this.wifiConnected = wifiInfo.isConnected();
        if (enable) {
            if (!this.wifiManager.isWifiEnabled()) {
                this.wifiManager.setWifiEnabled(true);
                if (!this.wifiAvailable) return false;
                if (!wifiInfo.isConnectedOrConnecting()) return false;
                if (!wifiInfo.isConnected()) return false;
            }
            return this.wifiConnected;
        } else {
            if (this.wifiManager.isWifiEnabled()) {
                this.wifiManager.setWifiEnabled(false);
            }
            return true;
        }
    }

    public void setNetworkEnabled(boolean enabled) {
        this.networkEnabled = enabled;
    }

    public boolean isAutoWifiEnabled() {
        return this.autoWifiEnabled;
    }
}
