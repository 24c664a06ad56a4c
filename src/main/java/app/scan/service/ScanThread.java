/*
 * Scans one file on a worker thread and records a positive finding in the package database. run
 * initializes the database manager and, only when the native bridge reports it is loaded, builds a
 * scanner, decides from the extracted-library and database-file state whether to disable it, scans
 * filePath, and on a non-empty result stores the path if new and sends a notification. Afterwards
 * it closes the database, releases its lock and reports completion to the service.
 */
package app.scan.service;

import app.integrity.DatabaseManager;
import app.integrity.FileScanner;
import app.messages.DecoderThread;
import app.messages.PackageDatabase;
import app.messages.PathUtil;
import app.messages.ScanResultNotifier;

import common.log.Logger;

import com.WellaVik.mVaccine.b2b2c.service.OnInstallService;
import com.solrelia.smartmedic.core.SmartMedicJni;
import com.solrelia.smartmedic.core.SmartMedicScannerImpl;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

public final class ScanThread extends Thread {

    public final OnInstallService service;
    public String filePath;
    /**
     * Created per thread object, so it guards only this instance's run.
     */
    public ReentrantLock lock;
    public PackageDatabase database;

    public ScanThread(OnInstallService service, String filePath, OnInstallService.ScanFinishListener listener) {
        this.service = service;
        this.filePath = filePath;
        this.lock = new ReentrantLock();
        // The shared singleton is returned; the name and version here apply only if this is the
        // first getInstance call.
        this.database = PackageDatabase.getInstance(service.getApplicationContext(), DecoderThread.decode(""), null, 1);
    }

    public void run() {
        this.lock.lock();
        try {
            // An initialization failure is printed and the scan still goes ahead.
            DatabaseManager.initialize(this.service.getApplicationContext());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        if(SmartMedicJni.loaded) {
            Logger.log(this.service.tag, Logger.decode(""));
            FileScanner smartMedicScanner = new SmartMedicScannerImpl(this.service.getApplicationContext());
            boolean flag = true;
            // flag becomes hasDatabaseFiles when libraries are not extracted; otherwise it stays
            // true if the data-dir file exists and turns false if it does not, so extracted
            // libraries with no such file leave the scanner enabled.
            if(!DatabaseManager.nativeLibsExtracted(this.service.getApplicationContext())) {
                flag = DatabaseManager.hasDatabaseFiles(this.service.getApplicationContext());
            } else if(!(new File(PathUtil.getDataDir(this.service.getApplicationContext()) + DecoderThread.decode("")).exists() ^ true)) {
            } else {
                flag = false;
            }
            Logger.log(this.service.tag, Logger.decode("") + flag);
            if(flag) {
                smartMedicScanner.setEnabled(false);
            }
            String result = smartMedicScanner.scanFile(this.filePath);
            // A null or empty result means nothing was found, so nothing is stored or notified.
            if(result != null && !result.equals("")) {
                Logger.log(this.service.tag, DecoderThread.decode("") + result);
                // The existence check keeps a rescan of the same path from inserting a duplicate
                // row.
                if(!this.database.hasPackage(this.filePath)) {
                    this.database.insertEntry("", this.filePath, result, Logger.decode(""));
                }
                ScanResultNotifier.notifyResult(this.service, null);
            }
        }
        if(this.database != null) {
            // Closes the shared handle; the next getDb call from any user reopens it.
            this.database.closeDb();
        }
        this.lock.unlock();
        // Called after unlocking, with an empty string, whether or not the scan found anything.
        this.service.onScanFinished("");
    }
}
