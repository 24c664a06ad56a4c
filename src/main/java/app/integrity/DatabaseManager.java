/*
 * Prepares a set of files in the app's private files directory, checks them and loads a native
 * library from them into the process. The files come from three sources: class-path resources
 * copied out by extractResource, an archive unpacked by prepareDatabase or resetDatabase, and,
 * when nativeLibsExtracted is true, files copied from the app's native library directory by
 * updateFiles. initialize is the entry point. It holds loadLock while it refreshes the files, runs
 * FileVerifier.verifyFiles against the updater's current version and loads the library file whose
 * name includes that version. If verification or loading fails, it retries with a fuller
 * re-extraction and throws when the last attempt still fails verification. The static fields are
 * shared by every caller, so changing verifyEnabled changes the behaviour of every later
 * initialize call.
 */
package app.integrity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import app.crypto.der.DerIntegerPair;
import app.crypto.der.ModularArithmetic;
import app.logging.Logger;
import app.text.StringUtils;
import com.solrelia.smartmedic.core.Constants;
import com.solrelia.smartmedic.core.SmartMedicJni;
import com.solrelia.smartmedic.core.SmartMedicScannerImpl;
import com.solrelia.smartmedic.core.SmartMedicUpdaterImpl;
import com.solrelia.smartmedic.core.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.locks.ReentrantLock;

public final class DatabaseManager {
    public static boolean cacheReady;
    /**
     * When false, initialize takes the files as verified without calling FileVerifier. A failed
     * load then still triggers re-extraction but never the exception, because the final test falls
     * back to the earlier verified value, which is true on that path.
     */
    public static boolean verifyEnabled = true;
    /**
     * Serialises initialize. Every exit unlocks only if isHeldByCurrentThread, so a path that
     * unlocks and then throws does not unlock a second time in the catch block that rethrows.
     */
    public static ReentrantLock loadLock = new ReentrantLock();
    public static String defaultSuffix = "";

    /**
     * Unpacks a fixed archive from the files directory into that directory and deletes the
     * archive. It then copies the ABI-specific library file to a name that contains the updater's
     * current version, replacing any earlier copy. When the CPU ABI lacks a given marker and
     * hasDatabaseFiles is true, it also copies the same ABI-specific file to a second fixed name.
     * Errors are printed and swallowed, so callers learn of failure only through a later
     * verification.
     */
    public static void prepareDatabase(Context context) {
        String filesPath = new StringBuilder().insert(0, context.getFilesDir().getAbsolutePath()).append("").toString();
        String abiSuffix;
        // The suffix picks which ABI-specific file is used as the copy source; it is appended
        // between a fixed prefix and a fixed ending when the paths are built below.
        if (Build.CPU_ABI.contains(DerIntegerPair.reverseXor(""))) {
            abiSuffix = ModularArithmetic.unscramble("");
        } else {
            abiSuffix = "";
        }

        // hasDatabaseFiles takes precedence over the CPU test above, so when it returns true the
        // suffix is the same fixed value whatever the ABI is.
        if (hasDatabaseFiles(context)) {
            abiSuffix = DerIntegerPair.reverseXor("");
        }

        File archive = new File(StringUtils.newBuilderInsert(0, filesPath).append(ModularArithmetic.unscramble("")).toString());
        if (Constants.debug) {
            Log.d(DerIntegerPair.reverseXor(""), new StringBuilder().insert(0, ModularArithmetic.unscramble("")).append(filesPath).append(DerIntegerPair.reverseXor("")).toString());
        }

        if (Constants.debug) {
            Log.d(ModularArithmetic.unscramble(""), new StringBuilder().insert(0, DerIntegerPair.reverseXor("")).append(archive.exists()).toString());
        }

        File filesDir = new File(context.getFilesDir().getAbsolutePath());
        ZipExtractor extractor = new ZipExtractor();
        FileInputStream archiveInput = null;
        try {
            archiveInput = new FileInputStream(archive);
            extractor.extractEntries(new FileInputStream(archive), filesDir, Charset.defaultCharset().name());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Util.closeFileInput(archiveInput);
        }

        // The archive is deleted whether or not extraction succeeded. A later unpack therefore
        // needs extractResource to write a fresh copy first, which it does because it only writes
        // when the target is absent.
        archive.delete();
        new SmartMedicUpdaterImpl(context).getVersion();
        File abiLibrary = new File(StringUtils.newBuilderInsert(0, filesPath).append(ModularArithmetic.unscramble("")).append(abiSuffix).append(DerIntegerPair.reverseXor("")).toString());
        File versionLibrary = new File(StringUtils.newBuilderInsert(0, filesPath).append(ModularArithmetic.unscramble("")).append(new SmartMedicUpdaterImpl(context).getVersion()).append(DerIntegerPair.reverseXor("")).toString());
        // An existing versioned copy is removed so that the copy below always starts from the
        // current ABI-specific file; after the delete, the !exists test fails only if the deletion
        // itself failed.
        if (versionLibrary.exists()) {
            versionLibrary.delete();
        }

        if (!versionLibrary.exists() && abiLibrary.exists()) {
            FileInputStream input = null;
            FileOutputStream output;
            try {
                input = new FileInputStream(abiLibrary);
                output = new FileOutputStream(versionLibrary, false);
            } catch (IOException e) {
                output = null;
            }

            // copyStream flushes and closes both streams itself; the finally block covers the case
            // where copyStream throws before it reaches its own close calls.
            try {
                copyStream(input, output);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                ZipExtractor.closeInput(input);
                ZipExtractor.closeOutput(output);
            }

            if (Constants.debug) {
                Log.d(ModularArithmetic.unscramble(""), new StringBuilder().insert(0, DerIntegerPair.reverseXor("")).append(filesPath).append(ModularArithmetic.unscramble("")).append(abiSuffix).append(DerIntegerPair.reverseXor("")).append(abiLibrary.exists()).toString());
            }
        }

        // Same path as abiLibrary: the ABI-specific file is the source for both the versioned copy
        // and the fixed-name copy below.
        File sourceLibrary = new File(StringUtils.newBuilderInsert(0, filesPath).append(ModularArithmetic.unscramble("")).append(abiSuffix).append(DerIntegerPair.reverseXor("")).toString());
        // The second copy is made only on devices whose ABI lacks the marker and only when
        // hasDatabaseFiles is true, which in that case also forced the fixed suffix above.
        if (!Build.CPU_ABI.contains(ModularArithmetic.unscramble("")) && hasDatabaseFiles(context)) {
            File targetLibrary = new File(StringUtils.newBuilderInsert(0, filesPath).append(DerIntegerPair.reverseXor("")).toString());
            if (Constants.debug) {
                Log.d(ModularArithmetic.unscramble(""), new StringBuilder().insert(0, DerIntegerPair.reverseXor("")).append(filesPath).append(ModularArithmetic.unscramble("")).append(targetLibrary.exists()).toString());
            }

            // Deleting first means the following copy always writes a fresh file rather than
            // keeping a stale one; the existence checks before and after are logged only in debug
            // builds.
            if (targetLibrary.exists()) {
                targetLibrary.delete();
            }

            if (Constants.debug) {
                Log.d(DerIntegerPair.reverseXor(""), new StringBuilder().insert(0, ModularArithmetic.unscramble("")).append(filesPath).append(DerIntegerPair.reverseXor("")).append(targetLibrary.exists()).toString());
            }

            if (Constants.debug) {
                Log.d(ModularArithmetic.unscramble(""), new StringBuilder().insert(0, DerIntegerPair.reverseXor("")).append(filesPath).append(ModularArithmetic.unscramble("")).append(sourceLibrary.exists()).toString());
            }

            if (!targetLibrary.exists() && sourceLibrary.exists()) {
                FileInputStream input = null;
                FileOutputStream output = null;
                try {
                    input = new FileInputStream(sourceLibrary);
                    output = new FileOutputStream(targetLibrary, false);
                } catch (IOException e) {
                    // a stream that could not be opened stays null
                }

                try {
                    copyStream(input, output);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    ZipExtractor.closeInput(input);
                    ZipExtractor.closeOutput(output);
                }

                if (Constants.debug) {
                    Log.d(DerIntegerPair.reverseXor(""), new StringBuilder().insert(0, ModularArithmetic.unscramble("")).append(filesPath).append(DerIntegerPair.reverseXor("")).append(new SmartMedicUpdaterImpl(context).getVersion()).append(ModularArithmetic.unscramble("")).append(targetLibrary.exists()).toString());
                }
            }
        }
    }

    /**
     * Unpacks a fixed archive into a temporary subdirectory of the files directory and copies two
     * named entries from it into the files directory through copyFile, which replaces each target.
     * It then deletes the unpacked files, the temporary directory and the archive. Existence of
     * two result files is logged before and after. Errors are printed, not thrown.
     */
    public static void resetDatabase(Context context) {
        String filesPath = new StringBuilder().insert(0, context.getFilesDir().getAbsolutePath()).append("").toString();
        File archive = new File(StringUtils.newBuilderInsert(0, filesPath).append(DerIntegerPair.reverseXor("")).toString());
        Logger.debug(ModularArithmetic.unscramble(""), new StringBuilder().insert(0, DerIntegerPair.reverseXor("")).append(filesPath).append(ModularArithmetic.unscramble("")).toString());
        Logger.debug(DerIntegerPair.reverseXor(""), new StringBuilder().insert(0, ModularArithmetic.unscramble("")).append(archive.exists()).toString());
        StringBuilder builder = new StringBuilder().insert(0, context.getFilesDir().getAbsolutePath());
        String separator = File.separator;
        String tempPath = builder.append(separator).append(DerIntegerPair.reverseXor("")).toString();
        File tempDir = new File(tempPath);
        // mkdir creates only the last path component; this is enough because getFilesDir returns
        // an existing directory.
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }

        FileInputStream archiveInput = null;
        ZipExtractor extractor = new ZipExtractor();
        try {
            archiveInput = new FileInputStream(archive);
            extractor.extractEntries(new FileInputStream(archive), tempDir, Charset.defaultCharset().name());
            copyFile(new StringBuilder().insert(0, tempPath).append(separator).append(ModularArithmetic.unscramble("")).toString(), new StringBuilder().insert(0, context.getFilesDir().getAbsolutePath()).append(separator).append(DerIntegerPair.reverseXor("")).toString());
            copyFile(new StringBuilder().insert(0, tempPath).append(separator).append(ModularArithmetic.unscramble("")).toString(), new StringBuilder().insert(0, context.getFilesDir().getAbsolutePath()).append(separator).append(DerIntegerPair.reverseXor("")).toString());
            // File.delete on a directory succeeds only once it is empty, so each listed entry is
            // removed before the directory itself; a nested subdirectory that still holds files
            // would keep both it and the temporary directory in place.
            File[] files = tempDir.listFiles();
            for (File file : files) {
                file.delete();
            }

            tempDir.delete();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Util.closeFileInput(archiveInput);
        }

        // As in prepareDatabase, the archive is removed even when unpacking or copying failed.
        archive.delete();
        Logger.debug(ModularArithmetic.unscramble(""), new StringBuilder().insert(0, DerIntegerPair.reverseXor("")).append(new File(StringUtils.newBuilderInsert(0, filesPath).append(ModularArithmetic.unscramble("")).toString()).exists()).toString());
        Logger.debug(DerIntegerPair.reverseXor(""), new StringBuilder().insert(0, ModularArithmetic.unscramble("")).append(new File(StringUtils.newBuilderInsert(0, filesPath).append(DerIntegerPair.reverseXor("")).toString()).exists()).toString());
    }

    /**
     * With verify false it returns true without checking anything. Otherwise it verifies against
     * the current version, and on failure it writes the bundled archive if absent, unpacks it
     * through prepareDatabase and returns the result of a second verification. Because
     * prepareDatabase deletes the archive after unpacking, each failing call extracts and unpacks
     * afresh.
     */
    public static boolean verifyDatabase(Context context, boolean verify) {
        if (!verify) {
            return true;
        }

        boolean verified = FileVerifier.verifyFiles(context, new SmartMedicUpdaterImpl(context).getVersion(), true);
        Logger.debug(ModularArithmetic.unscramble(""), new StringBuilder().insert(0, DerIntegerPair.reverseXor("")).append(verified).toString());
        if (!verified) {
            Logger.debug(ModularArithmetic.unscramble(""), DerIntegerPair.reverseXor(""));
            extractResource(context, ModularArithmetic.unscramble(""));
            prepareDatabase(context);
            verified = FileVerifier.verifyFiles(context, new SmartMedicUpdaterImpl(context).getVersion(), true);
            Logger.debug(DerIntegerPair.reverseXor(""), new StringBuilder().insert(0, ModularArithmetic.unscramble("")).append(verified).toString());
        }

        return verified;
    }

    /**
     * Returns false only when both marker files exist and the bundled version and build number are
     * not newer than the installed ones; every other case returns true. The version is compared
     * first. For example, bundled 12 against installed 11 returns true. Equal versions 12 and 12
     * then compare builds, so bundled build 5 against installed 7 returns false. A lower bundled
     * version falls through to the build test: bundled version 10 against installed 11 with builds
     * 9 against 3 still returns true.
     */
    public static boolean needsUpdate(Context context) {
        // extractResource writes the bundled file only when it is absent, so a copy already in the
        // files directory is the one whose version is read below.
        extractResource(context, ModularArithmetic.unscramble(""));
        String filesPath = new StringBuilder().insert(0, context.getFilesDir().getAbsolutePath()).append("").toString();
        if (new File(StringUtils.newBuilderInsert(0, filesPath).append(DerIntegerPair.reverseXor("")).toString()).exists()) {
            Logger.debug(ModularArithmetic.unscramble(""), DerIntegerPair.reverseXor(""));
            if (new File(StringUtils.newBuilderInsert(0, filesPath).append(ModularArithmetic.unscramble("")).toString()).exists()) {
                // Characters matching each pattern are stripped before Integer.parseInt. Anything
                // left that is empty or not a plain integer makes parseInt throw
                // NumberFormatException, which propagates to the caller.
                String installedVersion = new SmartMedicUpdaterImpl(context).getVersion().replaceAll(DerIntegerPair.reverseXor(""), "");
                String installedBuild = new SmartMedicUpdaterImpl(context).getBuildNumber().replaceAll(ModularArithmetic.unscramble(""), "");
                String rawVersion = Util.readProperty(context, StringUtils.newBuilderInsert(0, filesPath).append(DerIntegerPair.reverseXor("")).toString(), ModularArithmetic.unscramble(""));
                String rawBuild = Util.readProperty(context, StringUtils.newBuilderInsert(0, filesPath).append(DerIntegerPair.reverseXor("")).toString(), ModularArithmetic.unscramble(""));
                String bundledVersion = rawVersion.replaceAll(DerIntegerPair.reverseXor(""), "");
                String bundledBuild = rawBuild.replaceAll(ModularArithmetic.unscramble(""), "");
                Logger.debug(DerIntegerPair.reverseXor(""), new StringBuilder().insert(0, ModularArithmetic.unscramble("")).append(bundledVersion).append(DerIntegerPair.reverseXor("")).append(installedVersion).toString());
                Logger.debug(ModularArithmetic.unscramble(""), new StringBuilder().insert(0, DerIntegerPair.reverseXor("")).append(bundledBuild).append(ModularArithmetic.unscramble("")).append(installedBuild).toString());
                if (Integer.parseInt(bundledVersion) > Integer.parseInt(installedVersion)) {
                    return true;
                }

                return Integer.parseInt(bundledBuild) > Integer.parseInt(installedBuild);
            }
        }

        return true;
    }

    /**
     * Runs in one of two modes chosen by nativeLibsExtracted. In the first, it copies seven named
     * files and the versioned library from the native library directory, deleting existing targets
     * first when overwrite is set. If a target and its source are both absent, it falls back to
     * resource extraction and prepareDatabase. In the second, it reinstalls from the bundled
     * archive when needsUpdate is true or any of eight required files is missing. In both modes it
     * then loads the versioned library if that file exists.
     */
    public static void updateFiles(Context context, boolean overwrite) {
        if (nativeLibsExtracted(context)) {
            Logger.debug(DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""));
            String abiSuffix;
            if (Build.CPU_ABI.contains(DerIntegerPair.reverseXor(""))) {
                abiSuffix = ModularArithmetic.unscramble("");
            } else {
                abiSuffix = "";
            }

            // sourceNames and targetNames are parallel arrays read with the same index, and the
            // loop below is bounded at 7. Adding a name means adding it to both arrays and raising
            // that bound.
            String[] sourceNames = new String[]{DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""), DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""), DerIntegerPair.reverseXor(""), new StringBuilder().insert(0, ModularArithmetic.unscramble("")).append(abiSuffix).append(DerIntegerPair.reverseXor("")).toString(), ModularArithmetic.unscramble("")};
            String[] targetNames = new String[]{DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""), DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""), DerIntegerPair.reverseXor(""), new StringBuilder().insert(0, ModularArithmetic.unscramble("")).append(abiSuffix).append(DerIntegerPair.reverseXor("")).toString(), ModularArithmetic.unscramble("")};
            String filesPath = new StringBuilder().insert(0, context.getFilesDir().getAbsolutePath()).append("").toString();
            File firstTarget = new File(StringUtils.newBuilderInsert(0, filesPath).append(targetNames[0]).toString());
            File versionSource = new File(new StringBuilder().insert(0, Util.getNativeLibDir(context)).append(DerIntegerPair.reverseXor("")).toString());
            // The version comparison runs only when the first target and the version file in the
            // native library directory both exist; otherwise overwrite keeps the caller's value.
            if (firstTarget.exists() && versionSource.exists()) {
                Logger.debug(ModularArithmetic.unscramble(""), DerIntegerPair.reverseXor(""));
                String version = new SmartMedicUpdaterImpl(context).getVersion();
                // A null installed version forces overwrite, so every target is replaced from the
                // native library directory.
                if (version != null) {
                    String installedVersion = version.replaceAll(ModularArithmetic.unscramble(""), "");
                    String bundledVersion = Util.readProperty(context, new StringBuilder().insert(0, Util.getNativeLibDir(context)).append(DerIntegerPair.reverseXor("")).toString(), ModularArithmetic.unscramble("")).replaceAll(DerIntegerPair.reverseXor(""), "");
                    Logger.debug(ModularArithmetic.unscramble(""), new StringBuilder().insert(0, DerIntegerPair.reverseXor("")).append(bundledVersion).append(ModularArithmetic.unscramble("")).append(installedVersion).toString());
                    // For example, bundled "13" against installed "12" sets overwrite, so all
                    // seven files and the versioned library are deleted and copied again. Equal
                    // values leave the caller's choice in place.
                    if (Integer.parseInt(bundledVersion) > Integer.parseInt(installedVersion)) {
                        Logger.debug(DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""));
                        overwrite = true;
                    }
                } else {
                    overwrite = true;
                }
            }

            File filesDir = new File(context.getFilesDir().getAbsolutePath());
            if (!filesDir.exists()) {
                filesDir.mkdirs();
            }

            // Set only when a target is absent and has no source. An existing target with no
            // source counts as present, unless overwrite has just deleted it.
            boolean missing = false;
            for (int index = 0; index < 7; index++) {
                File source = new File(new StringBuilder().insert(0, Util.getNativeLibDir(context)).append(sourceNames[index]).toString());
                File target = new File(StringUtils.newBuilderInsert(0, filesPath).append(targetNames[index]).toString());
                if (overwrite) {
                    target.delete();
                }

                if (!target.exists() && source.exists()) {
                    // Runs only when the target is absent, so existing files are kept unless
                    // overwrite deleted them above.
                    Util.appendFile(source, target);
                } else if (!target.exists() && !source.exists()) {
                    missing = true;
                }
            }

            File librarySource = new File(new StringBuilder().insert(0, Util.getNativeLibDir(context)).append(DerIntegerPair.reverseXor("")).append(abiSuffix).append(ModularArithmetic.unscramble("")).toString());
            // The target name contains the current version, so a new version produces a new file;
            // this branch does not remove copies named after earlier versions.
            File libraryTarget = new File(StringUtils.newBuilderInsert(0, filesPath).append(DerIntegerPair.reverseXor("")).append(new SmartMedicUpdaterImpl(context).getVersion()).append(ModularArithmetic.unscramble("")).toString());
            Logger.debug(DerIntegerPair.reverseXor(""), StringUtils.newBuilderInsert(0, filesPath).append(ModularArithmetic.unscramble("")).append(new SmartMedicUpdaterImpl(context).getVersion()).append(DerIntegerPair.reverseXor("")).append(libraryTarget.exists()).toString());
            if (overwrite) {
                libraryTarget.delete();
            }

            if (!libraryTarget.exists() && librarySource.exists()) {
                Util.appendFile(librarySource, libraryTarget);
            } else if (!libraryTarget.exists() && !librarySource.exists()) {
                missing = true;
            }

            // Any missing file sends the whole set through the bundled archive instead.
            if (missing) {
                extractResource(context, ModularArithmetic.unscramble(""));
                prepareDatabase(context);
            }
        } else {
            Logger.debug(DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""));
            boolean reinstall;
            // needsUpdate also writes the bundled version file if absent, as a side effect.
            if (needsUpdate(context)) {
                Logger.debug(DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""));
                reinstall = true;
            } else {
                reinstall = false;
            }

            String abiSuffix = Build.CPU_ABI.contains(DerIntegerPair.reverseXor("")) ? ModularArithmetic.unscramble("") : "";
            String libraryName = new StringBuilder().insert(0, DerIntegerPair.reverseXor("")).append(new SmartMedicUpdaterImpl(context).getVersion()).append(ModularArithmetic.unscramble("")).toString();
            String[] requiredNames = new String[]{DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""), DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""), DerIntegerPair.reverseXor(""), new StringBuilder().insert(0, ModularArithmetic.unscramble("")).append(abiSuffix).append(DerIntegerPair.reverseXor("")).toString(), ModularArithmetic.unscramble(""), libraryName};
            // The eighth required name is the versioned library, so a version change that has not
            // yet produced its library also triggers a reinstall.
            for (int index = 0; index < 8; index++) {
                String name = requiredNames[index];
                if (!new File(StringUtils.appendTwo(new StringBuilder().insert(0, context.getFilesDir().getAbsolutePath()), File.separator, name)).exists()) {
                    Logger.debug(DerIntegerPair.reverseXor(""), StringUtils.newBuilderInsert(0, name).append(ModularArithmetic.unscramble("")).toString());
                    reinstall = true;
                }
            }

            Logger.debug(DerIntegerPair.reverseXor(""), new StringBuilder().insert(0, ModularArithmetic.unscramble("")).append(reinstall).toString());
            // Order matters: extractResource writes the archive only when it is absent, and
            // prepareDatabase unpacks and then deletes it.
            if (reinstall) {
                Util.cleanOldFiles(context);
                extractResource(context, DerIntegerPair.reverseXor(""));
                prepareDatabase(context);
            }
        }

        // Both modes end here, so the versioned library is loaded when present even if nothing was
        // copied.
        File library = new File(new StringBuilder().insert(0, context.getFilesDir().getAbsolutePath()).append(File.separator).append(DerIntegerPair.reverseXor("")).append(new SmartMedicUpdaterImpl(context).getVersion()).append(ModularArithmetic.unscramble("")).toString());
        if (library.exists()) {
            SmartMedicJni.loadLibrary(library.getAbsolutePath());
        }
    }

    /**
     * Follows one of two paths, chosen by Constants.IS_PRELOAD. The preload path re-extracts when
     * needsUpdate is true, then verifies and loads the versioned library. If that fails it tries
     * one re-extraction, throws when verification still fails, and finally loads an ABI-named
     * library by name. The other path makes up to three attempts: updateFiles without overwrite,
     * updateFiles with overwrite, then extraction from the bundled archive, throwing when the last
     * one fails verification. Any exception releases the lock and is rethrown.
     */
    public static void initialize(Context context) throws Exception {
        if (Constants.IS_PRELOAD) {
            loadLock.lock();
            try {
                if (Constants.debug) {
                    Log.d(DerIntegerPair.reverseXor(""), new StringBuilder().insert(0, ModularArithmetic.unscramble("")).append(true).toString());
                }

                if (needsUpdate(context)) {
                    if (Constants.debug) {
                        Log.d(DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""));
                    }

                    extractResource(context, DerIntegerPair.reverseXor(""));
                    prepareDatabase(context);
                }

                boolean verified;
                if (verifyEnabled) {
                    if (Constants.debug) {
                        Log.d(ModularArithmetic.unscramble(""), DerIntegerPair.reverseXor(""));
                    }

                    verified = FileVerifier.verifyFiles(context, new SmartMedicUpdaterImpl(context).getVersion(), true);
                    if (Constants.debug) {
                        Log.d(ModularArithmetic.unscramble(""), DerIntegerPair.reverseXor(""));
                    }
                } else {
                    verified = true;
                }

                File library = new File(new StringBuilder().insert(0, String.valueOf(context.getFilesDir().getAbsolutePath())).append(File.separator).append(ModularArithmetic.unscramble("")).append(new SmartMedicUpdaterImpl(context).getVersion()).append(DerIntegerPair.reverseXor("")).toString());
                if (library.exists()) {
                    SmartMedicJni.loadLibrary(library.getAbsolutePath());
                }

                // The native wrapper's loaded flag covers the case where the file verified but was
                // missing or failed to load.
                if (!verified || !SmartMedicJni.loaded) {
                    if (Constants.debug) {
                        Log.d(ModularArithmetic.unscramble(""), DerIntegerPair.reverseXor(""));
                    }

                    extractResource(context, ModularArithmetic.unscramble(""));
                    prepareDatabase(context);
                    // When verification is disabled, the earlier verified value is used; it is
                    // true on that path, so the exception is never thrown then.
                    if (verifyEnabled ? !FileVerifier.verifyFiles(context, new SmartMedicUpdaterImpl(context).getVersion(), true) : !verified) {
                        // Unlocked before throwing; the catch below sees the lock is no longer
                        // held and skips a second unlock.
                        if (loadLock.isHeldByCurrentThread()) {
                            loadLock.unlock();
                        }

                        throw new Exception(DerIntegerPair.reverseXor(""));
                    }
                }

                if (Constants.debug) {
                    Log.d(ModularArithmetic.unscramble(""), DerIntegerPair.reverseXor(""));
                }
            } catch (Exception e) {
                if (loadLock.isHeldByCurrentThread()) {
                    loadLock.unlock();
                }

                e.printStackTrace();
                throw e;
            }

            // Reached only when no exception was thrown; the library here is named from the ABI
            // suffix, not from the version, and is loaded by name rather than by path.
            String abiSuffix = Build.CPU_ABI.contains(ModularArithmetic.unscramble("")) ? DerIntegerPair.reverseXor("") : "";
            SmartMedicJni.loadLibrary(new StringBuilder().insert(0, ModularArithmetic.unscramble("")).append(abiSuffix).append(DerIntegerPair.reverseXor("")).toString());
            if (loadLock.isHeldByCurrentThread()) {
                loadLock.unlock();
            }
            return;
        }

        try {
            loadLock.lock();
            if (Constants.debug) {
                Log.d(DerIntegerPair.reverseXor(""), new StringBuilder().insert(0, ModularArithmetic.unscramble("")).append(true).toString());
            }

            // The first attempt keeps existing files, unless updateFiles itself forces overwrite
            // because of a newer bundled version.
            updateFiles(context, false);
            boolean verified;
            if (verifyEnabled) {
                if (Constants.debug) {
                    Log.d(DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""));
                }

                verified = FileVerifier.verifyFiles(context, new SmartMedicUpdaterImpl(context).getVersion(), true);
                if (Constants.debug) {
                    Log.d(DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""));
                }
            } else {
                verified = true;
            }

            // An unverified file is never loaded on this path.
            if (verified) {
                File library = new File(new StringBuilder().insert(0, context.getFilesDir().getAbsolutePath()).append(DerIntegerPair.reverseXor("")).append(new SmartMedicUpdaterImpl(context).getVersion()).append(ModularArithmetic.unscramble("")).toString());
                if (library.exists()) {
                    SmartMedicJni.loadLibrary(library.getAbsolutePath());
                }
            }

            // The second attempt forces every target to be deleted and copied again.
            if (!verified || !SmartMedicJni.loaded) {
                if (Constants.debug) {
                    Log.d(DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""));
                }

                updateFiles(context, true);
                // With verification disabled, verified stays true, so only the load result decides
                // whether the third attempt runs.
                if (verifyEnabled) {
                    verified = FileVerifier.verifyFiles(context, new SmartMedicUpdaterImpl(context).getVersion(), true);
                }

                if (verified) {
                    File library = new File(new StringBuilder().insert(0, context.getFilesDir().getAbsolutePath()).append(DerIntegerPair.reverseXor("")).append(new SmartMedicUpdaterImpl(context).getVersion()).append(ModularArithmetic.unscramble("")).toString());
                    if (library.exists()) {
                        SmartMedicJni.loadLibrary(library.getAbsolutePath());
                    }
                }

                // The third attempt rebuilds the files from the bundled archive instead of the
                // native library directory.
                if (!verified || !SmartMedicJni.loaded) {
                    if (Constants.debug) {
                        Log.d(DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""));
                    }

                    extractResource(context, DerIntegerPair.reverseXor(""));
                    prepareDatabase(context);
                    // On failure it still tries to load whatever library file exists before
                    // unlocking and throwing.
                    if (verifyEnabled ? !FileVerifier.verifyFiles(context, new SmartMedicUpdaterImpl(context).getVersion(), true) : !verified) {
                        File library = new File(new StringBuilder().insert(0, context.getFilesDir().getAbsolutePath()).append(ModularArithmetic.unscramble("")).append(new SmartMedicUpdaterImpl(context).getVersion()).append(DerIntegerPair.reverseXor("")).toString());
                        if (library.exists()) {
                            SmartMedicJni.loadLibrary(library.getAbsolutePath());
                        }

                        if (loadLock.isHeldByCurrentThread()) {
                            loadLock.unlock();
                        }

                        throw new Exception(ModularArithmetic.unscramble(""));
                    }

                    File library = new File(new StringBuilder().insert(0, context.getFilesDir().getAbsolutePath()).append(ModularArithmetic.unscramble("")).append(new SmartMedicUpdaterImpl(context).getVersion()).append(DerIntegerPair.reverseXor("")).toString());
                    if (library.exists()) {
                        SmartMedicJni.loadLibrary(library.getAbsolutePath());
                    }
                }
            }

            if (Constants.debug) {
                Log.d(DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""));
            }
        } catch (Exception e) {
            if (loadLock.isHeldByCurrentThread()) {
                loadLock.unlock();
            }

            e.printStackTrace();
            throw e;
        }

        // Normal exit; both throwing paths have already released the lock.
        if (loadLock.isHeldByCurrentThread()) {
            loadLock.unlock();
        }
    }

    /**
     * When native libraries are not extracted, the answer comes from a case-insensitive test of
     * the CPU ABI for a marker. Otherwise it is whether a fixed file exists in the native library
     * directory.
     */
    public static boolean hasDatabaseFiles(Context context) {
        if (!nativeLibsExtracted(context)) {
            return Build.CPU_ABI.toLowerCase().contains(DerIntegerPair.reverseXor(""));
        }

        return new File(new StringBuilder().insert(0, Util.getNativeLibDir(context)).append(ModularArithmetic.unscramble("")).toString()).exists();
    }

    /**
     * Copies a class-path resource, found through getResourceAsStream on the scanner class, into
     * the files directory under the same name. It does nothing when the target already exists. A
     * missing resource is logged and the method returns. A failed copy deletes the partial file so
     * that the next call tries again.
     */
    public static void extractResource(Context context, String name) {
        String filesPath = new StringBuilder().insert(0, context.getFilesDir().getAbsolutePath()).append("").toString();
        File filesDir = new File(filesPath);
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }

        if (Constants.debug) {
            Log.d(ModularArithmetic.unscramble(""), new StringBuilder().insert(0, DerIntegerPair.reverseXor("")).append(context.getFilesDir().getAbsolutePath()).append("").append(ModularArithmetic.unscramble("")).append(filesDir.exists()).toString());
        }

        String targetPath = new StringBuilder().insert(0, filesPath).append(name).toString();
        File target = new File(targetPath);
        Log.d(DerIntegerPair.reverseXor(""), new StringBuilder().insert(0, ModularArithmetic.unscramble("")).append(target.exists()).toString());
        Log.d(DerIntegerPair.reverseXor(""), new StringBuilder().insert(0, ModularArithmetic.unscramble("")).append("").append(name).toString());
        if (!target.exists()) {
            InputStream resourceStream = SmartMedicScannerImpl.class.getResourceAsStream(new StringBuilder().insert(0, "").append(name).toString());
            if (resourceStream == null) {
                Log.d(DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""));
                return;
            }

            FileOutputStream output = null;
            try {
                output = new FileOutputStream(target);
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = resourceStream.read(buffer, 0, 4096);
                    // read returns -1 at end of stream; with a non-zero length it does not return
                    // 0, so the loop ends only at end of stream or on an exception.
                    if (read <= 0) {
                        break;
                    }

                    output.write(buffer, 0, read);
                }

                output.flush();
            } catch (Exception e) {
                Log.d(DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""));
                e.printStackTrace();
                // Without this delete, the exists test above would skip the resource on every
                // later call and keep the partial file.
                target.delete();
            } finally {
                // The close calls and the result logging share one try, so an IOException from
                // closing the resource skips closing output and the logging.
                try {
                    resourceStream.close();
                    if (output != null) {
                        output.close();
                    }

                    Log.d(DerIntegerPair.reverseXor(""), new StringBuilder().insert(0, ModularArithmetic.unscramble("")).append(target.exists()).toString());
                    Log.d(DerIntegerPair.reverseXor(""), new StringBuilder().insert(0, ModularArithmetic.unscramble("")).append(target.length()).toString());
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""));
                }
            }
        }
    }

    /**
     * Copies in 40960-byte blocks until read returns -1, then flushes and closes output and input
     * in that order. Callers must not use either stream afterwards; they pass both again to their
     * close helpers in finally.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[40960];

        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }

        output.flush();
        output.close();
        input.close();
    }

    /**
     * The target is deleted before the source is opened. A missing source raises
     * FileNotFoundException, which is caught and printed, so that case ends with no target file at
     * all.
     */
    public static void copyFile(String sourcePath, String targetPath) {
        File source = new File(sourcePath);
        File target = new File(targetPath);
        FileOutputStream output = null;
        FileInputStream input = null;
        try {
            target.delete();
            input = new FileInputStream(source);
            output = new FileOutputStream(target, false);
            copyStream(input, output);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ZipExtractor.closeInput(input);
            ZipExtractor.closeOutput(output);
        }
    }

    /**
     * True means native libraries are present as files in the native library directory, which is
     * what updateFiles copies from. Below Android M it always returns true. Otherwise it reads
     * FLAG_EXTRACT_NATIVE_LIBS from the package's ApplicationInfo. If the package lookup throws,
     * it also returns true.
     */
    public static boolean nativeLibsExtracted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Logger.debug(DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""));
            return true;
        }

        try {
            if ((context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.flags & ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS) != 0) {
                Logger.debug(DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""));
                return true;
            }

            Logger.debug(DerIntegerPair.reverseXor(""), ModularArithmetic.unscramble(""));
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }
}
