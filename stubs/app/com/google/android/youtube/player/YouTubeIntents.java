package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageManager;

/** Stand-in for the YouTube player API's YouTubeIntents: asks the PackageManager for the YouTube app. */
public class YouTubeIntents {
  static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

  public static boolean isYouTubeInstalled(Context context) {
    try {
      context.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
