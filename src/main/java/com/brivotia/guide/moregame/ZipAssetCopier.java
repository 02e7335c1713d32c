/*
 * Unpacks a zip stream into the game store directory, after first emptying whatever is already
 * there. `copyFromAssets` feeds it the bundled "moregames.zip" asset. `unzip` is static and takes
 * its destination from the static context, so some constructor must run before it is called.
 */
package com.brivotia.guide.moregame;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipAssetCopier {

    /**
     * Static and overwritten by each construction, so `unzip` uses the context of the most recent
     * instance.
     */
    private static Context appContext;
    private final AssetManager assets;

    public ZipAssetCopier(Context context) {
        appContext = context;
        this.assets = context.getAssets();
    }

    /**
     * Returns true only when `unzip` completes. A missing asset or any extract error is logged and
     * yields false.
     */
    public boolean copyFromAssets() {
        boolean result = false;
        try {
            Log.i("moregamelog", "copyFiles");
            unzip(this.assets.open("moregames.zip"));
            result = true;
        } catch (Exception e) {
            Log.i("moregamelog", "copyFiles Exception - " + e.toString());
        }
        return result;
    }

    /**
     * Removes a directory's contents depth-first but leaves the directory itself.
     */
    private static void deleteRecursively(File dir) {
        File[] children = dir.listFiles();
        if (children == null)
            return;

        for (File child : children) {
            if (child.isDirectory() || child.exists()) {
                deleteRecursively(child);
                try {
                    child.delete();
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }
    }

    public static void unzip(InputStream in) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(
                new BufferedInputStream(in))) {
            String destDir = GameStoreConfig.getStoreDir(appContext);
            File destinationDir = new File(destDir);

            // An existing directory is emptied rather than recreated; a missing one is created
            // together with its parents.
            if (destinationDir.exists()) {
                Log.i("moregamelog", "deleteAllFiles");
                deleteRecursively(destinationDir);
            } else {
                destinationDir.mkdirs();
            }

            Log.i("moregamelog", "unZipFile");
            ZipEntry ze = null;
            final int BUFFER = 48 * 1024; // size of chunks to read - 48 kilobytes
            byte data[] = new byte[BUFFER];
            // The trailing separator keeps a sibling such as "MGameStore2" from passing the prefix
            // check.
            String destRoot = destinationDir.getCanonicalPath() + File.separator;
            while ((ze = zin.getNextEntry()) != null) {

                // skip entries that would land outside the destination folder
                File entryTarget = new File(destDir + File.separator + ze.getName());
                // Entries whose canonical path leaves the destination, such as "../x.png", are
                // skipped silently.
                if (!entryTarget.getCanonicalPath().startsWith(destRoot))
                    continue;

                if (ze.isDirectory()) {
                    entryTarget.mkdirs();
                    continue;
                }

                // Parent directories are created here because a file entry can come before, or
                // without, its directory entry.
                entryTarget.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(entryTarget);
                     BufferedOutputStream dest = new BufferedOutputStream(out, BUFFER)) {

                    int count;
                    // For a ZipInputStream, `read` returns -1 at the end of the current entry, not
                    // the end of the archive.
                    while ((count = zin.read(data, 0, BUFFER)) != -1) {
                        dest.write(data, 0, count);
                    }

                    dest.flush();
                }
            }
        } catch (Exception e) {
            Log.i("mp", "unZipFile Exception - " + e.toString());
            // The error is rethrown after logging, so `copyFromAssets` sees the failure and
            // returns false.
            throw e;
        }
    }

}
