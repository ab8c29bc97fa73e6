/*
 * Unit tests for PlayerService built on PlayerServiceRun's helpers. Each test serves media and
 * starts the service with a playlist and a mode. It then checks the URL played, the broadcasts,
 * the notification and the preview screen after presses, bound calls or the end of a track. The
 * @Before method serves the three shared URLs for every test.
 */
package com.valdatec.listsong.streamingmp3.martingarrix;

import static com.valdatec.listsong.streamingmp3.martingarrix.PlayerServiceRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private static final String A = "http://localhost/a.mp3", B = "http://localhost/b.mp3", C = "http://localhost/c.mp3";

    @Before
    public void serveTracks() {
        // The durations 61000, 62000 and 63000 differ, so maxDurations shows which of A, B and C
        // is loaded, as in boundCallsPauseSeekAndChangeTrack.
        serve(A, 61000);
        serve(B, 62000);
        serve(C, 63000);
    }

    /**
     * Track i gets the name Song i, id idi and lyrics Lyrics i, which the assertions below rely
     * on.
     */
    private static ArrayList<ItemListTrack> songs(String... urls) {
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (int i = 0; i < urls.length; i++) {
            songs.add(new ItemListTrack("Song " + i, urls[i], "id" + i, "Lyrics " + i));
        }
        return songs;
    }

    /**
     * Returns the most recent broadcast with that action sent during the test, or null if none was
     * sent.
     */
    private static Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void startStreamsSelectedTrackWithSpacesEncoded() {
        // The encoded form is served because that is what the service asks the player for; the raw
        // URL with a space would not match.
        serve("http://localhost/my%20song.mp3", 64000);
        PlayerService service = start(songs(A, "http://localhost/my song.mp3"), "online", 1).get();
        assertEquals("http://localhost/my%20song.mp3", PlayerService.track_url_start);
        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        assertEquals("Song 1", shownName(service));
        assertTrue(shownPause(service));
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        // 64000 proves the encoded URL's media was loaded, not track A's 61000.
        assertEquals(64000, service.maxDurations());
    }

    @Test
    public void offlineStartPlaysPathUnchanged() {
        serve("/music/my song.mp3", 65000);
        start(songs("/music/my song.mp3"), "offline", 0);
        assertEquals("/music/my song.mp3", PlayerService.track_url_start);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void notificationPauseAndPlayToggleAndSwapButtons() throws Exception {
        PlayerService service = start(songs(A, B), "online", 0).get();
        // Opens the preview first so that PreviewActivity.playPauseButton exists for buttonImage.
        tap(service);
        press(service, R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertFalse(shownPause(service));
        assertEquals("play", buttonImage());
        press(service, R.id.player_play);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertTrue(shownPause(service));
        assertEquals("pause", buttonImage());
    }

    @Test
    public void controlBroadcastWithoutThisTokenIsIgnored() {
        start(songs(A, B), "online", 0);
        // Neither broadcast carries the token this service issued: one lacks it and one holds a
        // wrong value. Playback and the selection must therefore stay as they were.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PlayerService.NOTIFY_PAUSE));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PlayerService.NOTIFY_NEXT).putExtra("CONTROL_TOKEN", "stale"));
        idle();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(0, PlayerService.currentSelected);
    }

    @Test
    public void nextAndPreviousWrapAndAnnounceTheChange() {
        // Starting on the last of three tracks makes next wrap to 0 and previous wrap back to 2.
        PlayerService service = start(songs(A, B, C), "online", 2).get();
        press(service, R.id.player_next);
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(0, change.getIntExtra("SELECT", -1));
        assertEquals("id0", change.getStringExtra("TRACKID"));
        assertEquals("Lyrics 0", change.getStringExtra("LYRICS"));
        assertEquals(A, PlayerService.track_url_start);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals("Song 0", shownName(service));
        press(service, R.id.player_previous);
        assertEquals(2, PlayerService.currentSelected);
        assertEquals("id2", lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getStringExtra("TRACKID"));
        assertEquals("Song 2", shownName(service));
    }

    @Test
    public void trackEndAdvancesWithCompletedBroadcast() {
        start(songs(A, B, C), "online", 2);
        // Track 2 ends, so the service is expected to move to track 0 and announce it with
        // PLAY_COMPLETED, carrying the new index and id.
        playToEnd();
        Intent completed = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
        assertEquals(A, PlayerService.track_url_start);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void mainModeShufflesOnNextAndOnEnd() {
        PlayerService service = start(songs(A, B, C), "main", 0).get();
        boolean nextShuffled = false, endShuffled = false;
        // Runs twenty rounds because a shuffled pick can coincide with the sequential one, (before
        // + 1) % 3. The test needs only one differing pick after next and one after a track's end.
        for (int i = 0; i < 20; i++) {
            int before = PlayerService.currentSelected;
            press(service, R.id.player_next);
            nextShuffled |= PlayerService.currentSelected != (before + 1) % 3;
            // Whatever index was picked, the change broadcast must name that same track.
            assertEquals("id" + PlayerService.currentSelected, lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getStringExtra("TRACKID"));
            before = PlayerService.currentSelected;
            playToEnd();
            endShuffled |= PlayerService.currentSelected != (before + 1) % 3;
        }
        assertTrue(nextShuffled && endShuffled);
    }

    @Test
    public void tapOpensPreviewOfTheTrack() throws Exception {
        PreviewActivity preview = tap(start(songs(A, B), "online", 1).get());
        // The content intent marks where the screen was opened from by setting NOTI to
        // notification.
        assertEquals("notification", preview.getIntent().getStringExtra("NOTI"));
        assertEquals("Song 1", ((TextView) preview.findViewById(R.id.preview_song_name)).getText().toString());
        assertEquals("Lyrics 1", ((TextView) preview.findViewById(R.id.preview_lyrics)).getText().toString());
    }

    @Test
    public void boundCallsPauseSeekAndChangeTrack() throws Exception {
        PlayerService service = start(songs(A, B), "online", 0).get();
        tap(service);
        PreviewActivity.playPauseButton.performClick();
        idle();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals("play", buttonImage());
        PlayerService bound = ((PlayerService.PlayerBinder) service.onBind(null)).getService();
        // Seeking a paused track is expected to resume it, so isPlaying must be true afterwards.
        bound.seekPosition(5000);
        idle();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(5000, bound.currentPositions());
        assertEquals(61000, bound.maxDurations());
        MediaPlayer first = PlayerService.mediaPlayer;
        // Changing track must release the old player, leaving it in the END state, and load B,
        // whose 62000 ms duration confirms it.
        bound.changeTrack(1);
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(B, PlayerService.track_url_start);
        assertEquals(62000, bound.maxDurations());
        assertEquals("Song 1", shownName(service));
    }

    @Test
    public void destroyReleasesPlayerAndUnregistersReceiver() {
        ServiceController<PlayerService> controller = start(songs(A), "online", 0);
        MediaPlayer player = PlayerService.mediaPlayer;
        // Destroy must release the player, clear the static field and unregister the control
        // receiver.
        controller.destroy();
        assertNull(PlayerService.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void secondStartReplacesPlayerAndReceiver() throws Exception {
        ServiceController<PlayerService> controller = start(songs(B, C), "online", 0);
        MediaPlayer first = PlayerService.mediaPlayer;
        // A second start, with start id 2 and a new playlist in which A is at index 2.
        controller.withIntent(startIntent(songs(C, B, A), "online", 2)).startCommand(0, 2);
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(A, PlayerService.track_url_start);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals("Song 2", ((TextView) tap(controller.get()).findViewById(R.id.preview_song_name)).getText().toString());
        int before = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        press(controller.get(), R.id.player_next);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(0, PlayerService.currentSelected);
        // Exactly one PLAY_CHANGE for the press shows the first start's receiver no longer reacts;
        // otherwise the press would be handled twice.
        assertEquals(1, sent.subList(before, sent.size()).stream().filter(i -> PlayerService.ACTION_PLAY_CHANGE.equals(i.getAction())).count());
    }
}
