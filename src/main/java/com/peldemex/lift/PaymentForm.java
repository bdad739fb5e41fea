/*
 * Card number, CVC and expiry month and year that a payment form supplies.
 */
package com.peldemex.lift;

public interface PaymentForm {
  String getCardNumber();
  String getCvc();
  Integer getExpMonth();
  Integer getExpYear();
}
