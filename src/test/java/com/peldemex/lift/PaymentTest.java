/*
 * Opens PaymentActivity through MainActivity.showPaymentForm, fills the card form through its
 * views and presses save. Before each save, answerWith sets whether Stripe answers with a token or
 * fails. One test covers the summary labels and each refusal, the other a token travelling back to
 * the page through MainActivity.
 */
package com.peldemex.lift;

import static com.peldemex.lift.MainActivityTest.lastUrl;
import static com.peldemex.lift.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.stripe.android.Stripe;
import com.stripe.android.model.Token;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
  private MainActivity activity;
  private Intent form;

  private PaymentActivity showForm() {
    activity = launch(new Intent());
    // The arguments land as header, title, back label, amount and frequency, as the first test's
    // assertions show.
    activity.showPaymentForm("Coaching", "Monthly plan", "Back", "$15.00", "per month");
    // The started intent is kept so its result can be fed back to MainActivity later.
    form = shadowOf(activity).getNextStartedActivityForResult().intent;
    return Robolectric.buildActivity(PaymentActivity.class, form).setup().get();
  }

  // The month is a spinner position, 0 being the MM heading; the year is the last one offered.
  private static void save(PaymentActivity payment, String number, int month, String cvc) {
    ((TextView) payment.findViewById(R.id.number)).setText(number);
    ((Spinner) payment.findViewById(R.id.expMonth)).setSelection(month);
    Spinner years = (Spinner) payment.findViewById(R.id.expYear);
    // getCount() - 1 is the last year listed; position 0 would be the YYYY heading.
    years.setSelection(years.getCount() - 1);
    ((TextView) payment.findViewById(R.id.cvc)).setText(cvc);
    payment.findViewById(R.id.save).performClick();
    // Idled so the error dialog's fragment transaction runs before errorShown reads it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String errorShown() {
    // Reads the newest dialog, so each check sees the error of the save just made.
    return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
  }

  @Test
  public void formShowsThePaymentAndRefusesWhatIsNotPaid() {
    PaymentActivity payment = showForm();
    assertEquals("Coaching", ((TextView) payment.findViewById(R.id.payment_form_header)).getText().toString());
    assertEquals("Monthly plan", ((TextView) payment.findViewById(R.id.payment_form_title)).getText().toString());
    assertEquals("$15.00", ((TextView) payment.findViewById(R.id.payment_form_amount)).getText().toString());
    assertEquals("per month", ((TextView) payment.findViewById(R.id.payment_form_frequency)).getText().toString());
    assertEquals("Back", payment.getTitle().toString());

    // A token waiting to be answered shows that none was asked for.
    Stripe.answerWith(new Token("tok_unused"));
    // The changed last digit breaks the Luhn check of the well-known 4242 test number.
    save(payment, "4242 4242 4242 4241", 12, "123");
    assertEquals(payment.getString(R.string.validationErrors), errorShown());
    // Month position 0 is the MM heading, which parses to null.
    save(payment, "4242 4242 4242 4242", 0, "123");
    assertEquals(payment.getString(R.string.validationErrors), errorShown());
    // Two CVC digits are too few for this card.
    save(payment, "4242 4242 4242 4242", 12, "12");
    assertEquals(payment.getString(R.string.validationErrors), errorShown());
    // No refusal finished the activity.
    assertFalse(payment.isFinishing());

    // With a null answer, token creation fails and its message is shown, again leaving the form
    // open.
    Stripe.answerWith(null);
    save(payment, "4242 4242 4242 4242", 12, "123");
    assertEquals("Card payments are not available: no token was made.", errorShown());
    assertFalse(payment.isFinishing());
  }

  @Test
  public void tokenGoesBackToThePage() {
    PaymentActivity payment = showForm();
    Stripe.answerWith(new Token("tok_123"));
    // A valid number, month 1 and the last listed year pass validation and reach Stripe.
    save(payment, "4242424242424242", 1, "123");
    assertTrue(payment.isFinishing());
    // Passes the finished form's result to MainActivity as the system would.
    shadowOf(activity).receiveResult(form, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
    // MainActivity hands the token JSON to the page's androidCallback unchanged.
    assertEquals("javascript:window.androidCallback({\"id\":\"tok_123\"});", lastUrl(activity));
  }
}
