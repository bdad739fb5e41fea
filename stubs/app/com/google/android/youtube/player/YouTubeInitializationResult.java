package com.google.android.youtube.player;

/** Stand-in for the YouTube player API's result codes: only those the app and its stand-ins use. */
public enum YouTubeInitializationResult {
  SUCCESS, SERVICE_MISSING
}
