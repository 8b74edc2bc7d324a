/*
 * Reports a payment operation's outcome, with the charge on success or the error on failure.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

/**
 * The result of a payment operation.
 */
public interface CardFlightPaymentHandler {
    void transactionSuccessful(Charge charge);

    void transactionFailed(CardFlightError error);
}
