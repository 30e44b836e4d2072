/*
 * Copies the bundled geoip.dat and geosite.dat assets into files/assets in app storage and reports
 * that directory's path. extractGeoipAndGeosite re-copies both files whenever the app version
 * differs from the one stored in private preferences after the last complete copy. Otherwise it
 * copies only files that are absent. Each copy goes through a temporary file first.
 */
package cc.syvono.loude.core.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import androidx.compose.runtime.internal.StabilityInferred;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kotlin.io.CloseableKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

@StabilityInferred(parameters = 1)
public final class GeodataHelper {
    public static final int $stable = 0;
    public static final GeodataHelper INSTANCE = new GeodataHelper();
    private static final String KEY_EXTRACTED_VERSION = "geodata_extracted_version";
    private static final String PREFS_NAME = "loude_geodata_prefs";

    private GeodataHelper() {
    }

    /**
     * Synchronized on the singleton so two callers can't write the same temporary or target file
     * at once.
     */
    public final synchronized void extractGeoipAndGeosite(Context context) {
        boolean copyFailed = false;
        Intrinsics.checkNotNullParameter(context, "context");
        File destDir = new File(context.getFilesDir(), "assets");
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        // Stays 0 if the version lookup throws, which still differs from the -1 default below, so
        // a first run counts as needing an update.
        long currentAppVersion = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentAppVersion = packageInfo.getLongVersionCode();
        } catch (Exception e) {
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long lastExtractedVersion = prefs.getLong(KEY_EXTRACTED_VERSION, -1L);
        // Example: with installed version 42 and 41 stored, both files are re-copied even if they
        // exist; with 42 stored, only absent files are copied.
        boolean needsUpdate = lastExtractedVersion != currentAppVersion;
        // Each name is both the asset path inside the APK and the file name written in the target
        // directory.
        List<String> fileNames = CollectionsKt.listOf(new String[]{"geoip.dat", "geosite.dat"});
        for (String fileName : fileNames) {
            File destFile = new File(destDir, fileName);
            if (destFile.exists() && !needsUpdate) {
                continue;
            }
            try {
                // Copy into a temp file first, then move it into place; copy over if the rename fails
                File tmpFile = new File(destDir, fileName + ".tmp");
                // Any failure opening or copying one file is caught below and recorded as a failed
                // copy, and the loop goes on to the next file.
                InputStream is = context.getAssets().open(fileName);
                Throwable th = null;
                try {
                    FileOutputStream fos = new FileOutputStream(tmpFile);
                    Throwable th2 = null;
                    try {
                        copyStream(is, fos);
                    } catch (Throwable t) {
                        th2 = t;
                        throw t;
                    } finally {
                        CloseableKt.closeFinally(fos, th2);
                    }
                } catch (Throwable t) {
                    th = t;
                    throw t;
                } finally {
                    CloseableKt.closeFinally(is, th);
                }
                // renameTo returns false instead of throwing, so the fallback copies the temporary
                // file's bytes over the target and then deletes it.
                if (!tmpFile.renameTo(destFile)) {
                    FileInputStream fis = new FileInputStream(tmpFile);
                    Throwable th3 = null;
                    try {
                        FileOutputStream destOut = new FileOutputStream(destFile);
                        Throwable th4 = null;
                        try {
                            copyStream(fis, destOut);
                        } catch (Throwable t) {
                            th4 = t;
                            throw t;
                        } finally {
                            CloseableKt.closeFinally(destOut, th4);
                        }
                    } catch (Throwable t) {
                        th3 = t;
                        throw t;
                    } finally {
                        CloseableKt.closeFinally(fis, th3);
                    }
                    tmpFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
                copyFailed = true;
            }
        }
        // The version is stored only after a pass that needed updating and copied every file, so
        // an unchanged version skips the version write and a failed copy is retried next time.
        if (needsUpdate && !copyFailed) {
            prefs.edit().putLong(KEY_EXTRACTED_VERSION, currentAppVersion).apply();
        }
    }

    /**
     * Returns the same directory that extractGeoipAndGeosite writes into, without checking that it
     * or the files exist.
     */
    public final String getDatDir(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String absolutePath = new File(context.getFilesDir(), "assets").getAbsolutePath();
        Intrinsics.checkNotNullExpressionValue(absolutePath, "getAbsolutePath(...)");
        return absolutePath;
    }

    /**
     * Reads in 4 KB chunks until end of stream, then flushes; closing both streams is left to the
     * caller.
     */
    private final void copyStream(InputStream input, FileOutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        while (true) {
            int read = input.read(buffer);
            if (read != -1) {
                output.write(buffer, 0, read);
            } else {
                output.flush();
                return;
            }
        }
    }
}
