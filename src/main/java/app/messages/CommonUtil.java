/*
 * Runs a root check through the scanner under a process-wide lock and turns its outcome into a
 * numeric result string, plus helpers that pull a name out of a scanned path and look up an
 * installed app's label. checkRooting stores the check mode on the native bridge, initializes and
 * verifies the database, runs the check, and may then swap the result for another code depending
 * on the debug flag, the app-label lookup, or bit 2 of runningMode together with the static
 * enabled flag and config.
 */
package app.messages;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import app.remote.ScanConfig;
import common.log.Logger;

import app.integrity.DatabaseManager;

import com.solrelia.smartmedic.core.SmartMedicJni;
import com.solrelia.smartmedic.core.SmartMedicScannerImpl;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

public final class CommonUtil {
	
	public static ScanConfig config;
	public static boolean enabled = false;
	/**
	 * One lock shared by every caller, so only one database verification and root check runs at a
	 * time in the process.
	 */
	public static ReentrantLock scanLock = new ReentrantLock();
	public static boolean checked = false;
	public static boolean loaded = false;
	public static boolean active = false;
	public static boolean ready = false;
	
	/**
	 * current is in/out: element 0 carries a package name in and may come back as its label; the
	 * final result must parse as an integer or parseInt throws NumberFormatException.
	 */
	public static String checkRooting(Context context, boolean externalSu, String[] current, int runningMode) {

		Logger.log("CommonUtil", Logger.decode("") + runningMode);
		SmartMedicJni.checkSUFile = runningMode;

		String result = "";
		
		Logger.log("CommonUtil",Logger.decode(""));
		
		Logger.log("CommonUtil",DecoderThread.decode(""));
		scanLock.lock();
		boolean initialize = false;
		try {
			DatabaseManager.initialize(context);
			// A failed verification skips the check entirely and yields a fixed result code.
			initialize = DatabaseManager.verifyDatabase(context, true);
			if(initialize) {
				SmartMedicScannerImpl smartMedicScanner = new SmartMedicScannerImpl(context);

				result = smartMedicScanner.checkRoot(externalSu, current);
				if (ToastUtils.logEnabled) {
					Log.d("CommonUtil", Logger.decode("") + result);
				}
				if (ToastUtils.logEnabled) {
					Log.d("CommonUtil", DecoderThread.decode("") + current[0]);
				}
				if (ToastUtils.debugEnabled == false && Logger.decode("").equals(result)) {
					result = DecoderThread.decode("");
				}

				// On this code current[0] is treated as a package name and replaced by its label;
				// if the package is not installed the label is null and the result changes
				// instead.
				if (Logger.decode("").equals(result)) {
					String appLabel = getAppLabel(context, current[0]);
					if (appLabel == null) {
						result = DecoderThread.decode("");
					} else {
						current[0] = appLabel;
					}
				}
			} else {
				Logger.log("CommonUtil", Logger.decode(""));
				result = DecoderThread.decode("");
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = Logger.decode("");
			// This assigns a new two-element array to the local variable, so the caller's array
			// keeps what it held and the later log shows nulls.
			current = new String[2];
			initialize = DatabaseManager.verifyDatabase(context, true);
			if(!initialize) {
				Logger.log("CommonUtil",DecoderThread.decode(""));
				result = Logger.decode("");
			}
		} finally {
			// Unlocking in finally releases the lock even when the check throws, so later callers
			// do not block.
			scanLock.unlock();
		}
		if(initialize) {
			Logger.log("CommonUtil", DecoderThread.decode("") + result + Logger.decode("") + Arrays.toString(current));
			Logger.log("CommonUtil",DecoderThread.decode(""));
		}
		
		// Only results at or below zero reach this override; bit 2 means runningMode 3 qualifies
		// (3 & 2 = 2) while 1 does not.
		if(Integer.parseInt(result) <= 0) {
			if ((runningMode & 2) == 2) {
				if ((runningMode & 2) == 2) {
					if (enabled) {
						if(PathUtil.checkConfig(config)) {
							result = DecoderThread.decode("");
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Extracts the name part from a scanned path.
	 */
	public static String parseName(String name) {
		// Empty input and input matching no marker come back unchanged; in the first two branches
		// a missing end marker makes indexOf return -1 and substring throw.
		if(name.equals("")) {
			return name;
		} else if(name.contains(Logger.decode(""))) {
			String part = name.substring(name.indexOf(DecoderThread.decode("")));
			name = part.substring(8, part.indexOf(Logger.decode("")));
		} else if(name.contains(DecoderThread.decode(""))) {
			String part = name.substring(name.indexOf(Logger.decode("")));
			name = part.substring(5, part.indexOf(DecoderThread.decode("")));
		} else if(name.contains(Logger.decode(""))) {
			// The third piece is taken only when the split yields more than three pieces;
			// otherwise the name is returned whole.
			String[] parts = name.split(DecoderThread.decode(""));
			if(parts.length > 3) {
				name = parts[2];
			}
		}
		return name;
	}

	/**
	 * Returns null when the package is not installed or has no application info, the package name
	 * itself when the label is empty, and otherwise the label wrapped between two fixed affixes.
	 */
	public static String getAppLabel(Context context, String packageName) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
			if(pinfo != null && pinfo.applicationInfo != null) {
				String label = pinfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
				if(ToastUtils.logEnabled) Log.d("CommonUtil",DecoderThread.decode("")+label);
				if(TextUtils.isEmpty(label)) {
					return packageName;
				} else {
					label = Logger.decode("") + label + DecoderThread.decode("");
				}
				return label;
			}
		} catch (PackageManager.NameNotFoundException e) {
			if(ToastUtils.logEnabled) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
