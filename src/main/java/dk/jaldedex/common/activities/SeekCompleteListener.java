/*
 * Logs each completed seek of a MediaPlayer under the video player's log tag and does nothing
 * else.
 */
package dk.jaldedex.common.activities;

import android.media.MediaPlayer;
import android.util.Log;

public final class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener 
{
	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		Log.d("VideoPlayerActivity", "MediaPlayer.onSeekComplete");
	}
}
