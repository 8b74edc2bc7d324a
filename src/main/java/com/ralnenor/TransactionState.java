/*
 * Names the states an EMV transaction can be in, from NEW through waiting for a card and the
 * pending outcomes to the final results.
 */
package com.ralnenor;

/**
 * The states of an EMV transaction.
 */
public enum TransactionState {
    NEW,
    UNKNOWN,
    WAITING_FOR_SWIPE,
    WAITING_FOR_DIP,
    WAITING_FOR_TAP,
    FALLBACK,
    PENDING,
    WAITING_FOR_CONFIRMATION,
    PENDING_APPROVAL,
    PENDING_DENIAL,
    PENDING_ERROR,
    APPROVED,
    DECLINED,
    ERROR,
    ERRORED_OUT
}
