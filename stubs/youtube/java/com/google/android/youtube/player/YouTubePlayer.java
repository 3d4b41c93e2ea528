// Stand-in for the YouTube Android Player API, which no package registry serves. It declares only
// what this app calls and plays nothing.
package com.google.android.youtube.player;

/**
 * Provider lacks the real API's initialize method; only YouTubePlayerView has one.
 */
public interface YouTubePlayer {

    void setPlayerStyle(PlayerStyle style);

    void cueVideo(String videoId);

    /**
     * What hands out players, e.g. a YouTubePlayerView.
     */
    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    enum PlayerStyle {
        DEFAULT,
        MINIMAL,
        CHROMELESS
    }
}
