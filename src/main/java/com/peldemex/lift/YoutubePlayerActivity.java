/*
 * Initializes a YouTube player view with the API key and, once the player is ready, loads the
 * video id taken from the URL in the launching intent. A failed initialization shows a toast with
 * the reason and closes the activity.
 */
package com.peldemex.lift;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

/**
 * Plays the YouTube video whose URL MainActivity.playYoutubeVideo hands over in
 * com.peldemex.YOUTUBE_URL.
 */
public class YoutubePlayerActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {
  // The service's YouTube API key
  static final String DEVELOPER_KEY = "YOUTUBE_API_KEY";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.youtube_activity);
    YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
    youTubeView.initialize(DEVELOPER_KEY, this);
  }

  @Override
  public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
    // A restored player keeps its own video and position; loading again would restart it.
    if (!wasRestored) {
      player.loadVideo(videoId(getIntent().getStringExtra("com.peldemex.YOUTUBE_URL")));
    }
  }

  @Override
  public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
    Toast.makeText(this, getString(R.string.error_player, result.toString()), Toast.LENGTH_LONG).show();
    finish();
  }

  // youtube.com/watch?v=ID carries the id in v; youtu.be/ID and youtube.com/embed/ID end with it.
  static String videoId(String url) {
    Uri uri = Uri.parse(url);
    String id = uri.getQueryParameter("v");
    return id != null ? id : uri.getLastPathSegment();
  }
}
