/*
 * Plays the bundled guidance clip in VideoPlayerActivity and checks how playback ends. Completion
 * finishes the activity with RESULT_OK, and a playback error finishes it with RESULT_CANCELED.
 * Both tests fire the listeners the activity set on its VideoView directly through the shadow, so
 * no real playback takes place.
 */
package com.prinolin.scrypto.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import scryptoTRACE.codepub.R;

/**
 * The guidance video screen plays the bundled clip and reports how playback ended.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void playsTheGuidanceVideoAndFinishesOkOnCompletion() throws Exception {
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
        VideoView video = activity.findViewById(R.id.videoViewId);
        ShadowVideoView shadow = shadowOf(video);
        // The URI is the package name and a raw resource id, and the next line asserts that this
        // id is R.raw.guidance.
        assertEquals("android.resource://scryptoTRACE.codepub/2131558401", shadow.getVideoURIString());
        assertEquals(R.raw.guidance, 2131558401);
        // A first byte other than -1 shows the raw resource exists and is not empty.
        assertTrue(activity.getResources().openRawResource(2131558401).read() != -1);
        // START means the activity called start() on the view during setup.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        // The activity's listener must not use the player argument, since it is passed null here.
        shadow.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void finishesCanceledOnPlaybackError() {
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
        ShadowVideoView shadow = shadowOf((VideoView) activity.findViewById(R.id.videoViewId));
        // Returning true marks the error as handled, so the view does not go on to its own error
        // handling.
        assertTrue(shadow.getOnErrorListener().onError(null, 1, 0));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
