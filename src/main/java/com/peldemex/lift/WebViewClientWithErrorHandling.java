/*
 * Turns a WebView load failure into an ErrorDialogFragment whose message is the WebView's error
 * description and whose button reads Try again; hosted by MainActivity, that dialog calls
 * retryOnError when tapped.
 */
package com.peldemex.lift;

import android.app.FragmentManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Tells the user when a page fails to load and offers a retry, which runs MainActivity.retryOnError.
 */
public class WebViewClientWithErrorHandling extends WebViewClient {
  FragmentManager fm;

  // The retry runs on the activity that hosts the dialog, so the activity is not kept here.
  public WebViewClientWithErrorHandling(MainActivity activity) {
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    // Only a failure of the page itself reaches here, not one of its parts.
    ErrorDialogFragment.newInstance(description, "Try again").show(fm, "load_error");
  }
}
