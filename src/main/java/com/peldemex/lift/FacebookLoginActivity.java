/*
 * Opens the active Facebook session with its login screen allowed, then waits on the status
 * callback, which finishes the activity once the session is either open or closed. The login
 * screen's answer comes back through onActivityResult and must be passed to the session before the
 * callback fires again.
 */
package com.peldemex.lift;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Signs in with Facebook and hands the access token and its expiry (milliseconds) back to
 * MainActivity; RESULT_CANCELED when the sign-in fails or is closed.
 */
public class FacebookLoginActivity extends Activity {
  private Session.StatusCallback statusCallback = new Session.StatusCallback() {
    @Override
    public void call(Session session, SessionState state, Exception exception) {
      // An open session answers RESULT_OK; in-between states such as opening keep the activity
      // waiting.
      if (session.isOpened()) {
        Intent data = new Intent();
        data.putExtra("facebook_access_token", session.getAccessToken());
        // The expiry goes as epoch milliseconds from Date.getTime, so no time zone enters until
        // the receiver formats it.
        data.putExtra("facebook_token_expires_at", session.getExpirationDate().getTime());
        setResult(RESULT_OK, data);
        finish();
      } else if (state.isClosed()) {
        setResult(RESULT_CANCELED);
        finish();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Session.openActiveSession(this, true, statusCallback);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
  }
}
