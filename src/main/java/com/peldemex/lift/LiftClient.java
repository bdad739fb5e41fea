/*
 * Registers the device for push and POSTs the registration id to the server's devices path, or
 * sends a DELETE there to drop it, each on a new thread. Inputs that need the UI thread are
 * captured before that thread starts. The thread then reports the status and body to
 * onTaskCompleted, still off the UI thread. A successful registration stores has_registered in
 * MainActivity's preferences, a 401 to it signs the user out on the UI thread, and every other
 * outcome is only logged.
 */
package com.peldemex.lift;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the server about this device's push registration after sign-in, and logs the device out
 * after sign-out. Requests run off the main thread and report to onTaskCompleted.
 */
public class LiftClient implements OnTaskCompleted {
  static final String TAG = "LIFT_APP_CLIENT";
  // The service's GCM project number
  static final String SENDER_ID = "000000000000";
  static final String DEVICES_PATH = "/android/devices";

  public enum RequestType { SEND_TOKEN, LOGOUT }

  private final MainActivity activity;
  private final String csrfToken;

  public LiftClient(MainActivity activity, String csrfToken) {
    this.activity = activity;
    this.csrfToken = csrfToken;
  }

  public void sendToken() {
    request(RequestType.SEND_TOKEN, "POST");
  }

  public void logout() {
    request(RequestType.LOGOUT, "DELETE");
  }

  private void request(final RequestType type, final String method) {
    // Read here on the UI thread: the WebView's settings may not be touched from another one.
    final String url = activity.rootUrl + DEVICES_PATH;
    final String cookies = CookieManager.getInstance().getCookie(activity.rootUrl);
    final String userAgent = activity.userAgent();
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Both stay null when the connection fails. onTaskCompleted then sees neither success nor
        // 401, so it only logs.
        Integer status = null;
        String response = null;
        try {
          HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
          connection.setRequestMethod(method);
          connection.setRequestProperty("X-CSRF-Token", csrfToken);
          connection.setRequestProperty("User-Agent", userAgent);
          if (cookies != null) connection.setRequestProperty("Cookie", cookies);
          if (type == RequestType.SEND_TOKEN) {
            // GCM registration blocks on the network, one more reason this runs on the worker
            // thread; its IOException lands in the same catch.
            String registrationId = GoogleCloudMessaging.getInstance(activity).register(SENDER_ID);
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            // The body is form-encoded as a single registration_id field; a LOGOUT sends no body.
            out.write(("registration_id=" + URLEncoder.encode(registrationId, "UTF-8")).getBytes("UTF-8"));
            out.close();
          }
          status = connection.getResponseCode();
          // Codes of 400 and up carry their body on the error stream, which may be null; read then
          // returns null.
          response = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
          connection.disconnect();
        } catch (IOException e) {
          Log.e(TAG, "Error sending " + type + " to " + url, e);
        }
        onTaskCompleted(type, status, response);
      }
    }).start();
  }

  @Override
  public void onTaskCompleted(RequestType type, Integer status, Object response) {
    // Integer division accepts any 2xx: 201 / 100 = 2 counts, while 302 / 100 = 3 falls through to
    // the log.
    if (type == RequestType.SEND_TOKEN && status != null && status / 100 == 2) {
      // 27 is the version that the user agent names and that retrieveHasRegistered expects.
      activity.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE)
          .edit().putInt("has_registered", 27).commit();
    } else if (type == RequestType.SEND_TOKEN && status != null && status == 401) {
      // This callback runs on the request thread, and signout ends with the WebView on the
      // sign-out page, which must happen on the UI thread.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          activity.signout();
        }
      });
    } else {
      Log.i(TAG, type + " answered " + status + ": " + response);
    }
  }

  /**
   * Drains the stream in 1 KB chunks into memory, closes it and decodes the whole as UTF-8; a null
   * stream gives null instead of an exception.
   */
  private static String read(InputStream in) throws IOException {
    if (in == null) return null;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int len;
    while ((len = in.read(buffer)) != -1) {
      bytes.write(buffer, 0, len);
    }
    in.close();
    return bytes.toString("UTF-8");
  }
}
