package com.facebook;

/** Stand-in for the Facebook SDK's session states: only those the stand-in Session reaches. */
public enum SessionState {
  OPENED, CLOSED_LOGIN_FAILED;

  public boolean isClosed() {
    return this == CLOSED_LOGIN_FAILED;
  }
}
