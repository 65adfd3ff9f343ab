/*
 * Plays a video packaged with the app in a VideoView with on-screen playback controls. It reports
 * the outcome to the activity that launched it: RESULT_OK when the video ends and RESULT_CANCELED
 * when the player reports an error, then closes in both cases. savedPosition carries the playback
 * position from onPause to onResume.
 */
package com.prinolin.scrypto.controller;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

import scryptoTRACE.codepub.R;

public class VideoPlayerActivity extends Activity {

	public int savedPosition;
	public VideoView videoView;
	public static final String TAG = VideoPlayerActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_video_player);
		
		// The cast needs the layout to hold a VideoView under this id.
		videoView = (VideoView) findViewById(R.id.videoViewId);
		videoView.setMediaController(new MediaController(this));
		// raw resource id of the guidance video
		String url = "android.resource://" + this.getPackageName() + File.separator + "2131558401";
		Uri	video = Uri.parse(url);
		videoView.setVideoURI(video);
		
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// The result is set before finish so the caller receives it in onActivityResult.
				VideoPlayerActivity.this.setResult(Activity.RESULT_OK);
				VideoPlayerActivity.this.finish();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				VideoPlayerActivity.this.setResult(Activity.RESULT_CANCELED);
				VideoPlayerActivity.this.finish();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		videoView.requestFocus();

		videoView.start();
	}

	@Override
	public void onPause()
	{
		// Capture the current video position and pause the video.
		super.onPause();
		// The position is in milliseconds.
		savedPosition = videoView.getCurrentPosition();
		videoView.pause();
	}

	@Override
	public void onResume()
	{
		// Restart the video at the last captured position and start the video.
		super.onResume();
		// On the first resume after creation savedPosition is still 0, so playback starts from the
		// beginning.
		videoView.seekTo(savedPosition);
		videoView.start();
	}
}
