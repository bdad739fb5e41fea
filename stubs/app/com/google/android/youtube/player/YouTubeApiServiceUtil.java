package com.google.android.youtube.player;

import android.content.Context;

/** Stand-in for the YouTube player API: the service is there exactly when the YouTube app is. */
public class YouTubeApiServiceUtil {
  public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
    // Never reports an outdated or disabled YouTube app, unlike the real check.
    return YouTubeIntents.isYouTubeInstalled(context)
        ? YouTubeInitializationResult.SUCCESS : YouTubeInitializationResult.SERVICE_MISSING;
  }
}
