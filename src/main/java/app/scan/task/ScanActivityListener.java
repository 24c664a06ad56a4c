/*
 * Receives the scanner's callbacks for a ScanActivity and turns them into fields on that activity
 * plus handler messages for its UI. onScanStarted resets the counters and the current package.
 * onItemScanned and onItemScored each count one item and record detections. onScanComplete clears
 * the scanning flag, may post message 97 and then calls markFinished on the scanner. String-result
 * items are followed by message 0, scored items by message 1 and state changes by message 2, and
 * the scan name kept at start selects the completion branch.
 */
package app.scan.task;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import app.integrity.ScanListener;
import app.logging.Logger;
import app.messages.PathUtil;
import app.messages.StringTriple;
import app.messages.ToastUtils;
import app.strings.DecodedStrings;

import com.WellaVik.mVaccine.b2b2c.activity.ScanActivity;

import java.io.FileInputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * 스캐너 관련 콜백 함수 클래스.
 */
public final class ScanActivityListener implements ScanListener {
    /**
     * Set by onScanStarted and read by onScanComplete, so a start must come before the completion.
     */
    public String scanName;
    public final ScanActivity activity;

    @Override
    public void onScanStarted(String param, int infoCode) {
        // Only the logging depends on ToastUtils.logEnabled; every state change below runs either
        // way.
        if (ToastUtils.logEnabled) {
            Log.d("", new StringBuilder().append(StringTriple.decode(""))
                    .append(param).append(DecodedStrings.decode("")).append(infoCode).append(StringTriple.decode("")).toString());
        }

        // A new scan resets all progress state, including an earlier stop request, so a stop from
        // the previous run cannot suppress this run's completion message.
        activity.scanning = true;
        activity.stopRequested = false;
        scanName = param;
        activity.scanTotal = infoCode;
        activity.scannedCount = 0;
        activity.detectedCount = 0;
        activity.flaggedCount = 0;
        activity.currentPackage = null;

        if (param.equals("")) {
            // This branch starts a fresh list and map, dropping the detections of any earlier run;
            // the other branch keeps an existing list.
            activity.detectedApps = new ArrayList<HashMap<String, String>>();
            activity.detectedPackages = new HashMap<String, String>();
            activity.handler.sendEmptyMessage(0);
        } else if (param.equals("")) {
            if (activity.detectedApps == null)
                activity.detectedApps = new ArrayList<HashMap<String, String>>();
            activity.handler.sendEmptyMessage(1);
        }
    }

    /*
     * 완료 콜백. 스캔완료일 때
     */
    @Override
    public void onScanComplete(String param) {
        if (ToastUtils.logEnabled) {
            Log.d("", new StringBuilder().append(StringTriple.decode("")).append(param).toString());
            Log.d("", new StringBuilder()
                    .append(DecodedStrings.decode("")).append(System.currentTimeMillis()).toString());
        }

        // Cleared before the checks, so the activity sees the scan as over even when no message is
        // posted.
        activity.scanning = false;
        Logger.log("", new StringBuilder()
                .append(StringTriple.decode("")).append(activity.stopRequested).append(DecodedStrings.decode("")).append(scanName).toString());

        // A requested stop suppresses message 97; silentMode suppresses it only in the first
        // branch.
        if (!activity.stopRequested) {
            if (scanName.equals("")) {
                if (!activity.silentMode) {
                    activity.handler.sendEmptyMessage(97);
                }
            } else if (scanName.equals("")) {
                activity.handler.sendEmptyMessage(97);
            }
        }

        // Runs on every path, including a stopped scan.
        activity.scanner.markFinished();
    }

    @Override
    public void onItemScanned(String packageName, String result) {
        // Progress advances for every item, system packages included, before any filtering.
        activity.currentPackage = packageName;
        activity.scannedCount++;
        // System packages are counted as scanned but never as detections; a package whose info
        // cannot be read is treated as not a system package.
        if (PathUtil.isSystemPackage(activity.getApplicationContext().getPackageManager(), packageName))
            return;

        // This return and the one above both skip the message 0 at the end, so the UI is not told
        // about these items.
        if (packageName == null || result == null)
            return;

        Logger.log("",
                new StringBuilder().append(StringTriple.decode("")).append(packageName).append(DecodedStrings.decode("")).append(result).append(StringTriple.decode("")).toString()
        );
        // An empty result means nothing was found and the item only advances progress. A non-empty
        // one counts as detected; if it contains the marker it also counts as flagged and has a
        // substring removed before it is stored.
        if (result.length() > 0) {
            activity.detectedCount++;
            if (result.contains(DecodedStrings.decode(""))) {
                activity.flaggedCount++;
                result = result.replace(StringTriple.decode(""), "");
            }
            // The store keeps one entry per package, so a package that already has an entry is not
            // written again.
            if (!ScanActivity.resultStore.hasPackage(packageName))
                ScanActivity.resultStore.insertEntry("", packageName, result, DecodedStrings.decode(""));
            // This map may still be null, because only one onScanStarted branch creates it.
            if (activity.detectedPackages == null)
                activity.detectedPackages = new HashMap<String, String>();
            // Used as a set, with the package name as both key and value; onItemScored checks it
            // to skip apps already reported.
            activity.detectedPackages.put(packageName, packageName);
        }
        activity.handler.sendEmptyMessage(0);
    }

    @Override
    public void onItemScored(String packageName, float scoreOfIntegrity) {
        activity.currentPackage = packageName;
        activity.scannedCount++;

        // Only scores above 41 count as detections: 41.5 is counted, but exactly 41.0 is not.
        if (scoreOfIntegrity > 41.0F) {
            activity.detectedCount++;
            // A package already recorded by onItemScanned is counted but not added to the list
            // again; a null map means nothing was recorded, so the detection is added.
            if (activity.detectedPackages == null || !activity.detectedPackages.containsKey(packageName)) {
                HashMap<String, String> appInfo = new HashMap<String, String>();
                appInfo.put(DecodedStrings.decode(""), "");
                String packagename, sourceDir, dataSize, appName;
                appInfo.put(StringTriple.decode(""), packageName);
                appInfo.put(DecodedStrings.decode(""), String.valueOf(scoreOfIntegrity));
                appInfo.put(StringTriple.decode(""), DecodedStrings.decode(""));

                // 패키지명
                packagename = appInfo.get(StringTriple.decode(""));
                // 패키지정보
                try {
                    // Path, size and label are filled in one by one. Any failure, such as a
                    // package that is no longer installed, is printed, and the entry is still
                    // added with the fields gathered so far.
                    final PackageManager pm = activity.getPackageManager();
                    PackageInfo packageinfo = pm.getPackageInfo(packagename, 0);
                    final ApplicationInfo appInfo2 = packageinfo.applicationInfo;
                    // 설치경로
                    sourceDir = appInfo2.sourceDir;
                    appInfo.put(Logger.decode(""), sourceDir);
                    // 용량
                    try (FileInputStream input = new FileInputStream(sourceDir)) {
                        final FileChannel channel = input.getChannel();
                        dataSize = String.valueOf(channel.size());
                        appInfo.put(StringTriple.decode(""), dataSize);
                    }
                    // 앱이름
                    appName = appInfo2.loadLabel(pm).toString();
                    appInfo.put(Logger.decode(""), appName);
                } catch (Exception e4) {
                    e4.printStackTrace();
                }

                // detectedApps must exist here, and only onScanStarted creates it, so scores must
                // not arrive before a start.
                activity.detectedApps.add(appInfo);
                // The whole list is written with append false, replacing the saved copy, so after
                // each detection the stored results match detectedApps.
                PathUtil.saveResults(activity.getApplicationContext(), activity.detectedApps, activity.resultKey, false);
            }
        }
        // Sent for every scored item, detected or not.
        activity.handler.sendEmptyMessage(1);
    }

    public ScanActivityListener(ScanActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onStateChanged(boolean b) {
        // Posts message 2 with no arguments, whatever the new state is.
        activity.handler.sendEmptyMessage(2);
    }
}
