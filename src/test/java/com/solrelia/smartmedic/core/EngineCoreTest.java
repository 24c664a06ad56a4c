/*
 * Runs the engine classes of this package under Robolectric and fixes how they behave here:
 * scan-thread setup, downloads, property files, the native scan lock, the licence, byte and date
 * helpers, both database managers, and AutoConnections. Many results are exceptions or empty
 * values, and the assertions pin those down as they are. Files are written under the application's
 * files dir path; static state that one test changes, the download url and the ShareProperty
 * singleton, is restored so other tests start clean.
 */
package com.solrelia.smartmedic.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import app.patch.PatchException;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineCoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The path has no trailing separator, so files + "prefs" names a file beside the files dir,
     * not inside it, and this matches the paths Util builds.
     */
    private final String files = context.getFilesDir().getAbsolutePath();

    @Test
    public void scanThreadInitIsRefusedByTheEngineLicence() {
        AVScanThread thread = new AVScanThread(new Handler(Looper.getMainLooper()), null);
        // init fails with error code 1, and the first scan-thread slot stays null, so no thread
        // was created before the refusal.
        PatchException refused = assertThrows(PatchException.class, () -> thread.init(context, files, "ref"));
        assertEquals(1, refused.errorCode);
        assertNull(thread.scanThreads[0]);
    }

    @Test
    public void downloadsStopAtTheHiddenRequestMethod() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port; the handler counts every request so the test
        // can prove none arrived.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("data".getBytes());
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String defaultUrl = Constants.COM_DOWNLOAD_URL;
        try {
            // downloadFile returns null, and the zero request count below shows it stopped before
            // any request was made.
            assertNull(Util.downloadFile(context, base, "db.zip", "db.zip"));
            // COM_DOWNLOAD_URL is a mutable static, so it is pointed at the local server here and
            // restored in finally.
            Constants.COM_DOWNLOAD_URL = base;
            assertNull(new UpdateDao().fetchUpdate(context));
            assertEquals(0, requests.get());
            assertFalse(new File(files + "db.zip").exists());
        } finally {
            Constants.COM_DOWNLOAD_URL = defaultUrl;
            server.stop(0);
        }
    }

    @Test
    public void propertiesAreReadAndWrittenInPlace() throws Exception {
        // Util joins the files dir and a name without a separator
        Files.write(new File(files + "prefs").toPath(), "a=1\n".getBytes());
        Map<String, String> values = new HashMap<>();
        values.put("b", "2");
        // saveProperties keeps the existing a=1 and adds b=2, so the file is merged rather than
        // replaced.
        Util.saveProperties(context, "prefs", values);
        Map loaded = Util.loadProperties(context, "prefs");
        assertEquals("1", loaded.get("a"));
        assertEquals("2", loaded.get("b"));
        assertEquals("2", Util.readProperty(context, files + "prefs", "b"));
        // readProperty takes a full path and gives null for a missing file, while loadProperties
        // takes a name and gives an empty map.
        assertNull(Util.readProperty(context, files + "missing", "b"));
        assertTrue(Util.loadProperties(context, "absent").isEmpty());
        // a missing file is created
        Util.saveProperties(context, "absent", values);
        assertEquals("2", Util.loadProperties(context, "absent").get("b"));
        // appending to a folder fails without a crash
        Util.appendFile(new File(files + "prefs"), new File(files));
        // the version file's name is hidden: the files dir itself is read, and holds no properties
        assertTrue(new UpdateDao().getUpdateMap(context).isEmpty());
        // With no properties read, isEnabled is false.
        assertFalse(new UpdateDao().isEnabled(context));

        // ShareProperty keeps a static singleton, so it is cleared before and after; a fresh
        // instance then reads back what the singleton wrote to files + "property".
        ShareProperty.instance = null;
        ShareProperty.getInstance(context).setProperty("lastScan", "20240131");
        assertEquals("20240131", new ShareProperty(context).getProperty("lastScan"));
        assertTrue(new String(Files.readAllBytes(new File(files + "property").toPath())).contains("lastScan=20240131"));
        ShareProperty.instance = null;
    }

    @Test
    public void aScanWithoutTheNativeLibraryLeavesTheEngineLockFree() throws Exception {
        SmartMedicJni jni = new SmartMedicJni(context, null);
        // The full scan runs on this thread without the native library. The check that follows
        // runs on another thread and would block if the scan had left the engine lock held; the
        // 10-second limit turns that into a failure instead of a hang.
        jni.checkAll(true);
        Future<String> otherThread = Executors.newSingleThreadExecutor().submit(() -> jni.checkFile("/data/app/a.apk"));
        assertEquals("", otherThread.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void licenceFileAndFormatsFollowTheirRules() throws Exception {
        // no licence file: the built-in licence is empty and cannot be read as hex
        assertThrows(NumberFormatException.class, () -> Util.readLicenseFile(files + "none"));
        // a path that cannot be read as a file gives no licence
        assertEquals("", Util.readLicenseFile(files));
        // a licence file's key (under the hidden, empty name) is xor-ed with the hidden, empty key: no byte to use
        Files.write(new File(files + "licence").toPath(), "=4142\n".getBytes());
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Util.readLicenseFile(files + "licence"));
        // xorBytes repeats the key over the input: a^1, b^2, c^1, d^2 for four bytes and a
        // two-byte key.
        assertArrayEquals(new byte[]{'a' ^ 1, 'b' ^ 2, 'c' ^ 1, 'd' ^ 2}, Util.xorBytes("abcd".getBytes(), new byte[]{1, 2}));
        // lookupValue finds the key's index in the second array and returns the value at that
        // index in the first; an absent key gives an empty string.
        assertEquals("y", Util.lookupValue(new String[]{"x", "y"}, new String[]{"k1", "k2"}, "k2"));
        assertEquals("", Util.lookupValue(new String[]{"x"}, new String[]{"k1"}, "k3"));

        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), Util.getFormattedDate("yyyyMMdd"));
        // separators and markers are hidden (empty)
        assertEquals("", Util.getTimestamp());
        assertEquals("", Util.formatDateDashes(null));
        assertEquals("20240131", Util.formatDateDashes("20240131"));
        // formatTime12h rewrites the hour of a yyyyMMddHHmmss string in 12-hour form: 13 becomes
        // 1, without a leading zero, so the result has 13 characters; 00 becomes 12; 11 stays.
        assertEquals("2024013114502", Util.formatTime12h("20240131134502"));
        assertEquals("20240131124502", Util.formatTime12h("20240131004502"));
        assertEquals("20240131114502", Util.formatTime12h("20240131114502"));
    }

    @Test
    public void engineDatabasesOpenOnlyWhenPresentAndClose() {
        // Both managers go through the same steps: opening fails while the database file is
        // absent, then a file created with a result table opens and answers a query.
        String[] names = {"smartmedic.db", "smartmedic2.db"};
        Function<Context, SQLiteDatabase>[] openers = new Function[]{
                (Function<Context, SQLiteDatabase>) DatabaseManager::openDatabase,
                (Function<Context, SQLiteDatabase>) DatabaseManager2::openDatabase};
        for (int i = 0; i < names.length; i++) {
            Function<Context, SQLiteDatabase> open = openers[i];
            assertThrows(SQLiteCantOpenDatabaseException.class, () -> open.apply(context));
            // new File(files, name) puts this database inside the files dir, which is where both
            // openers find it.
            SQLiteDatabase created = SQLiteDatabase.openOrCreateDatabase(new File(files, names[i]), null);
            created.execSQL("CREATE TABLE result (path TEXT, virus TEXT)");
            created.execSQL("INSERT INTO result VALUES (?, ?)", new Object[]{"/data/app/a.apk", "none"});
            created.close();

            SQLiteDatabase database = open.apply(context);
            Cursor cursor = database.rawQuery("SELECT virus FROM result WHERE path = ?", new String[]{"/data/app/a.apk"});
            assertTrue(cursor.moveToFirst());
            assertEquals("none", cursor.getString(0));
            DatabaseManager.closeCursor(cursor);
            // A null cursor is passed to show that closeCursor accepts it without throwing.
            DatabaseManager2.closeCursor(null);
            assertTrue(cursor.isClosed());
            // Each database is closed through its own manager, and isOpen confirms the close.
            if (i == 0) {
                DatabaseManager.closeDatabase(database);
            } else {
                DatabaseManager2.closeDatabase(database);
            }
            assertFalse(database.isOpen());
        }
    }

    @Test
    public void autoConnectionsStopAtTheHiddenServiceNames() {
        AutoConnections connections = new AutoConnections(context);
        // All three calls throw NullPointerException in this environment.
        assertThrows(NullPointerException.class, connections::isAnyNetworkConnected);
        assertThrows(NullPointerException.class, connections::ensureConnected);
        assertThrows(NullPointerException.class, () -> connections.switchWifi(true));
    }
}
