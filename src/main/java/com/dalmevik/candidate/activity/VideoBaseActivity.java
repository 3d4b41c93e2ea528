/*
 * Keeps the failure handling for YouTube player setup in one base class and leaves success and the
 * player view to each subclass.
 */
package com.dalmevik.candidate.activity;

import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.dalmevik.candidate.R;

/**
 * Base of the screens that play a YouTube video. Subclasses name the player view and handle a
 * successful initialization; a failed one is shown to the user here.
 */
public abstract class VideoBaseActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // errorReason is not inspected: every failure, whether recoverable or not, shows the same
        // long toast.
        Toast.makeText(this, getString(R.string.promo_video_player_error), Toast.LENGTH_LONG).show();
    }
}
