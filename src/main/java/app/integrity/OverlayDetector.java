/*
 * Collects names from a blacklist that match secure or presentation displays. collectOverlayApps
 * walks every display known to DisplayManager and checks only flagged ones. For each of those it
 * calls loadBlacklist, which takes its entries from the native SmartMedicJni layer when that
 * library is loaded. Matching entries are gathered into a set, so duplicates collapse.
 */
package app.integrity;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.solrelia.smartmedic.core.SmartMedicJni;

import app.crypto.der.ModularArithmetic;
import app.debug.DebugLog;

import java.util.HashSet;
import java.util.Set;

public final class OverlayDetector {
    public static final String LOG_TAG;
    
    static {
        LOG_TAG = "";
    }
    
    /**
     * Returns a possibly empty set and never null, because any failure ends the scan with whatever
     * was gathered so far.
     */
    public static Set collectOverlayApps(final Context context) {
        final HashSet<String> set = new HashSet<String>();
        try {
            final Display[] displays = ((DisplayManager)context.getSystemService(ModularArithmetic.unscramble(""))).getDisplays();
            for (final Display display : displays) {
                final String tag = OverlayDetector.LOG_TAG;
                DebugLog.log(tag, new StringBuilder().insert(0, DebugLog.decode("")).append(display.getFlags()).toString());
                DebugLog.log(tag, new StringBuilder().insert(0, ModularArithmetic.unscramble("")).append(display.toString()).toString());
                // A display passes if either flag bit is set; a display with neither flag is only
                // logged and never compared.
                if ((display.getFlags() & Display.FLAG_SECURE) != 0 || (display.getFlags() & Display.FLAG_PRESENTATION) != 0) {
                    final String lowerCase = display.toString().toLowerCase();
                    // The blacklist is fetched again for each flagged display, so each one costs
                    // another native call.
                    final String[] blacklist = loadBlacklist(context);
                    String reflectedValue = "";
                    try {
                        // getDeclaredMethod sees only methods declared on the display's runtime
                        // class; any lookup or invoke failure leaves reflectedValue empty, so only
                        // the toString check can match.
                        reflectedValue = (String)display.getClass().getDeclaredMethod(DebugLog.decode("")).invoke(display);
                    }
                    catch (Exception ex) {
                        // keep the empty default
                    }
                    DebugLog.log(OverlayDetector.LOG_TAG, new StringBuilder().insert(0, ModularArithmetic.unscramble("")).append(reflectedValue).toString());
                    if (null != blacklist && blacklist.length > 0) {
                        for (final String value : blacklist) {
                            if (null != value && !value.equals("")) {
                                // The toString match is a substring test, while the reflected
                                // value must equal the entry, both ignoring case.
                                if (lowerCase.contains(value.toLowerCase()) || reflectedValue.toLowerCase().equals(value.toLowerCase())) {
                                    set.add(value);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex3) {
            return set;
        }
        return set;
    }
    
    /**
     * Never returns null: it gives an empty array when the native library is not loaded. A
     * SmartMedicJni instance is built with the application context before the flag is checked.
     */
    public static String[] loadBlacklist(final Context context) {
        final String tag = OverlayDetector.LOG_TAG;
        DebugLog.log(tag, new StringBuilder().insert(0, ModularArithmetic.unscramble("")).append(SmartMedicJni.loaded).toString());
        final SmartMedicJni smartMedicJni = new SmartMedicJni(context.getApplicationContext(), null);
        String[] split = null;
        if (SmartMedicJni.loaded) {
            final String detectedPkgInfo = smartMedicJni.getDetectedPkgInfo();
            DebugLog.log(tag, new StringBuilder().insert(0, DebugLog.decode("")).append(detectedPkgInfo).toString());
            // String.split treats its argument as a regular expression and drops trailing empty
            // strings; empty entries that remain are skipped by the caller.
            split = detectedPkgInfo.split(ModularArithmetic.unscramble(""));
        }
        else {
            split = new String[0];
        }
        return split;
    }
}
