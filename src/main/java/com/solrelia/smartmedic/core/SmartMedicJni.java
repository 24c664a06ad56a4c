/*
 * Wraps a native library that runs file, process and root checks. Most Java entry points hold one
 * shared ReentrantLock around the native call and swallow UnsatisfiedLinkError, so a missing
 * library gives empty or default results. loadLibrary stores the library path in
 * DatabaseManager.defaultSuffix, and the constructor reuses that path to reload the library once
 * if its first native setup call fails. callbackEvent and callbackElfCheckList are never called
 * from Java here; they forward events to the Callback unless muted and append text to the static
 * ElfCheckFile buffer. Static option fields are passed to native setup before the
 * package-returning root check.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;

import app.common.log.Logger;
import app.crypto.der.ModularArithmetic;
import app.crypto.der.DerReader;
import app.integrity.DatabaseManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class SmartMedicJni {

    /**
     * These event codes run from 0 to 3 and are plain statics rather than final, so any code can
     * reassign them.
     */
    public static int CB_START = 0;
    public static int CB_FILE_START = 1;
    public static int CB_FILE_END = 2;
    public static int CB_END = 3;
    /**
     * Shared by all instances, and each constructor replaces it with a fresh builder, so creating
     * a second instance discards text collected for the first.
     */
    public static StringBuilder ElfCheckFile;
    /**
     * Set true by a successful loadLibrary and false when the constructor's native setup throws
     * UnsatisfiedLinkError; nothing in this class reads it.
     */
    public static boolean loaded;
    /**
     * Both this field and checkSUFile default to 0 and are read by checkRootAndReturnPackage on
     * every call, so a change takes effect on the next root check.
     */
    public static int rooting_DelayExit;
    public static int checkSUFile;

    /**
     * System.load needs an absolute path. UnsatisfiedLinkError is an Error, not an Exception, so
     * it needs its own catch; either failure logs and returns false without changing loaded or the
     * stored path.
     */
    public static boolean loadLibrary(String  path) {
        try {
            System.load(path);
            loaded = true;
            DatabaseManager.defaultSuffix = path;
            Logger.log(DerReader.unscramble(""), ModularArithmetic.unscramble(""));
            return true;
        } catch (Exception e) {
            Logger.log(DerReader.unscramble(""), e.getMessage());
            return false;
        } catch (UnsatisfiedLinkError e) {
            Logger.log(ModularArithmetic.unscramble(""), e.getMessage());
            return false;
        }
    }

    public native static byte[] getKeyedHash(byte[] digest, byte[] input);
    public native static byte[] getMasterKey();

    public static SmartMedicJni smartMedicJni;

    public Context context;
    public Callback callback;
    public boolean enabled;
    /**
     * Serialises native calls for this instance: the root checks wait at most 60 seconds for it,
     * while the constructor, checkAll, checkFile and lastDbLog wait without limit.
     */
    private ReentrantLock lock = new ReentrantLock();
    // When set, events coming from the native scan are no longer forwarded
    public volatile boolean callbacksMuted;

    public interface Callback {

        void onEvent(int responseCode, String packagePath);
        void onMessage(int responseCode, String message);

    }

    /**
     * soName and sdcardSO are empty here and unused by the four-argument constructor, which has
     * already reset ElfCheckFile before this line resets it again.
     */
    public SmartMedicJni(Context context, Callback callback) {
        this(context, callback, "", "");
        ElfCheckFile = new StringBuilder(DerReader.unscramble(""));
    }

    public SmartMedicJni(Context context, Callback callback, String soName, String sdcardSO) {
        this.context = context;
        this.callback = callback;

        ElfCheckFile = new StringBuilder(DerReader.unscramble(""));

        String defaultSuffix = DatabaseManager.defaultSuffix;

        String dbPath = ModularArithmetic.unscramble("");
        // dbPath is the app's files directory followed by an unscrambled suffix, while reloadPath
        // is the files directory with nothing appended.
        dbPath = new StringBuilder().insert(0, context.getFilesDir().getAbsolutePath()).append(dbPath).toString();

        String reloadPath = new StringBuilder().insert(0, context.getFilesDir().getAbsolutePath()).append("").toString();

        lock.lock();
        try {
            // If the library is not loaded yet this throws UnsatisfiedLinkError, and the handler
            // below marks loaded false and retries once.
            nativeSetDbPathReload(context, dbPath, reloadPath);
        } catch (UnsatisfiedLinkError e) {
            Logger.log(null, e.getMessage());
            loaded = false;
            // Retry once after loading the library from its known path
            if (DatabaseManager.defaultSuffix.length() > 0) {
                loadLibrary(DatabaseManager.defaultSuffix);
            }
            try {
                // A second failure is only logged: the instance is still built, and later calls
                // return their defaults.
                nativeSetDbPathReload(context, dbPath, reloadPath);
            } catch (UnsatisfiedLinkError e1) {
                Logger.log(null, e1.getMessage());
                loaded = false;
            }
        }
        lock.unlock();
    }

    public native void nativeSetDbPathReload(Context context, String dbPath, String reloadPath);

    public native int nativeCheckAll(Context context, boolean bFileScan, boolean bProcScan);

    public void checkAll() {
        // Runs with both the file scan and the process scan turned off.
        checkAll(false);
    }

    public void checkAll(boolean bFileScan) {
        // Clearing the flag before the scan undoes any earlier muteCallbacks, so this scan's
        // events reach the callback.
        callbacksMuted = false;
        lock.lock();
        try {
            // The int result is discarded, so this method reports nothing itself.
            nativeCheckAll(context, bFileScan, false);
        } catch (Exception | UnsatisfiedLinkError e) {
        }
        lock.unlock();
    }

    public void checkAll(boolean bFileScan, boolean bProcScan) {
        callbacksMuted = false;
        lock.lock();
        try {
            nativeCheckAll(context, bFileScan, bProcScan);
        } catch (UnsatisfiedLinkError e) {
        }
        lock.unlock();
    }

    /**
     * Takes no lock, so it works while a scan holds lock, and because the field is volatile, later
     * callbackEvent calls see it and return 0.
     */
    public void muteCallbacks() {
        callbacksMuted = true;
    }

    public native void nativeCheckCancel(Context context);

    /**
     * Calls native cancel without the lock, so it can run while checkAll holds it; cancelScan does
     * the same.
     */
    public void cancelCheck() {
        try {
            nativeCheckCancel(context);
        } catch (UnsatisfiedLinkError e) {
        }
    }

    public native String nativeCheckFile(Context context, String str);

    /**
     * Returns "" if the library is missing, or null if the native method returns null.
     */
    public String checkFile(String path) {
        String result = "";
        lock.lock();
        try {
            result = nativeCheckFile(context, path);
        } catch (UnsatisfiedLinkError e) {
        }

        lock.unlock();
        return result;
    }

    /**
     * The first argument is ignored. The method returns 1 after forwarding and 0 when muted;
     * callback must be non-null unless muted.
     */
    public int callbackEvent(int i, int responseCode, String pkgPath) {

        if (callbacksMuted) {
            return 0;
        }
        callback.onEvent(responseCode, pkgPath);
        return 1;
    }

    /**
     * Appends an unscrambled string and then str to the shared builder without taking lock, and
     * always returns 1.
     */
    public int callbackElfCheckList(String str) {
        StringBuilder stringBuilder = ElfCheckFile;
        stringBuilder.append(ModularArithmetic.unscramble(""));
        stringBuilder.append(str);

        return 1;
    }

    public void cancelScan() {
        try {
            nativeCheckCancel(context);
        } catch (UnsatisfiedLinkError e) {
        }
    }

    public native String nativeCheckRoot();

    /**
     * If lock is not free within 60 seconds, or the wait is interrupted, the default string comes
     * back without a native call. Only Exception is caught, so an UnsatisfiedLinkError reaches the
     * caller, while finally still releases the lock.
     */
    public String checkRoot() {
        String str = DerReader.unscramble("");
        try {
            if (lock.tryLock(60000, TimeUnit.MILLISECONDS)) {
                try {
                    str = nativeCheckRoot();
                } catch (Exception e) {
                } finally {
                    lock.unlock();
                }
            }
        } catch (InterruptedException e) {
        }
        return str;
    }

    public native String nativeCheckRoot1(Context context, boolean bESU);

    /**
     * Follows checkRoot's pattern, passing context and bESU to the native check.
     */
    public String checkRoot1(Context context, boolean bESU) {
        String str = DerReader.unscramble("");
        try {
            if (lock.tryLock(60000, TimeUnit.MILLISECONDS)) {
                try {
                    str = nativeCheckRoot1(context, bESU);
                } catch (Exception e) {
                } finally {
                    lock.unlock();
                }
            }
        } catch (InterruptedException e2) {
        }
        return str;
    }

    public native void nativeOptionSetup(Context context, int i_checkSu, int i_delayExit, int i_testmode);

    public native String nativeCheckRootAndReturnPackage(Context context, boolean bESU, String[] strArr);


    /**
     * Sets the native options from the static fields with test mode 0, then runs the package
     * check. If either native method is missing, it falls back to nativeCheckRoot1 under the same
     * lock hold and returns the default if that fails too.
     */
    public String checkRootAndReturnPackage(Context context, boolean bESU, String[] strArr) {
        String str = ModularArithmetic.unscramble("");
        try {
            if (lock.tryLock(60000, TimeUnit.MILLISECONDS)) {
                try {
                    nativeOptionSetup(context, checkSUFile, rooting_DelayExit, 0);
                    str = nativeCheckRootAndReturnPackage(context, bESU, strArr);
                } catch (UnsatisfiedLinkError e) {
                    try {
                        str = nativeCheckRoot1(context, bESU);
                    } catch (UnsatisfiedLinkError e1) {
                    }
                } finally {
                    lock.unlock();
                }
            }
        } catch (InterruptedException e2) {
        }
        return str;
    }

    /**
     * Takes no lock and catches nothing; apk goes into the native os position and os into
     * sdcardSO.
     */
    public String checkFilePath(String apk, String os) {
        return nativeCheckFilePath(context, apk, os);
    }

    public native String nativeCheckFilePath(Context context, String os, String sdcardSO);

    public native String nativeCheckRmAllPkg(Context context);


    /**
     * Sets the license key with empty extra arguments, without the lock. A result matching a fixed
     * unscrambled string, ignoring case, is logged and turned into ""; any other result, null
     * included, is returned as is.
     */
    public String checkRmAllPkg() {
        String str = "";
        try {
            nativeStrOptionSetup(context, Constants.license_key, "", "");
            str = nativeCheckRmAllPkg(context);
        } catch (UnsatisfiedLinkError e) {
        }
        if (str == null || !str.equalsIgnoreCase(ModularArithmetic.unscramble(""))) {
            return str;
        }
        Logger.log(DerReader.unscramble(""), ModularArithmetic.unscramble(""));
        return "";
    }

    public native void nativeStrOptionSetup(Context context, String key, String encoded, String file);

    public native String nativeGetDetectedPkgInfo(Context context);

    /**
     * Also passes the site id to option setup. A result matching a fixed string is swapped for
     * another unscrambled string, and null passes through.
     */
    public String getDetectedPkgInfo() {
        String detectedPkgInfoDetectedInfos = "";
        try {
            nativeStrOptionSetup(context, Constants.license_key, Constants.site_id, "");
            detectedPkgInfoDetectedInfos = nativeGetDetectedPkgInfo(context);
        } catch (UnsatisfiedLinkError e) {
        }

        if ( detectedPkgInfoDetectedInfos != null && detectedPkgInfoDetectedInfos.equalsIgnoreCase(ModularArithmetic.unscramble("")) )
        {
            detectedPkgInfoDetectedInfos = DerReader.unscramble("");
        }
        return detectedPkgInfoDetectedInfos;
    }

    public native void nativeReload();

    /**
     * Runs without the lock, so it can overlap a scan.
     */
    public void reload() {
        try {
            nativeReload();
        } catch (UnsatisfiedLinkError e) {
        }
    }

    public native String nativeLastDbLog();

    /**
     * Runs under lock and returns "" if the native method is missing.
     */
    public String lastDbLog() {
        String str = "";
        lock.lock();
        try {
            str = nativeLastDbLog();
        } catch (UnsatisfiedLinkError e) {
        }
        lock.unlock();
        return str;
    }
}
