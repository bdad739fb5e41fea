/*
 * Holds the card number, CVC and expiry spinners of the payment screen. When save is tapped it
 * hands itself to PaymentActivity.saveCreditCard, which reads the fields through PaymentForm at
 * that moment. Text fields pass as typed; spinner values are parsed to integers.
 */
package com.peldemex.lift;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * The card form of PaymentActivity. The spinners' first items are the MM and YYYY headings, which
 * stand for no choice.
 */
public class PaymentFormFragment extends Fragment implements PaymentForm {
  private TextView number;
  private TextView cvc;
  private Spinner expMonth;
  private Spinner expYear;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.payment_form_fragment, container, false);
    number = (TextView) view.findViewById(R.id.number);
    cvc = (TextView) view.findViewById(R.id.cvc);
    expMonth = (Spinner) view.findViewById(R.id.expMonth);
    expYear = (Spinner) view.findViewById(R.id.expYear);
    // The host is cast to PaymentActivity, so this fragment only works inside that activity.
    view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((PaymentActivity) getActivity()).saveCreditCard(PaymentFormFragment.this);
      }
    });
    return view;
  }

  @Override
  public String getCardNumber() {
    return number.getText().toString();
  }

  @Override
  public String getCvc() {
    return cvc.getText().toString();
  }

  @Override
  public Integer getExpMonth() {
    return getInteger(expMonth);
  }

  @Override
  public Integer getExpYear() {
    return getInteger(expYear);
  }

  /**
   * Parses the selected item's text, so "07" gives 7; the MM or YYYY heading cannot be parsed and
   * gives null, which card validation then rejects.
   */
  private Integer getInteger(Spinner spinner) {
    try {
      return Integer.parseInt(spinner.getSelectedItem().toString());
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
