/*
 * Checks that opening the detail screen with a saved clip's path creates exactly one MediaPlayer,
 * gives it that file and starts it. The create listener is set before the activity is built so the
 * player is captured, and queued background work is run before the checks.
 */
package com.lordavia.magicvideomaker.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.AppStart;
import standin.MediaStandIn;

@RunWith(RobolectricTestRunner.class)
public class VideoDetailActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theDetailScreenPlaysTheSavedVideo() throws Exception {
        MediaStandIn.install();
        String saved = MediaStandIn.writeClip(folder.newFile("saved.mp4"), 30, 30, 440).getPath();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer made from here on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class);
        intent.putExtra("EXTRA_VIDEO_PATH", saved);
        Robolectric.buildActivity(VideoDetailActivity.class, intent).setup();
        AppStart.runBackgroundWork();

        assertEquals(1, players.size());
        // The player's source must be the saved path itself, compared as a DataSource.
        assertEquals(DataSource.toDataSource(saved), players.get(0).getDataSource());
        assertTrue(players.get(0).isReallyPlaying());
    }
}
