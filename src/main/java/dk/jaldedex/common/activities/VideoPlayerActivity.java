/*
 * Plays one video full screen from the intent's path, with a media controller, an optional start
 * offset, and a progress dialog shown until buffering ends or the first frame renders.
 * PreparedListener drives the dialog on buffering events, and the error listener also dismisses
 * it. The view's play callback sets playbackStart. onPause and onError read it to log how long
 * playback ran to Analytics. onPause then clears it so one span is not logged twice.
 */
package dk.jaldedex.common.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.MediaController;

import androidx.core.content.ContextCompat;

import util.StringUtils;
import app.util.Analytics;
import util.TimeUtils;

import dk.jaldedex.common.objects.BLVideoView;

import java.util.Date;

public class VideoPlayerActivity extends Activity 
{
	public Date playbackStart;
	
	public int seekPosition = 0;
	
	public String videoPath, videoId, videoTitle;
	
	public BLVideoView videoView;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        // clear FLAG_TRANSLUCENT_STATUS flag:
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // finally change the color
		int statusBarColor = ContextCompat.getColor(this, R.color.primary_dark);
        getWindow().setStatusBarColor(statusBarColor);
		
        setContentView(R.layout.video_player_layout);

        Bundle extras = getIntent().getExtras();
        
    	// A missing path gives "", and both title and id default to that path's file name.
    	videoPath = extras.getString("dk.jaldedex.video_path", "");

    	videoTitle = extras.getString("dk.jaldedex.video_title", StringUtils.fileName(videoPath));
    	videoId = extras.getString("dk.jaldedex.video_id", StringUtils.fileName(videoPath));
    	
    	// Only a positive offset is applied, and it is applied before playback starts.
    	seekPosition = extras.getInt("dk.jaldedex.video_seek_to", 0);
    	
    	// The two true flags make the dialog indeterminate and cancelable by the user.
    	final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.video_loading_title), getString(R.string.video_loading), true, true);
        
        videoView = findViewById(R.id.video_view);
        
        Uri vidUri = Uri.parse(videoPath);

        videoView.setVideoURI(vidUri);
        videoView.setMediaController(new MediaController(this));
        if(seekPosition > 0) videoView.seekTo(seekPosition);

        videoView.setOnPreparedListener(new PreparedListener(progressDialog));

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() 
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) 
			{
				Log.d("VideoPlayerActivity", String.format("MediaPlayer.onError: %d / %d", what, extra));

				progressDialog.dismiss();
				
                // Only MEDIA_ERROR_UNKNOWN changes this text; server death keeps the same text and
                // adds its own log line.
                String prefix = "generic audio playback error";
            	
            	switch(what)
            	{
            		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        prefix = "unknown media playback error";
                    	break;
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    	
                        Log.e("VideoPlayerActivity", "server connection died");
                        prefix = "generic audio playback error";

                        break;
            	}
                Log.e("VideoPlayerActivity", prefix);
    
                // Any extra code not listed keeps this text.
                String extraError = "unknown playback error";
                
                switch(extra)
                {
                	case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                		extraError = "unsupported media content";
                	break;
                	
	            	case MediaPlayer.MEDIA_ERROR_MALFORMED:
	                    extraError = "media error, malformed";
	            	break;

                    case MediaPlayer.MEDIA_ERROR_IO:
                        extraError = "IO media error";
                    	break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        extraError = "media timeout error";
                    	break;
            	}
                
				Log.e("VideoPlayerActivity", extraError);
				
				// Stays 0 when playback never started; otherwise timeUntil(playbackStart) is
				// negated and divided by 1000.
				float duration = 0;
				
				// Log insights
				if(playbackStart != null)
					duration = -TimeUtils.timeUntil(playbackStart) / 1000f;

	      	    Analytics.logEvent("media_player", "media_error", duration, videoId, videoTitle);

				// Returning false reports the error as unhandled, so the view's default error
				// handling follows.
				return false;
			}  
		}); 

		// Add play listener
		videoView.setPlayPauseListener(new BLVideoView.PlayPauseListener() 
		{
			@Override
			public void onPlay() 
			{
				// Each play start begins a new logged span.
				playbackStart = new Date();
			}
		});

		// Play automatically on launch
		videoView.start();
	}

	@Override
	public void onPause() 
	{
		super.onPause();

		Log.d("VideoPlayerActivity", "onPause");
		
		// Log insights
		if(playbackStart != null)
		{
			float duration = -TimeUtils.timeUntil(playbackStart) / 1000f;

  	        Analytics.logEvent("media_player", "media_paused", duration, videoId, videoTitle);

  	        // Cleared so a later pause without a new play logs nothing.
  	        playbackStart = null;
		}
	}
	 
	@Override
	public void onStop() 
	{	
		super.onStop();
		
		Log.d("VideoPlayerActivity", "onStop");
	}
}
