/*
 * Fills the payment summary from the launching intent's extras, then waits for the card form to
 * call saveCreditCard. A card that fails local validation only shows an error. A valid card goes
 * to Stripe behind a progress dialog, and the callback either returns the token id as JSON with
 * RESULT_OK or shows the error and keeps the form open. Apart from success, the up arrow is the
 * only way out, and it returns RESULT_CANCELED.
 */
package com.peldemex.lift;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows what is being paid for and the card form, and turns the card into a Stripe token, handed
 * back to MainActivity as token_json.
 */
public class PaymentActivity extends Activity {
  /**
   * Kept in a field because the token callback, which runs later, must dismiss it.
   */
  private ProgressDialog progressDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.payment_activity);
    Intent intent = getIntent();
    ((TextView) findViewById(R.id.payment_form_header)).setText(intent.getStringExtra("payment_name"));
    ((TextView) findViewById(R.id.payment_form_title)).setText(intent.getStringExtra("payment_label"));
    ((TextView) findViewById(R.id.payment_form_amount)).setText(intent.getStringExtra("payment_amount"));
    ((TextView) findViewById(R.id.payment_form_frequency)).setText(intent.getStringExtra("payment_frequency"));

    // back_label names the way back, beside the up arrow.
    setTitle(intent.getStringExtra("back_label"));
    ActionBar actionBar = getActionBar();
    if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      setResult(RESULT_CANCELED);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public void saveCreditCard(PaymentForm form) {
    Card card = new Card(form.getCardNumber(), form.getExpMonth(), form.getExpYear(), form.getCvc());
    // validateCard checks the number, expiry and CVC together, so one message covers every field;
    // a null month or year from the form also fails here.
    if (!card.validateCard()) {
      showError(getString(R.string.validationErrors));
      return;
    }

    progressDialog = ProgressDialog.show(this, null, getString(R.string.progressMessage));
    new Stripe().createToken(card, getString(R.string.stripe_publishable_key), new TokenCallback() {
      @Override
      public void onSuccess(Token token) {
        progressDialog.dismiss();
        Intent data = new Intent();
        try {
          // The page receives only the token id, for example {"id":"tok_123"}.
          data.putExtra("token_json", new JSONObject().put("id", token.getId()).toString());
        } catch (JSONException e) {
          // A JSON failure takes the same path as a Stripe failure and leaves the form open.
          onError(e);
          return;
        }
        setResult(RESULT_OK, data);
        finish();
      }

      @Override
      public void onError(Exception error) {
        progressDialog.dismiss();
        showError(error.getLocalizedMessage());
      }
    });
  }

  /**
   * The dialog is hosted here rather than in MainActivity, so its button only closes it.
   */
  private void showError(String message) {
    ErrorDialogFragment.newInstance(message, getString(R.string.ok)).show(getFragmentManager(), "payment_error");
  }
}
