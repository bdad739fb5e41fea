/*
 * Drives MainActivity in Robolectric through its start-page choice, reload on resume, back
 * navigation, load-error retry and the YouTube and Facebook hand-offs. The static helpers are
 * shared with the other test classes. launch runs a full setup through resume, and lastUrl reads
 * what the shadow WebView was last asked to load. fromBridge imitates page script calling in on a
 * second thread, and setRegistered writes the flag LiftClient stores after a successful
 * registration.
 */
package com.peldemex.lift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String ROOT = "https://www.app.example";

  static MainActivity launch(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  static String lastUrl(MainActivity activity) {
    // The shadow only records loadUrl calls, so this is the most recent URL requested, javascript:
    // URLs included.
    return shadowOf(activity.myWebView).getLastLoadedUrl();
  }

  // Like Android's own, this WebView refuses calls from any thread but the main one.
  static class MainThreadWebView extends WebView {
    MainThreadWebView(Context context) { super(context); }
    @Override public void loadUrl(String url) { checkThread(); super.loadUrl(url); }
    @Override public WebSettings getSettings() { checkThread(); return super.getSettings(); }
    private static void checkThread() {
      // A worker thread without a looper gets null here and fails the comparison too.
      if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("WebView called on " + Thread.currentThread().getName());
    }
  }

  // Page script reaches the bridge on a thread of its own.
  static void fromBridge(final Runnable call) throws Exception {
    // A one-slot array lets the lambda hand back a throwable. Without it, a failure would only end
    // the bridge thread and the test would still pass.
    final Throwable[] failure = new Throwable[1];
    Thread bridge = new Thread(() -> {
      try { call.run(); } catch (Throwable t) { failure[0] = t; }
    }, "JavaBridge");
    bridge.start();
    // join makes the call finish before the checks; idle then runs whatever the call posted to the
    // main thread.
    bridge.join();
    if (failure[0] != null) throw new AssertionError(failure[0]);
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void setRegistered(Context context, int version) {
    // Writes the same file and key that LiftClient writes after a 2xx registration.
    context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putInt("has_registered", version).commit();
  }

  @Test
  public void launchPicksStartPageOrSameOriginLaunchUrl() {
    assertEquals(ROOT + "/android", lastUrl(launch(new Intent())));
    // An action_url on the same origin is loaded as given.
    Intent goal = new Intent().putExtra("action_url", ROOT + "/goals/1");
    assertEquals(ROOT + "/goals/1", lastUrl(launch(goal)));
    // destination_path wins over action_url and is resolved against the root.
    goal.putExtra("destination_path", "/coaches/chat");
    assertEquals(ROOT + "/coaches/chat", lastUrl(launch(goal)));
    // An action_url on another origin is ignored and the start page loads.
    assertEquals(ROOT + "/android", lastUrl(launch(new Intent().putExtra("action_url", "https://other.example/goals/1"))));

    // Only a stored version of 27 adds ?registered; version 26 counts as not registered.
    setRegistered(RuntimeEnvironment.getApplication(), 26);
    assertEquals(ROOT + "/android", lastUrl(launch(new Intent())));
    setRegistered(RuntimeEnvironment.getApplication(), 27);
    assertEquals(ROOT + "/android?registered", lastUrl(launch(new Intent())));
  }

  @Test
  public void resumeOnAnotherDayReloadsDashboard() {
    // setup resumes once; a pause and resume on the same day must leave the start page in place.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
    MainActivity activity = controller.get();
    controller.pause();
    controller.resume();
    assertEquals(ROOT + "/android", lastUrl(activity));

    int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    // today % 28 + 1 always differs from today: 5 gives 6, 28 gives 1, 31 gives 4, so the stored
    // day never matches.
    activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("day_of_month", today % 28 + 1).commit();
    controller.pause();
    controller.resume();
    // A changed day on resume sends the WebView to the dashboard.
    assertEquals(ROOT + "/dashboard", lastUrl(activity));
  }

  @Test
  public void backWalksWebViewHistoryFirst() {
    MainActivity activity = launch(new Intent());
    // With history, back goes one page back in the WebView and the activity stays open.
    shadowOf(activity.myWebView).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(activity.myWebView).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    // Without history, back falls through to the default and finishes.
    shadowOf(activity.myWebView).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  private static AlertDialog failLoad(MainActivity activity) {
    WebView webView = activity.myWebView;
    // Calls the client that MainActivity installed directly, with an error code and description,
    // as the WebView would.
    shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", ROOT + "/android");
    // The dialog fragment shows through a fragment transaction, which needs the main looper to
    // run.
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("net::ERR_NAME_NOT_RESOLVED", shadowOf(dialog).getMessage().toString());
    return dialog;
  }

  @Test
  public void loadErrorOffersRetry() throws Exception {
    MainActivity activity = launch(new Intent());
    // Retry before registration reloads the start page.
    failLoad(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(ROOT + "/android", lastUrl(activity));

    setRegistered(activity, 27);
    // With the version 27 flag stored, retry goes to the dashboard instead.
    failLoad(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(ROOT + "/dashboard", lastUrl(activity));

    activity.myWebView = new MainThreadWebView(activity);
    // retryOnError called off the main thread must still reach the WebView on the main thread, or
    // MainThreadWebView throws and fromBridge fails.
    fromBridge(activity::retryOnError);
    assertEquals(ROOT + "/dashboard", lastUrl(activity));
  }

  @Test
  public void playYoutubeVideoUsesPlayerOnlyWithYouTube() {
    MainActivity activity = launch(new Intent());
    String watch = "https://www.youtube.com/watch?v=abc123&t=4";
    // Without the YouTube app installed, the URL goes to the system as a view intent that asks for
    // full screen.
    activity.playYoutubeVideo(watch);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse(watch), view.getData());
    assertTrue(view.getBooleanExtra("force_fullscreen", false));

    PackageInfo youtube = new PackageInfo();
    youtube.packageName = "com.google.android.youtube";
    // Installing the YouTube package in the shadow package manager switches playback to
    // YoutubePlayerActivity.
    shadowOf(activity.getPackageManager()).installPackage(youtube);
    String[][] urlsAndIds = {{watch, "abc123"}, {"https://youtu.be/xyz789", "xyz789"}};
    for (String[] urlAndId : urlsAndIds) {
      activity.playYoutubeVideo(urlAndId[0]);
      Intent player = shadowOf(activity).getNextStartedActivity();
      assertEquals(YoutubePlayerActivity.class.getName(), player.getComponent().getClassName());
      // Cleared each round so that entry 0 is the loadVideo of this round's player.
      ShadowLog.clear();
      Robolectric.buildActivity(YoutubePlayerActivity.class, player).setup();
      // The expected ids come from v for the watch URL and from the path for the youtu.be URL.
      assertEquals("loadVideo " + urlAndId[1], ShadowLog.getLogsForTag("YouTubePlayerView").get(0).msg);
    }
  }

  @Test
  public void facebookLoginHandsTokenAndUtcExpiryToPage() {
    TimeZone zone = TimeZone.getDefault();
    // A default zone other than UTC shows that the expiry reaches the page in UTC, not in the
    // device's zone.
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    try {
      MainActivity activity = launch(new Intent());
      // With a session already open, FacebookLoginActivity finishes at once with RESULT_OK and
      // this token and expiry.
      Session.setActiveSession(new Session("fb-token", new Date(1796350500000L)));
      activity.loginWithFacebook();
      Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
      Activity facebook = Robolectric.buildActivity(FacebookLoginActivity.class, login).setup().get();
      assertTrue(facebook.isFinishing());
      // Feeds the login result back to MainActivity, which passes the token and expiry to the
      // page's callback.
      shadowOf(activity).receiveResult(login, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
      assertEquals("javascript:window.androidCallback('fb-token', '2026-12-04T02:15Z');", lastUrl(activity));

      // With no active session the login ends RESULT_CANCELED; MainActivity then shows a toast and
      // the page stays on the start URL.
      Session.setActiveSession(null);
      activity.loginWithFacebook();
      login = shadowOf(activity).getNextStartedActivityForResult().intent;
      facebook = Robolectric.buildActivity(FacebookLoginActivity.class, login).setup().get();
      assertEquals(Activity.RESULT_CANCELED, shadowOf(facebook).getResultCode());
      shadowOf(activity).receiveResult(login, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
      assertEquals("Facebook login failed. Please try again.", ShadowToast.getTextOfLatestToast());
      assertEquals(ROOT + "/android", lastUrl(activity));
    } finally {
      // Restores the default zone for later tests.
      TimeZone.setDefault(zone);
    }
  }
}
