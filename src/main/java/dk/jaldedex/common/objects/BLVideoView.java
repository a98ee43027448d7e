/*
 * Subclass of VideoView that calls an optional listener right after each start or pause, once the
 * player's own state has changed.
 */
package dk.jaldedex.common.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that tells a listener when playback is started or paused, through the view itself or
 * its media controller, so the player screen can measure how long a video was watched.
 */
public class BLVideoView extends VideoView {

    /**
     * Both callbacks are optional.
     */
    public interface PlayPauseListener {
        /**
         * Empty defaults let a listener implement only the callback it needs.
         */
        default void onPlay() {
        }

        default void onPause() {
        }
    }

    private PlayPauseListener playPauseListener;

    public BLVideoView(Context context) {
        super(context);
    }

    public BLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BLVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        this.playPauseListener = listener;
    }

    @Override
    public void start() {
        super.start();
        // Runs after super.start(), so the listener sees the view already playing; with no
        // listener set, nothing is called.
        if (playPauseListener != null) {
            playPauseListener.onPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (playPauseListener != null) {
            playPauseListener.onPause();
        }
    }
}
