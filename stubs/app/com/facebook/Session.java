package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.Date;

/**
 * Stand-in for the Facebook SDK's session: sign-in is not rebuilt and Facebook isn't on this device,
 * so opening a session fails, unless a test's own call to setActiveSession gave it an opened one.
 */
public class Session {
  private static Session activeSession;

  private final String accessToken;
  private final Date expirationDate;

  // For tests only: an opened session with this token.
  public Session(String accessToken, Date expirationDate) {
    this.accessToken = accessToken;
    this.expirationDate = expirationDate;
  }

  public interface StatusCallback {
    void call(Session session, SessionState state, Exception exception);
  }

  public static void setActiveSession(Session session) {
    activeSession = session;
  }

  public static Session getActiveSession() {
    return activeSession;
  }

  public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
    if (activeSession == null || !activeSession.isOpened()) {
      activeSession = new Session(null, null);
      callback.call(activeSession, SessionState.CLOSED_LOGIN_FAILED, new Exception("Facebook is not installed"));
    } else {
      callback.call(activeSession, SessionState.OPENED, null);
    }
    return activeSession;
  }

  /**
   * Always false in this stub, ignoring its arguments, while the Facebook SDK's session takes its
   * login activity's result here.
   */
  public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
    return false;
  }

  public boolean isOpened() {
    return accessToken != null;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public Date getExpirationDate() {
    return expirationDate;
  }
}
