/*
 * Downloads a zip over HTTP and passes its body stream to ZipAssetCopier.unzip. Any failure is
 * only logged, so the caller never learns whether the store changed.
 */
package com.brivotia.guide.moregame;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class GameDownloader {

    /**
     * Fetches the games' zip at the given URL and unzips it into the store dir.
     */
    public static void download(String url) {
        try {
            Log.i("moregamelog", "download " + url);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                ZipAssetCopier.unzip(connection.getInputStream());
            } finally {
                // Runs whether or not unzip threw, so the connection is released before the
                // exception reaches the catch below.
                connection.disconnect();
            }
        } catch (Exception e) {
            // A missing file also ends here: getInputStream throws for a 404 reply, and the method
            // then just returns.
            Log.i("moregamelog", "download Exception - " + e.toString());
        }
    }
}
