/*
 * Bound service whose binder reports whether the current process looks compromised. isEnabled
 * reads a per-process file line by line and counts occurrences of the suspiciousPatterns. More
 * than one occurrence makes it return true, and a read failure makes it return false.
 */
package com.WellaVik.mVaccine.b2b2c.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.debug.DebugLog;
import app.remote.ScanConfig;
import app.messages.DecoderThread;
import app.text.DecodedStrings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class MvcIsolService extends Service {
    public static final String TAG = MvcIsolService.class.getSimpleName();
    
    /**
     * Public and not final, so callers can swap the list; it is read on each isEnabled call.
     */
    public String[] suspiciousPatterns;
    
    public MvcIsolService() {
        super();
        this.suspiciousPatterns = new String[] {
            DecodedStrings.decode(""),
            DecodedStrings.reveal(""),
            DecodedStrings.decode(""),
            DecodedStrings.reveal("")
        };
    }
    
    public final ScanConfig.RemoteIsolServiceStub binder = new ScanConfig.RemoteIsolServiceStub() {
        @Override
        public boolean isEnabled() {
            int pid = android.os.Process.myPid();
            String mapsPath = DecoderThread.decode("");
            // The path template from DecoderThread is filled with the caller's own pid through
            // String.format.
            File mapsFile = new File(String.format(mapsPath, pid));
            
            boolean compromised = false;
            BufferedReader reader;
            try {
                FileInputStream fis = new FileInputStream(mapsFile);
                reader = new BufferedReader(new InputStreamReader(fis));
                String line;
                int matchCount = 0;
                
                // Count lines of the process file that contain any pattern
                while ((line = reader.readLine()) != null) {
                    // Counts occurrences, not distinct patterns: one line holding two patterns
                    // adds 2, and one pattern on three lines adds 3.
                    for (String pattern : suspiciousPatterns) {
                        if (line.contains(pattern)) {
                            DebugLog.log(TAG, DecoderThread.decode("") + pattern);
                            matchCount++;
                        }
                    }
                }
                reader.close();
                fis.close();
                
                DebugLog.log(TAG, DecoderThread.decode("") + matchCount);
                // The threshold needs at least two occurrences: a count of 1 gives false, and 2
                // gives true.
                if (matchCount > 1) {
                    DebugLog.log(TAG, DecoderThread.decode(""));
                    compromised = true;
                }
            }
            catch (IOException e) {
                DebugLog.log(TAG, DecoderThread.decode(""));
                e.printStackTrace();
                // An unreadable file is reported as not compromised.
                return false;
            }
            
            DebugLog.log(TAG, DecoderThread.decode("") + compromised);
            return compromised;
        }
    };
    
    @Override
    public IBinder onBind(final Intent intent) {
        // Every client that binds receives this same binder instance.
        return this.binder;
    }
}
