/*
 * Checks VideoActivity, whose pager holds one page per video, and VideoPlayerActivity. The play
 * helper selects a page, presses its play button and returns the started intent, so each video
 * type can be read off it. The player test feeds MediaPlayer info events to the listeners the
 * activity registered and watches the loading dialog. The thread test pages back and forth, closes
 * the screen and checks that no executor threads are left behind.
 */
package dk.jaldedex.common.activities;

import static dk.jaldedex.chm.HostState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

/** Videos: a tab per video of video_data.xml; play opens the video by its type, or says "no signal" outside its window. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Test
    public void playOpensEachTypeAndLiveOutsideItsWindowHasNoSignal() {
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)).setup().get();
        assertEquals(4, activity.pagerAdapter.getCount());

        // the live stream is on the air on race day only
        assertNull(play(activity, 0));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(2131886885), shadowOf(alert).getMessage().toString());

        // Page 1 plays in VideoPlayerActivity, which gets the file path and title as extras.
        Intent player = play(activity, 1);
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://timing.example/video/highlights-2026.mp4", player.getStringExtra("dk.jaldedex.video_path"));
        assertEquals("Highlights 2026", player.getStringExtra("dk.jaldedex.video_title"));
        assertEquals(VideoWebViewActivity.class.getName(), play(activity, 2).getComponent().getClassName());
        // Page 3 opens its page in an outside browser through ACTION_VIEW.
        Intent browser = play(activity, 3);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://timing.example/pages/videos.html", browser.getDataString());
    }

    @Test
    public void playerShowsTheLoadingDialogWhileBuffering() {
        // The path and title that page 1 sends, plus an id and a seek position of 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("dk.jaldedex.video_title", "Highlights 2026")
                .putExtra("dk.jaldedex.video_path", "https://timing.example/video/highlights-2026.mp4")
                .putExtra("dk.jaldedex.video_id", "video_highlights_2026")
                .putExtra("dk.jaldedex.video_seek_to", 0);
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        ShadowVideoView view = shadowOf(activity.videoView);
        assertEquals("https://timing.example/video/highlights-2026.mp4", view.getVideoURIString());
        // START means start() was called on the view, yet the loading dialog stays up until
        // rendering begins.
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
        assertNotNull(activity.playbackStart);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // invokeInfoListener calls the listener set on this player, so these steps pass only if
        // the activity attaches its info listener to the player it receives in onPrepared.
        MediaPlayer player = new MediaPlayer();
        view.getOnPreparedListener().onPrepared(player);
        ShadowMediaPlayer media = shadowOf(player);
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertFalse(loading.isShowing());
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertTrue(loading.isShowing());
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertFalse(loading.isShowing());
    }

    @Test
    public void closedVideoPagesLeaveNoImageThreads() {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)).setup();
        // With the pager's default offscreen limit of one, page 0 keeps pages 0 and 1 alive and
        // page 3 keeps pages 2 and 3, so each move destroys pages and builds others.
        for (int page : new int[] {3, 0, 3, 0}) {
            controller.get().viewPager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.pause().stop().destroy();
        // Executors' default thread factory names threads pool-N-thread-M; any such thread missing
        // from the snapshot was started during this test and must end after destroy.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> !before.contains(thread) && thread.getName().startsWith("pool-")));
    }

    /** Selects the tab, presses its play button and returns the screen it started (null if none). */
    private static Intent play(VideoActivity activity, int position) {
        activity.viewPager.setCurrentItem(position);
        // Idling after selecting builds the page; idling after the click runs posted work, such as
        // the alert, before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onVideoPlayClick(activity.viewPager);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the intent, so each play call sees only what its own
        // click started.
        return shadowOf(activity).getNextStartedActivity();
    }
}
