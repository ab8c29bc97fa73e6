/*
 * Shows the track the notification points at and lets the user toggle playback. onCreate reads the
 * track index from the SELECT extra and looks it up in PlayerService.songArray, takes the lyrics
 * from the LYRICS extra, then binds to PlayerService. The connection callbacks set and clear
 * playerService, which the button's click handler calls. The static playPauseButton is shared with
 * the service and is cleared in onDestroy before unbinding.
 */
package com.valdatec.listsong.streamingmp3.martingarrix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The screen that tapping the player notification opens: the track at SELECT, its LYRICS and a
 * play/pause button that toggles playback through the bound PlayerService.
 */
public class PreviewActivity extends Activity implements ServiceConnection {
    /**
     * Set while this screen exists; PlayerService.pauseTrack swaps its image.
     */
    public static ImageButton playPauseButton;
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected.
     */
    private PlayerService playerService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // Defaults to 0, the first track, when the extra is absent; songArray must already hold
        // that index.
        int selected = getIntent().getIntExtra("SELECT", 0);
        ((TextView) findViewById(R.id.preview_song_name)).setText(PlayerService.songArray.get(selected).getTrackName());
        ((TextView) findViewById(R.id.preview_lyrics)).setText(getIntent().getStringExtra("LYRICS"));
        playPauseButton = findViewById(R.id.preview_play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerService.pauseTrack();
            }
        });
        bindService(new Intent(this, PlayerService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        playerService = ((PlayerService.PlayerBinder) service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        playerService = null;
    }

    @Override
    protected void onDestroy() {
        // Cleared so the static field no longer points at this finished screen's button.
        playPauseButton = null;
        unbindService(this);
        super.onDestroy();
    }
}
