package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API's player, which no registry here serves: only the
 * two members HomePostsDetail calls. Nothing in this project creates a player.
 */
public interface YouTubePlayer {
    void setFullscreen(boolean fullscreen);

    int getCurrentTimeMillis();
}
