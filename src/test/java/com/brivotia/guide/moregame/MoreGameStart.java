/*
 * Runs as a test so Robolectric can open MoreGameActivity from the manifest, then prints the
 * grid's titles and whether the refresh text shows.
 */
package com.brivotia.guide.moregame;

import com.brivotia.guide.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric opens MoreGameActivity from the manifest, as a launcher does, and this prints
 * what its grid lists. -Dmoregame.download=true opens it in download mode (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class MoreGameStart {

    @Test
    public void start() throws Exception {
        // Routes Log output to stdout, so the moregamelog download lines appear beside the printed
        // results.
        ShadowLog.stream = System.out;
        // Boolean.getBoolean is true only when the property reads "true", ignoring case, so
        // download mode is off by default.
        MoreGameActivity activity = MoreGameActivityTest.launch(MoreGameActivityTest.launchIntent()
                .putExtra("IS_DOWNLOAD_GAMES", Boolean.getBoolean("moregame.download")));
        System.out.println("MoreGameActivity lists: " + MoreGameActivityTest.listed(activity));
        // isShown also needs every ancestor to be visible, not just the text view itself.
        System.out.println("refresh text shown: " + activity.findViewById(R.id.txt_moregame_refresh).isShown());
    }
}
