/*
 * Reuses the card-reader controller for a reader that also takes contactless cards. After the
 * parent constructor sets B500, this one switches the type to B550. It also replaces card entry so
 * that an EMV-enabled reader prompts for tap, dip or swipe and starts a contactless purchase.
 */
package com.ralnenor;

import android.content.Context;

import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.CardFlight;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.Logging;

/**
 * ContactlessReaderController
 * <p>
 * Contains contactless reader specific logic.
 */
public class ContactlessReaderController extends CardReaderController implements ContactlessReaderListener {

  public ContactlessReaderController(Context activityContext, ReaderListener readerListener) {
    super(activityContext, readerListener);
    setReaderType(ReaderType.B550_READER);
  }

  @Override
  protected void startCardEntry() {
    // WAITING_FOR_TAP makes onCardStateChanged ignore card-state changes. The response goes
    // through the shared handleTransactionResponse, where the card is marked tapped. A failure to
    // start is only logged, and a reader without EMV falls back to swipe-only.
    if (CardFlight.getInstance().readerIsEmvEnabled(this.getReaderType())) {
      checkCardStatus(true);
      displayMessage(CFEMVMessage.TAP_DIP_OR_SWIPE);

      this.transaction.setState(TransactionState.WAITING_FOR_TAP);

      DeviceManager.getInstance().startContactlessTransaction(TransactionType.Purchase, transaction.getAmount(), transaction.getCurrencyCode(), new TransactionCallback() {
        @Override
        public void onSuccess(byte[] responseBytes) {
          Logging.info("Contactless transaction bytes received");
          handleTransactionResponse(responseBytes);
        }

        @Override
        public void onFailure() {
          Logging.info("Error - failed to start contactless transaction");
        }
      });
    } else {
      startSwipeTransaction();
    }
  }
}
