/*
 * Plays the media at the path from the media_path extra on a SurfaceView. A new MediaPlayer is
 * created each time the surface is created, and playback is gated on two flags, prepared and
 * sizeKnown: whichever of onPrepared and onVideoSizeChanged finds the other flag already set sizes
 * the surface and starts the player. onPause and onDestroy release the player and clear both
 * flags, so a later surface creation begins again with a fresh player.
 */
package dk.jaldedex.common.activities;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import dk.jaldedex.common.R;

public class MediaPlayerActivity extends DrawerActivity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
    
    // Constants
    
    private static final String TAG = "MediaPlayer";
    
    // Layout
    
    public SurfaceHolder surfaceHolder;
    
    // Settings
    
    public String mediaPath;
    
    // Data
    
    public MediaPlayer mediaPlayer;
    /**
     * Set only by onVideoSizeChanged once a nonzero size arrives; with prepared it decides when
     * playback starts.
     */
    public boolean sizeKnown = false;
    public boolean prepared = false;
    public int videoWidth;
    public int videoHeight;
    
    // Activity Events
    
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set up the screen
        
        setupLayout(R.layout.media_player_layout);
        
        SurfaceView surface = findViewById(R.id.surface);
        surfaceHolder = surface.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        // Read settings
        
        mediaPath = getIntent().getExtras().getString("dk.jaldedex.media_path", "");
    }
    
    @Override
    public final void onPause() {
        super.onPause();
        
        // The null check covers a player that was never created or was already released by an
        // earlier call.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        videoWidth = 0;
        videoHeight = 0;
        prepared = false;
        sizeKnown = false;
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        videoWidth = 0;
        videoHeight = 0;
        prepared = false;
        sizeKnown = false;
    }
    
    // Listener Events
    
    public final void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.d(TAG, "onBufferingUpdate percent:" + percent);
        
    }
    
    public final void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion called");
    }
    
    public final void onPrepared(MediaPlayer mediaplayer) {
        Log.d(TAG, "onPrepared called");
        prepared = true;
        if (sizeKnown) {
            Log.v(TAG, "startVideoPlayback");
            // The surface buffer is fixed to the video's own size before playback starts.
            surfaceHolder.setFixedSize(videoWidth, videoHeight);
            mediaPlayer.start();
        }
    }
    
    public final void onVideoSizeChanged(MediaPlayer mediaplayer, int width, int height) {
        Log.v(TAG, "onVideoSizeChanged called");
        // A zero dimension leaves sizeKnown false, so playback waits for a later valid size.
        if (width == 0 || height == 0) {
            Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        sizeKnown = true;
        videoWidth = width;
        videoHeight = height;
        if (prepared) {
            Log.v(TAG, "startVideoPlayback");
            surfaceHolder.setFixedSize(videoWidth, videoHeight);
            mediaPlayer.start();
        }
    }
    
    public final void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged called");
        
    }
    
    public final void surfaceDestroyed(SurfaceHolder surfaceholder) {
        Log.d(TAG, "surfaceDestroyed called");
    }
    
    public final void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated called");
        
        // The flags are cleared before the new player is built so that state from an earlier
        // player cannot start this one.
        videoWidth = 0;
        videoHeight = 0;
        prepared = false;
        sizeKnown = false;
        
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(mediaPath);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.prepare();
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        catch (Exception e) {
            // Any failure, such as an unreadable path, is only logged; prepared stays false, so
            // onVideoSizeChanged cannot start playback.
            Log.e(TAG, "error: " + e.getMessage(), e);
        }
    }
    
}
