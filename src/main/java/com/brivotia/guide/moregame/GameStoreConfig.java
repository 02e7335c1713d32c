/*
 * Supplies the archive download URL and the per-app directory, ending in a slash, where the game
 * XML and icons are stored.
 */
package com.brivotia.guide.moregame;

import android.content.Context;

public class GameStoreConfig {

    public static String getDownloadUrl()
    {
        return "http://downloads.example/moregames.zip";
    }

    public static String getStoreDir(Context context) {
        String path = "/sdcard/Android/data/" + context.getPackageName() + "/files/MGameStore/";
        try {
            // If `getExternalFilesDir` returns null, the resulting NullPointerException is caught
            // and the hard-coded sdcard path is kept.
            path = context.getExternalFilesDir(null).getAbsolutePath() + "/MGameStore/";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }
}
