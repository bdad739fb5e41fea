/*
 * Asks the package manager for the app's launcher intent and builds MainActivity with it through
 * create and resume. It then prints the launched class, the URL the WebView loaded last and the
 * user agent the app sends. It asserts nothing.
 */
package com.peldemex.lift;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, from the launcher intent that the manifest declares, and
 * prints what it opened: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
  @Test
  public void launch() {
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.peldemex.lift");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    System.out.println("Launched " + launcher.getComponent().getClassName());
    System.out.println("Opened " + MainActivityTest.lastUrl(activity));
    System.out.println("User agent " + activity.userAgent());
  }
}
