/*
 * Collects the callbacks a reader controller makes into the app: the reader's attach and connect
 * events, card reads, EMV prompts and the final transaction result.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's callbacks for reader and EMV events.
 */
public interface CardFlightDeviceHandler {
    void readerIsAttached();

    void readerIsConnecting();

    void readerIsConnected(boolean connected, CardFlightError error);

    void readerIsDisconnected();

    /** A swipe's result: the card, or the error. */
    void readerCardResponse(Card card, CardFlightError error);

    void readerBatteryLow();

    void emvErrorResponse(CardFlightError error);

    void emvAmountRequested();

    /**
     * Passes the application names the card offers so that the app can choose one.
     */
    void emvRequestApplicationSelection(ArrayList<String> applications);

    /** The chip card's "first_6", "last_4" and "card_type". */
    void emvCardResponse(HashMap cardInfo);

    void emvMessage(CFEMVMessage message);

    void emvCardRemoved();

    void emvCardDipped();

    /**
     * needSignature is a Boolean, so it can be null as well as true or false.
     */
    void emvTransactionResult(Charge charge, Boolean needSignature, CFEMVMessage message, CardFlightError error);

    void emvTransactionVaultID(String vaultId);
}
