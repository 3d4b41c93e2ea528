// Stand-in for the YouTube Android Player API, which no package registry serves. It declares only
// what this app calls and plays nothing.
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Empty, unlike the real activity, which manages its players' lifecycle.
 */
public class YouTubeBaseActivity extends Activity {
}
