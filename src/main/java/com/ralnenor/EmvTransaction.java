/*
 * Holds one chip or tap card payment: its amount, options, reader type, card details and a
 * TransactionState that callers and the network callbacks move along. submitCharge posts the card
 * data to the charges or authorize endpoint and keeps the returned token, signature flag, charge
 * and error; onlineProcessTlv wraps it and pulls the response TLV out of the reply for its
 * callback. confirmTransaction, or sendConfirmation with the stored TLV, then posts to a URL built
 * from that token, so it needs a successful submitCharge first. Dip retries count up toward
 * FALLBACK, and advanceState turns pending outcomes into final ones.
 */
package com.ralnenor;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.interfaces.CardFlightRequestHandler;
import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.CardFlight;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.Logging;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ApiResourceBase, which supplies the postRequest and getRootApiUrl used for the requests
 * here.
 */
public class EmvTransaction extends ApiResourceBase {
    private Context context;
    private CFEMVMessage emvMessage;
    /**
     * Starts at NEW; submitCharge moves it to PENDING before any request, and the setters,
     * advanceState and the dip-retry methods move it afterward.
     */
    private TransactionState state = TransactionState.NEW;

    /**
     * Returns only the error stored by submitCharge's request-failure callback; an API-access
     * error found before sending goes to the handler and is not stored, so this can stay null
     * after a failed submit.
     */
    public CardFlightError getError() {
        Logging.verbose("backend error=" + (error != null ? error.toString() : "null"));
        return error;
    }

    private int amount;
    /**
     * Counts dip retries for this transaction; only the constructors set it to 0.
     */
    private int fallbackAttempts = 0;
    /**
     * Read by submitCharge for metadata, should_authorize and the extract helpers; the
     * two-argument constructor leaves it null.
     */
    private HashMap transactionOptions;
    private String token;
    private Charge charge;
    private String firstSix;
    private String lastFour;
    private String cardTypeName;
    public int getAmount() { return amount; }
    /**
     * Set to true when a charge reply asks for a signature, and never set back to false.
     */
    private Boolean signatureRequired = false;
    private CardFlightError error = null;
    private boolean tapMode = false;
    private ReaderType readerType;
    private int currencyCode = 840; //TODO: make this not a magic number

    public int getCurrencyCode() { return currencyCode; }

    /**
     * Sent unchanged as the card payload by onlineProcessTlv; empty until setEmvData is called.
     */
    private String emvData = "";

    public void setEmvData(String emvData)
    {
        this.emvData = emvData;

    }

    public String getEmvData() { return emvData; }

    public void setTapMode(boolean tapMode) {this.tapMode = tapMode; }



    public TransactionState getState() { return state; }

    /**
     * An explicit message from setStateAndMessage wins; otherwise the state decides:
     * PENDING_APPROVAL or APPROVED give APPROVED, PENDING_DENIAL, DECLINED, PENDING_ERROR, ERROR
     * and ERRORED_OUT give DECLINED, and any other state gives UNKNOWN.
     */
    public CFEMVMessage getEmvMessage() {
        Logging.verbose("message=" + ((emvMessage == null) ? "null" : emvMessage.name()) + " currentState=" + ((state == null) ? "null" : state));
        if (emvMessage != null) return emvMessage;
        if ((state == TransactionState.PENDING_APPROVAL) || (state == TransactionState.APPROVED)) return CFEMVMessage.APPROVED;
        if ((state == TransactionState.PENDING_DENIAL) || (state == TransactionState.DECLINED)) return CFEMVMessage.DECLINED;
        if ((state == TransactionState.PENDING_ERROR) || (state == TransactionState.ERROR) || (state == TransactionState.ERRORED_OUT)) return CFEMVMessage.DECLINED;
        return CFEMVMessage.UNKNOWN;
    }

    public void setState(TransactionState state) { Logging.verbose("state=" + state); this.state = state; }
    /**
     * The message stays in force for getEmvMessage until another call replaces it; passing null
     * returns to deriving the message from the state.
     */
    public void setStateAndMessage(TransactionState state, CFEMVMessage message) { Logging.verbose("state=" + state + " message=" + message); this.state = state; this.emvMessage = message; }
    /**
     * Only the three pending outcomes change: PENDING_APPROVAL to APPROVED, PENDING_DENIAL to
     * DECLINED, PENDING_ERROR to ERRORED_OUT; any other state is left as it is.
     */
    public void advanceState() {
        Logging.verbose("currentState=" + state);
        switch (state) {
            case PENDING_APPROVAL: state = TransactionState.APPROVED; break;
            case PENDING_DENIAL: state = TransactionState.DECLINED; break;
            case PENDING_ERROR: state = TransactionState.ERRORED_OUT; break;
        }
        Logging.verbose("newState=" + state);
    }

    public String getToken() { return token; }

    private String responseTlv;

    /**
     * With this constructor amount is 0, so canFallback returns false, and transactionOptions is
     * null, while submitCharge reads that map.
     */
    public EmvTransaction(Context context, ReaderType readerType)
    {
        Logging.verbose("New EMVTransaction");
        this.context = context;
        this.readerType = readerType;
        this.fallbackAttempts = 0;
        this.amount = 0;
        this.state = TransactionState.NEW;
    }

    public EmvTransaction(Context context, ReaderType readerType, int amount, HashMap transactionOptions)
    {
        Logging.verbose("New EMVTransaction");
        this.context = context;
        this.readerType = readerType;
        this.fallbackAttempts = 0;
        this.amount = amount;
        this.state = TransactionState.NEW;
        this.transactionOptions = transactionOptions;
    }

    /**
     * One attempt is always counted first; when allow is true the state is then forced to FALLBACK
     * even if fewer than three attempts were used, otherwise the retry rule decides.
     */
    public void fallbackToSwipe(boolean allow) {
        retryDipOrFallback();
        if (allow) state = TransactionState.FALLBACK;
    }

    /**
     * The pre-increment means the first and second calls give WAITING_FOR_DIP (counts 1 and 2) and
     * the third and later calls give FALLBACK (count 3 and up).
     */
    public void retryDipOrFallback() {
        if (++fallbackAttempts < 3) {
            state = TransactionState.WAITING_FOR_DIP;
        } else {
            state = TransactionState.FALLBACK;
        }
    }

    /**
     * Swipe fallback needs both a fallback-ready state and a non-zero amount; amount is set only
     * by the constructors, so a transaction made with the two-argument constructor can never fall
     * back.
     */
    public boolean canFallback() { return ((state == TransactionState.FALLBACK) || (state == TransactionState.WAITING_FOR_SWIPE)) && (amount != 0); }

    public void voidCharge(String referenceID, String reason) {
        // A null reference skips the void with no callback; the outcome of a sent void is only
        // logged.
        if (referenceID == null) return;

        Charge.voidCharge(referenceID, reason, new CardFlightPaymentHandler() {
            @Override
            public void transactionSuccessful(Charge charge) {
                Logging.verbose("reverseOnline (void): success");
            }

            @Override
            public void transactionFailed(CardFlightError error) {
                Logging.verbose("reverseOnline (void): error: " + error.getMessage());
            }
        });
    }

    public void onlineProcessTlv(final ResponseCallback responseCallback)
    {

        // Sends the stored EMV data through submitCharge and reduces its reply to a response TLV
        // for responseCallback.
        submitCharge(getEmvData(), new CardFlightRequestHandler() {
            @Override
            public void requestSuccessful(JSONObject response) {
                JSONObject toPass;
                try {
                    // A reply with a string status is used as it is and no Charge is built;
                    // otherwise the TLV and charge come from its options object, and a missing
                    // options throws and ends in BAD_RESPONSE_FROM_SERVER.
                    if (response.has("status") && (response.get("status") instanceof String))
                                toPass = response;
                    else {
                        toPass = response.getJSONObject("options");
                        EmvTransaction.this.setCharge(new Charge(toPass));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logging.verbose("Invalid Response");
                    responseCallback.onError(CardFlightError.BAD_RESPONSE_FROM_SERVER);
                    return;
                }
                // A reply without response_tlv is reported as BAD_RESPONSE_FROM_SERVER even when a
                // charge was just set.
                if (toPass.has("response_tlv")) {
                    try {
                        EmvTransaction.this.setResponseTlv(toPass.getString("response_tlv"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        responseCallback.onError(CardFlightError.BAD_RESPONSE_FROM_SERVER);
                        return;
                    }
                    responseCallback.onSuccess(EmvTransaction.this.getResponseTlv());
                } else {
                    Logging.verbose("Invalid Response");
                    responseCallback.onError(CardFlightError.BAD_RESPONSE_FROM_SERVER);
                }
            }

            @Override
            public void requestFailed(CardFlightError error, JSONObject response) {
                JSONObject options;

                // response is null when submitCharge failed its API-access check, so then only the
                // stored TLV can be passed on.
                if (response != null) {
                    try {
                        Logging.verbose("onlineProcessTLV: fail: response: " + response.toString(4));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // A charge is taken from the failure body only when options is an object,
                        // and a TLV only when it is also a string; any JSON error here is ignored.
                        if (response.has("options") && (response.get("options") instanceof JSONObject)) {
                            options = response.getJSONObject("options");
                            EmvTransaction.this.setCharge(new Charge(options));
                            if (options.has("response_tlv") && (options.get("response_tlv") instanceof String)) {
                                EmvTransaction.this.setResponseTlv(options.getString("response_tlv"));
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
                // The failure path still ends in onSuccess, passing the stored response TLV, which
                // is null unless one was set earlier.
                responseCallback.onSuccess(EmvTransaction.this.getResponseTlv());
            }
        });
    }

    public void submitCharge(final String emvData, final CardFlightRequestHandler handler)
    {
        // The state becomes PENDING before the access check, so it stays PENDING when that check
        // fails.
        setState(TransactionState.PENDING);

        CardFlightError error = CardFlight.getInstance().ValidateApiAccess();
        if (error != null)
        {
            handler.requestFailed(error, null);
            return;
        }

        JSONObject json = new JSONObject();

        try {
            json.put("account_token", CardFlight.getInstance().getAccountToken());
            json.put("key", CardFlight.getInstance().getApiToken());
            json.put("encrypted_manual_entry", false);
            json.put("amount", AmountFormatter.format(transactionOptions).toString());
            // This is a placeholder only; the card key is replaced by cardPayload below.
            json.put("card", "");
            json.put("description",extractDescription(transactionOptions));
            json.put("currency",extractCurrency(transactionOptions));
            json.put("customer_id",extractCustomerId(transactionOptions));
            json.put("callback_url",extractCallbackUrl(transactionOptions));
            json.put("merchant_id",extractMerchantId(transactionOptions));
            json.put("service_fee",extractServiceFee(transactionOptions));
            json.put("fallback", false);
            json.put("vault_card",extractVaultCard(transactionOptions));
            JSONObject cardPayload = new JSONObject();
            cardPayload.put("reader_type", readerType.getBackendEnumeration());
            // The payload key depends on tap mode, and emvData is sent as its value unchanged.
            cardPayload.put(tapMode?"tap_data":"dip_data",emvData);
            json.put("card", cardPayload);

            // transactionOptions must not be null here; a metadata value must be a JSONObject or
            // absent, and that same object gets transaction_method added before it is sent.
            JSONObject metadata = (JSONObject) transactionOptions.get("metadata");
            if(metadata == null) metadata = new JSONObject();
            metadata.put("transaction_method", "dipped");
            json.put("metadata", metadata);

        } catch (JSONException e) {
            // A JSON error is only printed, and the request is still sent with the fields put so
            // far.
            e.printStackTrace();
        }

        try {Logging.verbose(json.toString(4)); } catch (JSONException e) { e.printStackTrace(); }

        // A missing should_authorize counts as false; true sends to /authorize, false or missing
        // to /charges.
        Boolean shouldAuthorize = ((Boolean) transactionOptions.get("should_authorize"));
        final Boolean auth = (shouldAuthorize == null) ? false : shouldAuthorize;
        String url = auth ? authorizeUrl(context) : chargesUrl(context);

        postRequest(url, json, new CardFlightRequestHandler() {
            public void requestSuccessful(JSONObject jsonResponse) {
                // The token that confirmTransaction needs is kept only when the reply has one; the
                // signature check reads extra.cardholder_verification_method, and any JSON error
                // there is printed and ignored.
                if (jsonResponse.has("token")) {
                    try { EmvTransaction.this.token = jsonResponse.getString("token"); } catch (JSONException e) { e.printStackTrace(); }
                    try {
                        if (jsonResponse.getJSONObject("extra").getString("cardholder_verification_method").equalsIgnoreCase("sign")) {
                            EmvTransaction.this.signatureRequired = true;
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                }
                // The charge is rebuilt from the whole reply even when no token was present, then
                // the caller's handler runs.
                EmvTransaction.this.charge = new Charge(jsonResponse);
                handler.requestSuccessful(jsonResponse);
            }

            public void requestFailed(CardFlightError error, JSONObject jsonResponse) {
                Logging.verbose("error=" + error.toString());
                // The error is stored for getError before the caller's handler is told.
                EmvTransaction.this.error = error;
                handler.requestFailed(error, jsonResponse);
            }
        });
    }

    /**
     * Confirms with the response TLV saved by onlineProcessTlv or setResponseTlv.
     */
    public void sendConfirmation(CardFlightRequestHandler handler)
    {
        confirmTransaction(getResponseTlv(),handler);
    }

    public void confirmTransaction(final String tlv, final CardFlightRequestHandler handler)
    {
        // Fails fast, in this order, on missing API access and then on a token missing from an
        // earlier submitCharge, calling the handler with a null body.
        CardFlightError error = CardFlight.getInstance().ValidateApiAccess();
        if (error != null)
        {
            handler.requestFailed(error, null);
            return;
        }

        if (token == null) {
            handler.requestFailed(CardFlightError.CHARGE_TOKEN_MISSING, null);
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("key", CardFlight.getInstance().getApiToken());
            // A null TLV is sent as an empty string.
            json.put("tlv", (tlv != null) ? tlv : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {Logging.verbose(json.toString(4)); } catch (JSONException e) { e.printStackTrace(); }

        ApiResourceBase.postRequest(confirmationUrl(context), json, handler);
    }

    public void setResponseTlv(String responseTlv) { this.responseTlv = responseTlv; }
    public String getResponseTlv() { return responseTlv; }
    public Charge getCharge() { return charge; }
    public Boolean getSignatureRequired() { return signatureRequired; }
    public void setFirstSix(String inFirstSix) {this.firstSix = inFirstSix; }
    public String getFirstSix(){return firstSix;}
    public void setLastFour(String inLastFour) {this.lastFour = inLastFour; }
    public void setCardTypeName(String inCardTypeName) {this.cardTypeName = inCardTypeName; }
    public String getLastFour(){return lastFour;}
    public String getCardTypeName(){return cardTypeName;}
    public void setCharge(Charge charge) {this.charge = charge; }

    /**
     * Both URLs use the root saved under _root_api_url in the cf_pref preferences when present,
     * and getRootApiUrl() otherwise.
     */
    private String chargesUrl(Context context) { SharedPreferences settings = context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE); return settings.getString("_root_api_url",  getRootApiUrl()) + "/charges"; }
    private String authorizeUrl(Context context) { SharedPreferences settings = context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE); return settings.getString("_root_api_url",  getRootApiUrl()) + "/authorize"; }

    private String confirmationUrl(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);
        // With root R and token T this gives R/charges/T/confirmation; the token check in
        // confirmTransaction keeps T from being null.
        return settings.getString("_root_api_url", getRootApiUrl()) + String.format("/charges/%s/confirmation", token);
    }
}
