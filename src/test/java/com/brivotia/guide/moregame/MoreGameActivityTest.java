/*
 * Robolectric tests open MoreGameActivity through its launcher intent and check the settled
 * screen: grid titles and badges, column count, spinner, refresh text and the store intents its
 * taps send. Helpers write ArcadeGame.xml into the store directory, or build zips in memory,
 * before a launch, because the activity reads the store when it starts. For download mode,
 * launchDownloading serves a folder from a loopback HTTP server and points the JVM proxy at it.
 * launch and awaitLoaded then idle the main looper until the activity's loading flag clears and
 * its spinner is hidden.
 */
package com.brivotia.guide.moregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.brivotia.guide.app.R;
import com.sun.net.httpserver.HttpServer;

import example.downloads.DownloadHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MoreGameActivityTest {

    /** The intent a launcher sends: the manifest's MAIN / LAUNCHER activity. */
    static Intent launchIntent() {
        // Resolved from the manifest, so a package with no launcher activity gives null here.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.brivotia.guide.app");
    }

    /** Starts the activity and idles the main looper until loading is done and the spinner hidden. */
    static MoreGameActivity launch(Intent intent) throws InterruptedException {
        // setup() carries the activity through create, start and resume, so loading has begun
        // before awaitLoaded polls.
        MoreGameActivity activity = Robolectric.buildActivity(MoreGameActivity.class, intent).setup().get();
        awaitLoaded(activity);
        return activity;
    }

    /**
     * Polls at most 1000 times with a 10 ms sleep, about ten seconds, and idles the main looper
     * each round so posted results and timer ticks run. Only the loading flag is asserted, so a
     * spinner still showing at the timeout goes unreported.
     */
    static void awaitLoaded(MoreGameActivity activity) throws InterruptedException {
        View spinner = activity.findViewById(R.id.main_Longing);
        for (int i = 0; i < 1000 && (activity.loading || spinner.getVisibility() != View.GONE); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("still loading", activity.loading);
    }

    /** Each grid item's title, with " (new)" where its badge shows. */
    static List<String> listed(MoreGameActivity activity) {
        GridView grid = activity.findViewById(R.id.gv_moregame);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh item per position, so no badge
            // state leaks from a reused view.
            View item = grid.getAdapter().getView(i, null, grid);
            boolean badge = item.findViewById(R.id.img_new).getVisibility() == View.VISIBLE;
            // For example, a first item titled Star Sprint with img_new visible gives "Star Sprint
            // (new)".
            items.add(((TextView) item.findViewById(R.id.title)).getText() + (badge ? " (new)" : ""));
        }
        return items;
    }

    private static File storeDir() {
        return new File(GameStoreConfig.getStoreDir(RuntimeEnvironment.getApplication()));
    }

    /** ArcadeGame.xml text: one game a title, the first one new. */
    private static String arcadeGames(String... titles) {
        // Ids and package names follow the index. arcadeGames("A", "B") gives id 0 with
        // com.example.game0 and NewFlag 1, then id 1 with com.example.game1 and NewFlag 0. No
        // titles gives an empty ArcadeGames element.
        StringBuilder xml = new StringBuilder("<ArcadeGames>");
        for (int i = 0; i < titles.length; i++) {
            xml.append("<ArcadeGame id=\"").append(i).append("\"><Gname>").append(titles[i])
                    .append("</Gname><Pgname>com.example.game").append(i).append("</Pgname><Iconname>icon.png</Iconname>")
                    .append("<Devname>info</Devname><NewFlag>").append(i == 0 ? 1 : 0).append("</NewFlag></ArcadeGame>");
        }
        return xml.append("</ArcadeGames>").toString();
    }

    private static void store(String xml) throws IOException {
        // The directory may not exist before any launch, and Files.write fails on a missing
        // parent.
        storeDir().mkdirs();
        Files.write(new File(storeDir(), "ArcadeGame.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /** A zip of the given name / content pairs. */
    private static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Entries are taken in name/content pairs, so an odd count throws an
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Read only after try-with-resources has closed the ZipOutputStream, because closing
        // writes the central directory without which the bytes are not a complete zip.
        return bytes.toByteArray();
    }

    /**
     * Opens the screen in download mode, with the stub download host serving the files of the given folder,
     * as the first open in its process: no ZipAssetCopier has been made yet.
     */
    private static MoreGameActivity launchDownloading(File served) throws Exception {
        // Clears the static appContext field so the activity starts as if no ZipAssetCopier had
        // yet been made in this process.
        Field appContext = ZipAssetCopier.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        appContext.set(null, null);
        // Port 0 lets the OS pick a free port, which is then read back for the proxy setting.
        HttpServer host = DownloadHost.start(0, served);
        // Sending plain HTTP through this proxy makes every request land on the loopback server
        // whatever host the app's URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(host.getAddress().getPort()));
        try {
            return launch(launchIntent().putExtra("IS_DOWNLOAD_GAMES", true));
        } finally {
            host.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void opensTheScreenAndSpinsTheLoadingImageOnlyWhileLoading() throws Exception {
        MoreGameActivity activity = launch(launchIntent());
        View spinner = activity.findViewById(R.id.loging_img);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_Longing).getVisibility());

        // Forcing loading true before starting the timer makes its ticks show the spinner and turn
        // it. The 150 ms sleep lets at least one tick come due before the looper is idled.
        activity.loading = true;
        activity.startRefreshTimer();
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertTrue(spinner.getRotation() > 0);

        // With the flag cleared, a later tick hides the spinner, and awaitLoaded waits for
        // main_Longing to go GONE.
        activity.loading = false;
        awaitLoaded(activity);
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void firstOpenUnzipsTheBundledGamesAndListsThemButThisApp() throws Exception {
        MoreGameActivity activity = launch(launchIntent());

        // No stored ArcadeGame.xml on a first launch, so the bundled files are unzipped into the
        // store directory.
        assertTrue(new File(storeDir(), "newIcon.png").isFile());
        assertTrue(new File(storeDir(), "star_sprint.png").isFile());
        assertEquals(List.of("Star Sprint (new)", "Cube Climb"), listed(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.txt_moregame_refresh).getVisibility());
        // Three columns in portrait, against five with the land qualifier in the next test.
        assertEquals(3, ((GridView) activity.findViewById(R.id.gv_moregame)).getNumColumns());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsFiveColumns() throws Exception {
        MoreGameActivity activity = launch(launchIntent());
        assertEquals(5, ((GridView) activity.findViewById(R.id.gv_moregame)).getNumColumns());
    }

    @Test
    public void laterOpenListsTheStoredGamesWithoutCopying() throws Exception {
        store(arcadeGames("Stored Game"));
        MoreGameActivity activity = launch(launchIntent());

        assertEquals(List.of("Stored Game (new)"), listed(activity));
        // An existing ArcadeGame.xml skips the bundled unzip, so the bundled newIcon.png never
        // appears.
        assertFalse(new File(storeDir(), "newIcon.png").exists());
    }

    @Test
    public void tappingAGameOpensItsStorePageAndNoStoreBreaksNothing() throws Exception {
        MoreGameActivity activity = launch(launchIntent());
        GridView grid = activity.findViewById(R.id.gv_moregame);

        grid.performItemClick(null, 1, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.cubeclimb"), sent.getData());

        // With checkActivities on, starting an intent nothing resolves throws
        // ActivityNotFoundException. The click must still leave the activity running, with no
        // intent recorded.
        shadowOf(activity.getApplication()).checkActivities(true);
        grid.performItemClick(null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noGamesShowsTheRefreshTextAndTappingItLoadsAgain() throws Exception {
        // An empty game list makes the refresh text show instead of the grid.
        store(arcadeGames());
        MoreGameActivity activity = launch(launchIntent());
        View refresh = activity.findViewById(R.id.txt_moregame_refresh);
        assertEquals(View.VISIBLE, refresh.getVisibility());

        // The store is rewritten before the tap, so the reload reads one game. The refresh text
        // hides as soon as it is tapped, before loading ends.
        store(arcadeGames("Later Game"));
        refresh.performClick();
        assertEquals(View.GONE, refresh.getVisibility());
        awaitLoaded(activity);
        assertEquals(List.of("Later Game (new)"), listed(activity));
        assertEquals(View.GONE, refresh.getVisibility());
    }

    @Test
    public void closeButtonClosesTheScreen() throws Exception {
        MoreGameActivity activity = launch(launchIntent());
        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadModeListsTheDownloadedGames() throws Exception {
        File served = Files.createTempDirectory("served").toFile();
        // The server maps the URL path to a file in this folder, so the zip sits under the name
        // the app requests. The icon's text content is only checked for being copied, never drawn.
        Files.write(new File(served, "moregames.zip").toPath(),
                zip("ArcadeGame.xml", arcadeGames("Far Game", "Near Game"), "icon.png", "not drawn"));

        MoreGameActivity activity = launchDownloading(served);

        assertEquals(List.of("Far Game (new)", "Near Game"), listed(activity));
        assertTrue(new File(storeDir(), "icon.png").isFile());
    }

    @Test
    public void downloadModeWithNothingServedShowsTheRefreshText() throws Exception {
        // An empty folder means a 404. GameDownloader logs and returns, so the list stays empty
        // and the refresh text shows.
        MoreGameActivity activity = launchDownloading(Files.createTempDirectory("served").toFile());

        assertEquals(List.of(), listed(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_moregame_refresh).getVisibility());
    }

    @Test
    public void parserCountsAGameOnceItsNewFlagIsRead() throws Exception {
        // Only the second game's NewFlag element is removed, and that game is then dropped, so a
        // game is added only when its NewFlag is read.
        String xml = arcadeGames("One", "Two").replace("<NewFlag>0</NewFlag>", "");

        List<GameInfo> games = GameListParser.parseGameList(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        assertEquals(1, games.size());
        GameInfo game = games.get(0);
        assertEquals(List.of("One", "com.example.game0", "icon.png", "info", "1"), List.of(game.getTitle(),
                game.getPackageName(), game.getIconName(), game.getInfo(), game.getNewFlag()));
    }

    @Test
    public void unzipReplacesTheStoreSkipsEntriesOutsideItAndReportsACutOffZip() throws Exception {
        File old = new File(storeDir(), "old.png");
        storeDir().mkdirs();
        Files.write(old.toPath(), new byte[1]);

        // Made before the static unzip call, where launchDownloading instead clears the same
        // class's appContext field.
        new ZipAssetCopier(RuntimeEnvironment.getApplication());
        ZipAssetCopier.unzip(new ByteArrayInputStream(zip("../outside.txt", "out", "inside.txt", "in")));

        assertTrue(new File(storeDir(), "inside.txt").isFile());
        assertFalse(new File(storeDir().getParentFile(), "outside.txt").exists());
        // The file stored before the unzip is gone, so unzip empties the store before writing the
        // entries.
        assertFalse(old.exists());

        // a download cut off halfway through an icon that doesn't compress: the failure reaches the caller
        byte[] whole = zip("icon.png", new Random(1).ints(5000, 0, 10).mapToObj(String::valueOf).collect(Collectors.joining()));
        // Half the bytes end inside the icon's data, so the stream runs out before the entry
        // completes.
        assertThrows(IOException.class, () -> ZipAssetCopier.unzip(new ByteArrayInputStream(whole, 0, whole.length / 2)));
    }
}
