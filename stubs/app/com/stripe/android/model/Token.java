package com.stripe.android.model;

/** Stand-in for the Stripe card SDK's token: its id. */
public class Token {
  private final String id;

  public Token(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
