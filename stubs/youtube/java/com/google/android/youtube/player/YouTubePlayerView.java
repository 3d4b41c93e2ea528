// Stand-in for the YouTube Android Player API, which no package registry serves. It declares only
// what this app calls, plays nothing, and tells which video it was cued with.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Ignores the developer key and always reports success, never failure as the real view can.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private StandInPlayer player;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Hands a player to the listener on the main thread's next turn, as an asynchronous
     * initialization would, so the caller can finish its own set-up first.
     */
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A later initialize replaces this player, so earlier cues are no longer reported.
                player = new StandInPlayer();
                listener.onInitializationSuccess(YouTubePlayerView.this, player, false);
            }
        });
    }

    /**
     * The video the player handed out was cued with, or null (not in the real API).
     */
    public String getCuedVideoId() {
        return player == null ? null : player.videoId;
    }

    /**
     * Keeps what it is told; nothing is played.
     */
    private static class StandInPlayer implements YouTubePlayer {

        private PlayerStyle style = PlayerStyle.DEFAULT;
        private String videoId;

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            this.style = style;
        }

        @Override
        public void cueVideo(String videoId) {
            this.videoId = videoId;
        }
    }
}
