/*
 * Drives PlayerService from the command line under Robolectric and prints its state after every
 * step. run reads a song file and system properties, registers each track's media with serve, and
 * starts the service with start. It then performs each comma-separated press in order, calling
 * show after each one. The static helpers read the inflated foreground notification, fire its
 * clicks, advance the main looper and open PreviewActivity, and PlayerServiceTest reuses them. The
 * service's static fields are read directly, so one run drives one service instance.
 */
package com.valdatec.listsong.streamingmp3.martingarrix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: Robolectric is the Android host here and ShadowMediaPlayer stands in for the device's
 * player and the network. Run by hand (see README), not by the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceRun {
    /**
     * Count of application broadcasts already printed, so show lists only those sent since its
     * previous line.
     */
    private int broadcastsShown;

    /** Makes a URL playable for length milliseconds, as the network or storage would. */
    static void serve(String url, int length) {
        // The second MediaInfo argument is the preparation delay, zero here, so preparing
        // completes on the next looper idle. The data source must match exactly the string the
        // service passes to the player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(length, 0));
    }

    /** Starts the service with the intent a screen sends, and lets the player prepare. */
    static ServiceController<PlayerService> start(ArrayList<ItemListTrack> songs, String activity, int selected) {
        Application app = RuntimeEnvironment.getApplication();
        // startCommand(0, 1) passes no flags and start id 1, as a first start would.
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class, startIntent(songs, activity, selected)).create().startCommand(0, 1);
        // Makes later bindService calls, such as PreviewActivity's, receive this service's binder
        // instead of creating another instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), controller.get().onBind(null));
        idle();
        return controller;
    }

    static Intent startIntent(ArrayList<ItemListTrack> songs, String activity, int selected) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayerService.class)
                .putExtra("SONGS", songs).putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notification's own content view, inflated as the status bar shows it. */
    static View notificationView(PlayerService service) {
        // Applies the RemoteViews to a fresh view on each call, so the result reflects the
        // notification last posted rather than an earlier one.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(service, null);
    }

    static String shownName(PlayerService service) {
        return ((TextView) notificationView(service).findViewById(R.id.player_song_name)).getText().toString();
    }

    static boolean shownPause(PlayerService service) {
        return notificationView(service).findViewById(R.id.player_pause).getVisibility() == View.VISIBLE;
    }

    /** A person's click on a view of the notification: its PendingIntent fires. */
    static void press(PlayerService service, int id) {
        // idle then runs whatever the fired PendingIntent posted to the main looper, so the
        // service has reacted before the caller checks.
        notificationView(service).findViewById(id).performClick();
        idle();
    }

    /** Lets the playing track run to its end. */
    static void playToEnd() {
        // Advances the clock by exactly the remaining time: with durt 61000 and position 5000 that
        // is 56000 ms, so the completion callback fires and the service moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlayerService.durt - PlayerService.mediaPlayer.getCurrentPosition()));
    }

    /** Opens the screen that the notification's content intent starts. */
    static PreviewActivity tap(PlayerService service) throws Exception {
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        // The content intent starts an activity instead of delivering one, so the started intent
        // is taken from the application's queue and the activity is built by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(PreviewActivity.class, started).setup().get();
    }

    static String buttonImage() {
        // Identifies the button by its drawable's resource id; anything other than the pausse
        // mipmap counts as play.
        return shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId() == R.mipmap.pausse ? "pause" : "play";
    }

    @Test
    public void run() throws Exception {
        // Properties: activity (default online), songs (required file path), selected (default 0)
        // and press (comma-separated steps).
        String activity = System.getProperty("activity", "online");
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("songs")))) {
            // Each line is name|url|id|lyrics|seconds, and the pipe is escaped because split takes
            // a regex. A line with fewer than five fields throws.
            String[] field = line.split("\\|");
            songs.add(new ItemListTrack(field[0], field[1], field[2], field[3]));
            // Online, the service plays the URL with spaces as %20, so that form is served;
            // offline, the path is served unchanged. Seconds become milliseconds, so 61 gives
            // 61000.
            serve(activity.equals("offline") ? field[1] : field[1].replaceAll(" ", "%20"), Integer.parseInt(field[4]) * 1000);
        }
        ServiceController<PlayerService> controller = start(songs, activity, Integer.parseInt(System.getProperty("selected", "0")));
        PlayerService service = controller.get();
        // Reached through the binder, the way a bound client such as PreviewActivity reaches it.
        PlayerService bound = ((PlayerService.PlayerBinder) service.onBind(null)).getService();
        show("start", service);
        // An absent press property gives one empty step; the default case skips it, but show still
        // prints a line for it.
        for (String press : System.getProperty("press", "").split(",")) {
            // Steps that take an argument use name:value, for example seek:5000 or pick:1.
            String[] word = press.split(":");
            switch (word[0]) {
                case "play": press(service, R.id.player_play); break;
                case "pause": press(service, R.id.player_pause); break;
                case "next": press(service, R.id.player_next); break;
                case "previous": press(service, R.id.player_previous); break;
                case "close":
                    System.out.println("close: the service ends the process");
                    press(service, R.id.player_close);
                    break;
                case "tap":
                    PreviewActivity preview = tap(service);
                    System.out.println("preview: " + ((TextView) preview.findViewById(R.id.preview_song_name)).getText()
                            + " | lyrics: " + ((TextView) preview.findViewById(R.id.preview_lyrics)).getText() + " | button: " + buttonImage());
                    break;
                case "button":
                    PreviewActivity.playPauseButton.performClick();
                    idle();
                    System.out.println("preview button: " + buttonImage());
                    break;
                case "end": playToEnd(); break;
                case "seek": bound.seekPosition(Integer.parseInt(word[1])); idle(); break;
                case "pick": bound.changeTrack(Integer.parseInt(word[1])); idle(); break;
                case "stop":
                    // Kept before destroy because destroy leaves the static field null, and this
                    // player's shadow state is still needed for the printout.
                    MediaPlayer player = PlayerService.mediaPlayer;
                    controller.destroy();
                    System.out.println("stop: player released " + (PlayerService.mediaPlayer == null && shadowOf(player).getState() == ShadowMediaPlayer.State.END)
                            + ", receivers left " + shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
                    // Returns so nothing touches the destroyed service; any steps after stop are
                    // ignored.
                    return;
                default: if (!press.isEmpty()) throw new IllegalArgumentException("unknown press " + press);
            }
            if (word[0].equals("seek") || word[0].equals("pick")) {
                System.out.println(press + ": position " + bound.currentPositions() + " of " + bound.maxDurations() + " ms");
            }
            show(press, service);
        }
    }

    private void show(String step, PlayerService service) {
        ItemListTrack track = PlayerService.songArray.get(PlayerService.currentSelected);
        StringBuilder line = new StringBuilder(step + ": track " + PlayerService.currentSelected + " " + track.getTrackName()
                + " " + PlayerService.track_url_start + (PlayerService.mediaPlayer.isPlaying() ? " playing" : " paused")
                + " | notification: " + shownName(service) + " [" + (shownPause(service) ? "pause" : "play") + "]");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (Intent intent : sent.subList(broadcastsShown, sent.size())) {
            line.append(" | broadcast ").append(intent.getAction());
            Bundle extras = intent.getExtras();
            // getExtras returns null for an intent without extras, so an empty key list is used
            // instead.
            for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
                line.append(" ").append(key).append("=").append(extras.get(key));
            }
        }
        broadcastsShown = sent.size();
        System.out.println(line);
    }
}
