/*
 * Runs LiftClient against a local DevicesServer, started fresh for each test, which records
 * registration ids under the session cookie they came with. The tests drive MainActivity's sign-in
 * and sign-out hooks. They then wait for the background requests to show in shared preferences, on
 * the server or in the WebView.
 */
package com.peldemex.lift;

import static com.peldemex.lift.MainActivityTest.ROOT;
import static com.peldemex.lift.MainActivityTest.fromBridge;
import static com.peldemex.lift.MainActivityTest.lastUrl;
import static com.peldemex.lift.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.CookieManager;

import com.peldemex.lift.server.DevicesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LiftClientTest {
  private final DevicesServer server = new DevicesServer();
  private String serverUrl;

  @Before
  public void startServer() throws Exception {
    serverUrl = server.start();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  // Requests run on their own thread and may post back to the main one.
  private static void await(Callable<Boolean> condition) throws Exception {
    // Polls up to 250 times with 20 ms sleeps, about five seconds, and runs queued main-thread
    // work after each sleep so a posted signout can happen; the final check fails the test on
    // time-out.
    for (int i = 0; i < 250 && !condition.call(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.call());
  }

  @Test
  public void signInRegistersDeviceAndSignOutDropsIt() throws Exception {
    final MainActivity activity = launch(new Intent());
    activity.rootUrl = serverUrl;
    // This WebView throws when used off the main thread, so a request that touched it from its
    // worker would fail here.
    activity.myWebView = new MainActivityTest.MainThreadWebView(activity);
    CookieManager.getInstance().setCookie(serverUrl, "_lift_session=s1");
    // Called from a bridge thread, as page script would call it; afterwards the WebView must be
    // back at the server root.
    fromBridge(() -> activity.runPostAuthSetup("csrf-1", "7"));
    assertEquals(serverUrl, lastUrl(activity));
    final SharedPreferences prefs = activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    await(() -> prefs.getInt("has_registered", 0) == 27);
    assertEquals(1, server.registrationIds.get("_lift_session=s1").size());
    // A new launch still uses the default root, so the registered flag shows in the start URL
    // under ROOT, not under the server's address.
    assertEquals(ROOT + "/android?registered", lastUrl(launch(new Intent())));

    fromBridge(() -> activity.runPostSignoutTeardown("csrf-1"));
    // The flag goes at once on sign-out, while the DELETE empties the server's map only later.
    assertFalse(prefs.contains("has_registered"));
    await(() -> server.registrationIds.isEmpty());
  }

  @Test
  public void unauthorizedTokenSignsOut() throws Exception {
    final MainActivity activity = launch(new Intent());
    activity.rootUrl = serverUrl;
    // Called directly on the main thread with no session cookie set here; the server's 401 must
    // end on the sign-out page with no flag stored.
    activity.runPostAuthSetup("csrf-1", "7");
    await(() -> (serverUrl + "/android/signout").equals(lastUrl(activity)));
    assertFalse(activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).contains("has_registered"));
  }
}
