/*
 * Runs a foreground music player over a list of tracks passed in by a start intent, streaming URLs
 * or playing local paths depending on the ACTIVITY extra. onStartCommand loads the list and builds
 * the notification, then changeTrack and onCompletion swap in a fresh MediaPlayer for the next
 * track and broadcast the new index. Notification buttons send broadcasts back to playerReceiver,
 * which acts only on intents carrying this instance's random token. State lives in public static
 * fields, so bound clients and activities read the current index, list and player directly.
 */
package com.valdatec.listsong.streamingmp3.martingarrix;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public static final String ACTION_PLAY_COMPLETED = "com.valdatec.listsong.streamingmp3.martingarrix.PlayerService.ACTION_PLAY_COMPLETED";
    public static final String ACTION_PLAY_START = "PLAY_START";
    public static final String INTENT_BASE_NAME = "com.valdatec.listsong.streamingmp3.martingarrix.PlayerService";
    /**
     * Last resolved source for the player; spaces become %20 unless the list came from "offline".
     */
    public static String track_url_start;
    public static int currentSelected;
    public static String currentActivity;
    public static String trackID;
    public static MediaPlayer mediaPlayer = null;
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    /**
     * Duration in milliseconds recorded when the latest player finishes preparing; it stays 0
     * until the first track is prepared and is what maxDurations returns.
     */
    public static int durt = 0;
    private static final String EXTRA_CONTROL_TOKEN = "CONTROL_TOKEN";
    /**
     * A 130-bit SecureRandom value in base 32, created once per service instance; setListeners
     * puts it into every notification PendingIntent so the receiver can tell its own button
     * presses from other broadcasts.
     */
    private final String controlToken = new BigInteger(130, new SecureRandom()).toString(32);
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Intents without this instance's token, including ones from an earlier instance's
            // notification, are dropped before any action is read.
            if (!controlToken.equals(intent.getStringExtra(EXTRA_CONTROL_TOKEN))) {
                return;
            }
            // The play and pause branches both call pauseTrack, which toggles the player; they
            // differ only in which notification button they leave visible.
            if (intent.getAction().equals(NOTIFY_PLAY)) {
                not.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                not.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                // Reusing id 5 replaces the existing notification rather than adding a second one.
                startForeground(5,not.build());
            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                not.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                not.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5,not.build());

            } else if (intent.getAction().equals(NOTIFY_NEXT)) {
                // Wraps forward: with 5 tracks, index 4 goes to 0, otherwise it steps by one.
                if (currentSelected == songArray.size() - 1) {
                    currentSelected = 0;
                } else {
                    currentSelected++;
                }
                // changeTrack may replace the index with a random one for the "main" list, so the
                // name below is read after it returns.
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5,not.build());

            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // terminates the whole process
                System.exit(0);

            }else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {
                // Wraps backward: with 5 tracks, index 0 goes to 4.
                if (currentSelected == 0) {
                    currentSelected = songArray.size() - 1;
                } else {
                    currentSelected--;
                }
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5,not.build());

            }
        }
    };
    /**
     * Handed to clients in onBind so they can reach this instance through getService.
     */
    final IBinder mBinder = new PlayerBinder();
    RemoteViews contentView;
    /**
     * Action strings are built from INTENT_BASE_NAME so they match the filter registered in
     * onCreate and the intents built in setListeners.
     */
    public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME + "music" + "player" + ".previous";
    public static final String NOTIFY_CLOSE = INTENT_BASE_NAME + "music" + "player" + ".close";
    public static final String NOTIFY_PAUSE = INTENT_BASE_NAME + "music" + "player" + ".pause";
    public static final String NOTIFY_PLAY = INTENT_BASE_NAME + "music" + "player" + ".play";
    public static final String NOTIFY_NEXT = INTENT_BASE_NAME + "music" + "player" + ".next";

    /**
     * Notification builder created by noti; null until the first start command, which is why
     * changeTrack checks it.
     */
    NotificationCompat.Builder not;

    //Media Player Methods
    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }

    /**
     * Requires an intent with the SONGS, SELECTED and ACTIVITY extras; SELECTED defaults to 0 and
     * ACTIVITY must be present because it is compared with equals.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //getting data from intent
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");

        // Drops the previous foreground notification before noti posts one for the new list.
        stopForeground(true);


        // Streaming URLs get spaces escaped, for example "my song.mp3" becomes "my%20song.mp3";
        // offline paths are used as given.
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");

        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();

        }

        //Send extra to Broadcast
        Intent intents = new Intent();
        // Tells listeners which index is starting, before the player is even prepared.
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);

        //notification
        noti(songArray, currentSelected);

        // Frees any player from a previous start so only one plays at a time.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);

        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                // Preparation runs in the background; the listener set below starts playback and
                // stores the duration in durt once it completes.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                // A bad source is only logged, leaving an unprepared player in mediaPlayer.
                e.printStackTrace();
            }
        }

        // If the system kills the service it is not recreated until a new start command arrives.
        return START_NOT_STICKY;
    }

    /*MEDIAs*/
    public void pauseTrack() {
        if (mediaPlayer != null) {
            Drawable drawableSet;
            // Passing the current position means a resume continues from where playback stopped.
            if (mPausePlay(mediaPlayer.getCurrentPosition())) {
                //now playing: show pause icon
                Resources res = getResources();
                // The theme-aware getDrawable overload exists only from API 21, so older devices
                // use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawableSet = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    drawableSet = res.getDrawable(R.mipmap.pausse);
                }
                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(drawableSet);
                }

            } else {
                //now paused: show play icon
                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawableSet = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    drawableSet = res.getDrawable(R.mipmap.playys);
                }
                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(drawableSet);
                }

            }

        }
    }

    /**
     * For the "main" list the position argument is ignored and a random index in 0 to size minus 1
     * is chosen instead.
     */
    public void changeTrack(int position) {
        currentSelected = position;

        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }

        //build the track url
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }

        // Broadcast before the old player is released, so receivers see the new index while the
        // old track may still be stopping.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        // SELECT, TRACKID and LYRICS all describe the track actually loaded.
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);


        // The old player is stopped, released and nulled before a new one is built, so no two
        // players hold audio at once.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //For showing next in Notification
        if(not!=null){
            // Keeps the notification title in step when the track changes from a bound client, not
            // only from the notification buttons.
            not.getContentView().setTextViewText(R.id.player_song_name,songArray.get(currentSelected).getTrackName());
            startForeground(5,not.build());
        }
    }

    /**
     * Returns true when it started playback and false when it paused; pauseTrack uses this to pick
     * the icon.
     */
    public boolean mPausePlay(int position) {

        //if playing pause it
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            return false;
        } else {
            //seek to the given position and play if paused
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            return true;
        }

    }

    /**
     * Seeks and then starts, so seeking also resumes a paused track.
     */
    public void seekPosition(int position) {
        mediaPlayer.seekTo(position);
        mediaPlayer.start();

    }

    public int maxDurations() {
        return durt;
    }

    /**
     * Assumes a player exists; it is null before the first start command and after onDestroy.
     */
    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Advances with the same wrap as the next button, then overrides with a random index for
     * "main", and loads that track into a new player.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (currentSelected == songArray.size() - 1) {
            currentSelected = 0;
        } else {
            currentSelected++;
        }
        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());

        }
        //build the track url
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        // Unlike changeTrack this broadcast carries no LYRICS extra, only SELECT and TRACKID.
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the custom notification layout, wires its buttons, and promotes the service to
     * foreground with the same id used everywhere else.
     */
    public void noti(ArrayList<ItemListTrack> searchArray, int position) {
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra("SELECT", position);
        intent.putExtra("LYRICS", searchArray.get(position).getTrackLyrics());
        intent.putExtra("NOTI", "notification");
        // Request code 0 with FLAG_UPDATE_CURRENT means each call replaces the extras of the
        // single tap intent that reopens PreviewActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);
        not = new NotificationCompat.Builder(this);
        not.setContentTitle(getText(R.string.app_name))
                .setContentText(searchArray.get(position).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setCustomContentView(contentView);

        not.getContentView().setTextViewText(R.id.player_song_name, searchArray.get(position).getTrackName());
        // Buttons are wired on contentView before build so the built notification carries the
        // click intents.
        setListeners(contentView);

        startForeground(5,not.build());
    }

    /**
     * Each button gets its own broadcast PendingIntent; they share request code 0 but differ by
     * action, so they remain separate intents.
     */
    public void setListeners(RemoteViews contentView) {

        try {

            Intent iprevious = new Intent(NOTIFY_PREVIOUS);
            // Restricting the package limits delivery to receivers in this app.
            iprevious.setPackage(getPackageName());
            iprevious.putExtra(EXTRA_CONTROL_TOKEN, controlToken);
            PendingIntent pprevious = PendingIntent.getBroadcast(getApplicationContext(), 0, iprevious, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.player_previous, pprevious);

            Intent iclose = new Intent(NOTIFY_CLOSE);
            iclose.setPackage(getPackageName());
            iclose.putExtra(EXTRA_CONTROL_TOKEN, controlToken);
            PendingIntent pclose = PendingIntent.getBroadcast(getApplicationContext(), 0, iclose, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.player_close, pclose);

            Intent ipause = new Intent(NOTIFY_PAUSE);
            ipause.setPackage(getPackageName());
            ipause.putExtra(EXTRA_CONTROL_TOKEN, controlToken);
            PendingIntent ppause = PendingIntent.getBroadcast(getApplicationContext(), 0, ipause, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.player_pause, ppause);

            Intent inext = new Intent(NOTIFY_NEXT);
            inext.setPackage(getPackageName());
            inext.putExtra(EXTRA_CONTROL_TOKEN, controlToken);
            PendingIntent pnext = PendingIntent.getBroadcast(getApplicationContext(), 0, inext, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.player_next, pnext);

            Intent iplay = new Intent(NOTIFY_PLAY);
            iplay.setPackage(getPackageName());
            iplay.putExtra(EXTRA_CONTROL_TOKEN, controlToken);
            PendingIntent pplay = PendingIntent.getBroadcast(getApplicationContext(), 0, iplay, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.player_play, pplay);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used only by onStartCommand; stop is called only while playing, and release plus null leaves
     * the field ready for a new player.
     */
    private void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    /**
     * Unregisters the receiver registered in onCreate after freeing the player.
     */
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
        }
        super.onDestroy();
    }

    public void onCreate() {
        super.onCreate();
        //Registering all actions for receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_CLOSE);
        intentFilter.addAction(NOTIFY_NEXT);
        intentFilter.addAction(NOTIFY_PAUSE);
        intentFilter.addAction(NOTIFY_PLAY);
        intentFilter.addAction(NOTIFY_PREVIOUS);

        registerReceiver(playerReceiver, intentFilter);
    }

    /**
     * Gives bound clients direct access to this instance for seeking, toggling and reading
     * positions.
     */
    public class PlayerBinder extends Binder {

        PlayerService getService() {
            return PlayerService.this;
        }
    }
}
