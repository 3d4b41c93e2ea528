// Stand-in for the YouTube Android Player API, which no package registry serves. It declares only
// what this app calls and plays nothing.
package com.google.android.youtube.player;

/**
 * Why a player could not be initialized. The stand-in never fails, so no value is declared.
 */
public enum YouTubeInitializationResult {
}
