package com.stripe.android;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

/**
 * Stand-in for the Stripe card SDK: billing is not rebuilt, so no card is charged or tokenized here.
 * createToken answers unpaid, with an error, unless a test's own call to answerWith gave it a token.
 */
public class Stripe {
  private static Token answer;

  // For tests only: the token that the next createToken answers with.
  public static void answerWith(Token token) {
    answer = token;
  }

  /**
   * Card and key are ignored here, while Stripe checks both before making a token.
   */
  public void createToken(Card card, String publishableKey, TokenCallback callback) {
    Token token = answer;
    answer = null;
    if (token == null) {
      callback.onError(new Exception("Card payments are not available: no token was made."));
    } else {
      callback.onSuccess(token);
    }
  }
}
