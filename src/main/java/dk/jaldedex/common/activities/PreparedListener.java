/*
 * Once a MediaPlayer is prepared, this attaches a seek listener that only logs, and an info
 * listener that drives the given progress dialog. Buffering start shows the dialog. Buffering end
 * or the first rendered video frame dismisses it. The caller keeps the same dialog and may also
 * dismiss it elsewhere.
 */
package dk.jaldedex.common.activities;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.util.Log;

public final class PreparedListener implements MediaPlayer.OnPreparedListener 
{
	public final ProgressDialog progressDialog;
	
	public PreparedListener(ProgressDialog progressDialog)
	{
		this.progressDialog = progressDialog;
	}

	@Override
	public void onPrepared(MediaPlayer mp) 
	{
		mp.setOnSeekCompleteListener(new SeekCompleteListener());
		
		mp.setOnInfoListener(new MediaPlayer.OnInfoListener()        
		{                
			@Override            
			public boolean onInfo(MediaPlayer mp, int what, int extra) 
			{	
				if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
					Log.d("VideoPlayerActivity", "MediaPlayer.onInfo: MEDIA_INFO_BUFFERING_START");

					progressDialog.show();
				}

				if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
					Log.d("VideoPlayerActivity", "MediaPlayer.onInfo: MEDIA_INFO_BUFFERING_END");

					progressDialog.dismiss();
				}
				
				if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
					Log.d("VideoPlayerActivity", "MediaPlayer.onInfo: MEDIA_INFO_VIDEO_RENDERING_START");

					progressDialog.dismiss();
				}

				// Returning false reports every info event as unhandled, so handling by other
				// listeners or by the player still applies.
				return false;            
			}        
		});
	}
}
