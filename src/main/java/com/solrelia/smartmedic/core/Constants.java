/*
 * Shared constants and static settings for the package: time spans in milliseconds, integer result
 * codes, mirror and download base addresses, and mutable static flags such as debug that other
 * classes read directly.
 */
package com.solrelia.smartmedic.core;

public final class Constants {
    /**
     * Seven days in milliseconds: 7 * 24 * 3600 * 1000 = 604800000.
     */
    public static final long ONE_WEEK = 604800000L;
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86400000.
     */
    public static final long ONE_DAY = 86400000L;

    public static final int RT_YES = 1220;
    public static final int RT_YES_OR_NO = 1210;
    public static final int RT_EXIT_APP = 1200;

    /**
     * Same values as the RT_ codes above, so a code compared against either set matches both
     * names.
     */
    public static final int ROOTING_YES = 1220;
    public static final int ROOTING_YES_OR_NO = 1210;
    public static final int ROOTING_EXIT_APP = 1200;

    public static final int EMPTY_VIRUS = 1000;
    public static final int EXIST_VIRUS_CASE1 = 1010;
    public static final int EXIST_VIRUS_CASE2 = 1100;

    public static final int V_DB_FAIL = 1240;
    public static final int SCAN_STOP = 1230;

    public static final int CK_REMOTE = 1250;

    public static final int RT_INTERNAL_FILE = 1;
    public static final int RT_INTERNAL_MNT = 2;
    public static final int RT_INTERNAL_ALL = 3;

    public static final int VERSION_MVC_CORE = 2299;

    public static final String LOG_TAG = "SmartMedic";
    public static boolean enableRemoteScan = false;
    /**
     * Controls the extra Log.d calls in AutoConnections.
     */
    public static boolean debug = false;
    public static boolean IS_PRELOAD = false;
    public static String dual_license = "";
    public static String site_id = "";

    /**
     * Unlike the download addresses below, these are instance fields, so they are read through a
     * Constants object and not through the class.
     */
    public String comMirrorUrl = "http://dn.mirror.example/VACCINE/COM/";
    public String patMirrorUrl = "http://dn.mirror.example/VACCINE/PAT/";
    public String engMirrorUrl = "http://dn.mirror.example/VACCINE/ENG/";

    public static String PAT_DOWNLOAD_URL = "https://download.vendor.example/VACCINE/PAT/";
    public static String ENG_DOWNLOAD_URL = "https://download.vendor.example/VACCINE/ENG/";
    public static String COM_DOWNLOAD_URL = "https://download.vendor.example/VACCINE/COM/";

    public static boolean vaccineEnabled;

    public static boolean DUALdebug = false;
    public static String UPDATE_SERVER = "tag";
    public static String UPDATE_PATH = "tag";

    public static String proxyAddress = "";
    public static boolean silentMode;
    public static int testDNS_join_time = 15000;
    public static String license_key = "";

    public static String lastUpdateDate = "";
    public static boolean autoUpdate;
    public static boolean scanOnBoot;
    public static boolean licenseValid;
    public static String product_version = "";
    public static boolean rootCheckEnabled;
}
