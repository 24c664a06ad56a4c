/*
 * Fetches a per-site zip archive, extracts it, deletes the archive and returns the properties
 * loaded under the site id; each failing stage returns null. When the download URL contains a
 * decoded marker, it first checks that a host resolves. getUpdateMap loads a separate version
 * properties file, and isEnabled is fixed at false.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;
import android.util.Log;

import app.common.log.Logger;
import app.crypto.der.ModularArithmetic;
import app.integrity.ZipExtractor;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class UpdateDao {


    /**
     * Ignores context and always returns false.
     */
    public boolean isEnabled(Context context) {
        return false;
    }

    public Map fetchUpdate(Context context){
        try {
            try {
                // The host check runs only for URLs containing the marker; an unresolvable host
                // returns null before any download and is logged only when Constants.debug is set.
                if (Constants.COM_DOWNLOAD_URL.contains(Logger.decode(""))) {
                    String hostname = ModularArithmetic.unscramble("");
                    if (!Util.isHostResolvable(hostname)) {
                        if(Constants.debug){
                            Log.d(Logger.decode(""), ModularArithmetic.unscramble(""));
                        }
                        return null;
                    }
                }

                Logger.log(Logger.decode(""),
                        new StringBuilder().insert(0,ModularArithmetic.unscramble("")).append(Constants.COM_DOWNLOAD_URL).append(Util.getSiteId()).append(
                            Logger.decode("")).toString());

                // Both name arguments begin with the site id and differ only in their unscrambled
                // suffixes; a null result ends the update.
                File file_zip =
                    Util.downloadFile(context,
                        Constants.COM_DOWNLOAD_URL,
                        new StringBuilder().insert(0, Util.getSiteId()).append(ModularArithmetic.unscramble("")).toString(),
                        new StringBuilder().insert(0, Util.getSiteId()).append(Logger.decode("")).toString());

                if (file_zip == null){
                    return null;
                }

                ZipExtractor ze = new ZipExtractor();
                File localFile = new File(file_zip.getAbsolutePath());

                try {
                    // If extraction fails the archive is still deleted, so a failed update leaves
                    // no zip behind.
                    ze.extractZip(localFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    localFile.delete();
                    return null;
                }

                localFile.delete();
                return Util.loadProperties(context, Util.getSiteId());
            } catch (NullPointerException e) {
                return null;
            }
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * If loadProperties returns null, keySet throws a NullPointerException, which is printed, and
     * null is returned.
     */
    public Map getUpdateMap(Context context){
        Map version_map = null;
        String version_file_name = ModularArithmetic.unscramble("");

        try {
            version_map = Util.loadProperties(context, version_file_name);
            Set set = version_map.keySet();

            for (Iterator iterator = set.iterator(); iterator.hasNext(); ){

                String key = (String)iterator.next();
                String value = (String) version_map.get(key);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return version_map;
    }
}
