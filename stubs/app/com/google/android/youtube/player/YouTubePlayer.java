package com.google.android.youtube.player;

/** Stand-in for the YouTube player API's player: only the members the app calls. */
public interface YouTubePlayer {
  void loadVideo(String videoId);

  interface Provider {
  }

  interface OnInitializedListener {
    void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

    void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
  }
}
