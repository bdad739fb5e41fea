package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the YouTube app's player view, which renders in the YouTube app and is not rebuilt:
 * its player takes the video id and logs it.
 */
public class YouTubePlayerView extends View implements YouTubePlayer.Provider {
  static final String TAG = "YouTubePlayerView";

  public YouTubePlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * The developer key is ignored here, while the YouTube player API checks it and can fail on a
   * bad key.
   */
  public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
    YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getContext());
    if (result != YouTubeInitializationResult.SUCCESS) {
      listener.onInitializationFailure(this, result);
      return;
    }
    listener.onInitializationSuccess(this, new YouTubePlayer() {
      @Override
      public void loadVideo(String videoId) {
        Log.i(TAG, "loadVideo " + videoId);
      }
    }, false);
  }
}
