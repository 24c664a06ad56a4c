package com.WellaVik.mVaccine.b2b2c.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.messages.ScanResultNotifier;
import app.scan.service.ScanThread;
import app.strings.DecodedStrings;

import common.log.Logger;

/** Scans a newly installed package in the foreground and stops when the scan is done. */
public final class OnInstallService extends Service {
    public final String tag = OnInstallService.class.getSimpleName();

    /** The listener type ScanThread's constructor names; the thread reports its end through onScanFinished. */
    public interface ScanFinishListener {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(ScanResultNotifier.NOTIFICATION_ID + 1,
                ScanResultNotifier.builder(this).setContentTitle(Logger.decode("")).build());
        String packageName = intent != null ? intent.getStringExtra(DecodedStrings.decode("")) : null;
        Logger.log(tag, Logger.decode("") + packageName);
        new ScanThread(this, packageName, null).start();
        return START_NOT_STICKY;
    }

    public void onScanFinished(String result) {
        Logger.log(tag, Logger.decode("") + result);
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
