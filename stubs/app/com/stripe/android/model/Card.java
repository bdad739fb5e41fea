package com.stripe.android.model;

import java.util.Calendar;

/** Stand-in for the Stripe card SDK's card, with its checks done for real. */
public class Card {
  private final String number;
  private final Integer expMonth;
  private final Integer expYear;
  private final String cvc;

  public Card(String number, Integer expMonth, Integer expYear, String cvc) {
    this.number = number == null ? "" : number.replaceAll("[\\s-]", "");
    this.expMonth = expMonth;
    this.expYear = expYear;
    this.cvc = cvc == null ? "" : cvc.trim();
  }

  public boolean validateCard() {
    // Any card takes a three- or four-digit CVC here; Stripe asks four digits only of American
    // Express and three of other cards.
    return validateNumber() && validateExpiryDate() && cvc.matches("\\d{3,4}");
  }

  // Luhn's check over 12 to 19 digits
  private boolean validateNumber() {
    if (!number.matches("\\d{12,19}")) return false;
    int sum = 0;
    for (int i = 0; i < number.length(); i++) {
      int digit = number.charAt(number.length() - 1 - i) - '0';
      if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
      sum += digit;
    }
    return sum % 10 == 0;
  }

  // A card stays valid through its expiry month.
  private boolean validateExpiryDate() {
    if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) return false;
    Calendar now = Calendar.getInstance();
    int year = now.get(Calendar.YEAR);
    return expYear > year || (expYear == year && expMonth >= now.get(Calendar.MONTH) + 1);
  }
}
