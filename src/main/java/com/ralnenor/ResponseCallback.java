package com.ralnenor;

import com.ralnenor.models.CardFlightError;

/**
 * The result of EmvTransaction.onlineProcessTlv.
 */
public interface ResponseCallback {
    /** The host's response TLV as hex; null when none came back. */
    void onSuccess(String responseTlv);

    /** The host's answer could not be used. */
    void onError(CardFlightError error);
}
