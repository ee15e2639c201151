package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API: why a player could not be set up.
 */
public enum YouTubeInitializationResult {
    INVALID_DEVELOPER_KEY
}
