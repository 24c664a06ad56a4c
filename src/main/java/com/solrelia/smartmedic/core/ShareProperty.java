/*
 * Keeps a key-value store in a properties file, loaded once into a static Properties table and
 * rewritten in full on every setProperty. The file is created empty if it is absent, and a
 * ReentrantLock serializes the constructor's load with each write. getInstance hands out one
 * shared instance. Reads go straight to the in-memory table without taking the lock.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

public final class ShareProperty {
    public static ShareProperty instance;
    private static final String PROPERTY_FILE_NAME = "property";
    private static Properties properties;
    private static FileInputStream inputStream;
    private static FileOutputStream outputStream;
    private static File file;
    private static ReentrantLock lock = new ReentrantLock();
    public Context context;
    public String filePath;

    /**
     * Holds the shared lock for the whole load, so a concurrent setProperty waits for it. A failed
     * create or load leaves the table empty and prints the error. The static fields are replaced,
     * so building a second instance discards the earlier in-memory table.
     */
    public ShareProperty(Context ctx) {
		ShareProperty.lock.lock();
		this.context = ctx;
		this.filePath = new StringBuilder()
                .insert(0, this.context.getFilesDir().getAbsolutePath())
                .append(PROPERTY_FILE_NAME)
                .toString();
		ShareProperty.file = new File(this.filePath);
		ShareProperty.properties = new Properties();
		if (!ShareProperty.file.exists()) {
			try {
				ShareProperty.file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			ShareProperty.inputStream = new FileInputStream(ShareProperty.file);
			ShareProperty.properties.load(ShareProperty.inputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (ShareProperty.inputStream != null) {
				try {
					ShareProperty.inputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		ShareProperty.lock.unlock();
	}

    /**
     * Creates the instance on the first call only; later calls ignore ctx.
     */
    public static ShareProperty getInstance(final Context ctx) {
		if (ShareProperty.instance == null) {
			ShareProperty.instance = new ShareProperty(ctx);
		}
		return ShareProperty.instance;
	}

    /**
     * Returns null for a key that is absent.
     */
    public String getProperty(final String key) {
		return ShareProperty.properties.getProperty(key);
	}

    /**
     * Updates memory first and then rewrites the whole file with an empty header comment. If the
     * write fails the in-memory value is kept, so memory and file can differ until the next
     * successful write.
     */
    public void setProperty(final String key, final String value) {
		ShareProperty.lock.lock();
		ShareProperty.properties.setProperty(key, value);
		try {
			ShareProperty.outputStream = new FileOutputStream(
					ShareProperty.file);
			ShareProperty.properties.store(ShareProperty.outputStream, "");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (ShareProperty.outputStream != null) {
				try {
					ShareProperty.outputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		ShareProperty.lock.unlock();
	}
}
