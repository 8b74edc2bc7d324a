/*
 * Drives an EMV card reader through one payment at a time: it connects over Bluetooth, queries the
 * reader after connecting, prompts for a card, reacts to card-status events and walks an
 * EmvTransaction from waiting for a card to a reported result. Reader responses arrive as TLV
 * bytes in handleTransactionResponse. That method either hands the card details to the host
 * through onEmvCard and waits for setReadyForProcessing, or finishes the transaction after an
 * approval or decline. The fields transaction, cardState and cardEntryMethod are shared by all
 * device callbacks and decide which prompt is shown and when the result is released. A card
 * presented by any method other than a tap is asked out first, while a tapped card reports at
 * once. Every prompt goes both to the ReaderListener and to the reader's screen, wrapped and
 * centered into 21-character rows.
 */
package com.ralnenor;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.interfaces.CardFlightReaderRequestHandler;
import com.ralnenor.interfaces.CardFlightRequestHandler;
import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlight;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.CardType;
import com.ralnenor.util.Logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class CardReaderController implements CardStateListener, ReaderEventListener, ReaderCommandListener,
Versions.Listener, ReaderStatusListener {
    private Context context;
    private ReaderListener readerListener;
    private BluetoothDevice bluetoothDevice;
    private ReaderType readerType;

    /**
     * Current payment; replaced by startTransaction and startSwipeTransaction and set to null by
     * stopTransaction. Protected so the contactless subclass can read its amount and currency.
     */
    protected EmvTransaction transaction;
    /**
     * Last known card position. updateCardState assigns it only after its side effects, so
     * listeners notified there still see the previous value.
     */
    private CardState cardState;
    /**
     * How the card of the current transaction was presented: reset to NONE when a transaction
     * starts, then set to DIPPED, SWIPED or TAPPED by the path that handles the card.
     */
    private CardEntryMethod cardEntryMethod;
    /**
     * Receives card-state changes; normally this controller itself, but setStateListener can put a
     * one-shot wrapper in front of it.
     */
    private CardStateListener stateListener;
    private boolean connected;
    /**
     * Cleared when the reader reports MPIRestarting, so that the next disconnect triggers a
     * reconnect instead of being passed to the host.
     */
    private boolean shouldAllowDisconnect;
    private Versions versions;
    private CardFlightReaderRequestHandler requestHandler;

    /**
     * Starts with the B500 reader type; a subclass changes it after this constructor returns.
     * Registers with DeviceManager as its listener and tells the host listener to start listening.
     */
    public CardReaderController(Context activityContext, ReaderListener readerListener) {
        context = activityContext;
        this.readerListener = readerListener;
        setReaderType(ReaderType.B500_READER);
        this.stateListener = this;
        connected = false;
        shouldAllowDisconnect = true;
        versions = new Versions(this);
        this.readerListener.startListening();
        DeviceManager.getInstance().setListener(this);
    }

    @Override
    public void initialize(CardFlightReaderRequestHandler requestHandler) {
        this.requestHandler = requestHandler;

        requestBatteryStatus();
        syncSystemClock();
        requestSoftwareInfo();
        requestPedConfig();
    }

    @Override
    public void reset() {
        // A transaction in UNKNOWN state is kept; any other transaction is dropped.
        if (transaction != null && transaction.getState() != TransactionState.UNKNOWN) {
            transaction = null;
        }
        showReadyMessage();
        // shutdown disconnects and runs onDisconnected directly, so the host hears of the
        // disconnect unless a reconnect is pending.
        shutdown();
    }

    @Override
    public void startTransaction(int amount, HashMap<String, Object> metadata) {
        // A previous transaction is dropped, and the reader is told to abort its current action
        // before the new transaction begins.
        if (transaction != null) {
            transaction = null;
            abortActions();
        }
        cardEntryMethod = CardEntryMethod.NONE;
        transaction = new EmvTransaction(context, getReaderType(), amount, metadata);
        // Chooses between dip-or-swipe prompting and swipe-only prompting, depending on whether
        // the reader type is EMV-enabled.
        startCardEntry();
    }

    @Override
    public void setReadyForProcessing(boolean isReady) {
        if (isReady) {
            sendProcessingRequest();
        } else {
            abortActions();
        }
    }

    @Override
    public void startSwipeTransaction() {
        cardEntryMethod = CardEntryMethod.NONE;
        transaction = new EmvTransaction(context, getReaderType());
        transaction.setState(TransactionState.WAITING_FOR_SWIPE);
        displayMessage(CFEMVMessage.USE_MAG_READER);
        checkCardStatus(true);
    }

    @Override
    public void stopTransaction() {
        transaction = null;
        checkCardStatus(false);
    }

    @Override
    public void disconnect() {
        BluetoothManager.getInstance().getConnection().disconnect();
    }

    @Override
    public void connectToDevice(final BluetoothDevice device) {
        // A null device is ignored, so a reconnect attempted before any device was stored does
        // nothing.
        if (device == null) return;

        Logging.info("device: name=" + device.getName() + " address=" + device.getAddress());

        // The response handler is registered before connecting and only logs the payload as text;
        // if the bytes cannot be turned into a string, it logs "unknown".
        BluetoothManager.getInstance().sendCommand(SessionCommands.getInstance(), device.getName(), this, new ResponseHandler() {
            @Override
            public void onSuccess(OnlineResponse onlineResponse) {
                try {
                    Logging.info("received response message: " + new String(onlineResponse.getBytes()));
                } catch (Exception ex) {
                    Logging.info("received response message: unknown");
                }
            }
        });

        BluetoothManager.getInstance().connect(device);

        // Keep a reference for immediate reconnect.
        bluetoothDevice = device;
    }

    @Override
    public void onConnected() {
        Logging.info("connected " + getReaderType().toString());
        connected = true;
        SessionCommands.getInstance().setCardReadingEnabled(false);
        initialize(null);
    }

    @Override
    public void onDisconnected() {
        Logging.info("disconnected shouldAllowDisconnect=" + shouldAllowDisconnect);
        connected = false;
        // Normally the host is told of the disconnect. After an MPIRestarting status, the stored
        // device is reconnected once instead, and the flag is restored so that a later disconnect
        // is reported again.
        if (shouldAllowDisconnect) {
            this.readerListener.onDisconnected();
        } else {
            connectToDevice(bluetoothDevice);
            shouldAllowDisconnect = true;
        }
    }

    @Override
    public void onReaderActive(boolean active) {
        if (!active) {
            this.readerListener.onDisconnected();
        }
    }

    @Override
    public void onKeyPressed(final int key) {
        Logging.info("key pressed: " + key);
    }

    @Override
    public void onCardDataReceived(CardData cardData) {
        Logging.info("transactionState=" + (transaction != null ? transaction.getState() : "null") + "\ncardData: " + cardData.toString());
        // Card data with a chip or contactless status is handled as card entry; any other status
        // is treated as the card being gone.
        if (cardData.getStatus().isChip() || cardData.getStatus().isContactless()) {
            // Only a transaction still waiting for a swipe, dip or tap, or one in fallback, takes
            // card data; any other state ignores it.
            if (transaction != null && (transaction.getState() == TransactionState.WAITING_FOR_SWIPE
                    || transaction.getState() == TransactionState.WAITING_FOR_DIP
                    || transaction.getState() == TransactionState.WAITING_FOR_TAP
                    || transaction.getState() == TransactionState.FALLBACK)) {
                if (cardData.getStatus().isChip()) {
                    // A dip on a reader type without EMV support is reported as DIP_NOT_SUPPORTED
                    // and goes no further.
                    if (!CardFlight.getInstance().readerIsEmvEnabled(getReaderType())) {
                        this.readerListener.onError(CardFlightError.DIP_NOT_SUPPORTED);
                        return;
                    }
                    // Marking the card INSERTED tells the host a dip was detected.
                    updateCardState(CardState.INSERTED);
                    // While only a swipe is accepted (waiting for a swipe, or in fallback), the
                    // inserted card is asked out. Otherwise the contact transaction starts if the
                    // chip is ready, and is aborted into retry or fallback if it is not.
                    if (transaction.getState() == TransactionState.WAITING_FOR_SWIPE
                            || transaction.getState() == TransactionState.FALLBACK) {
                        updateCardState(CardState.WAITING_FOR_REMOVAL);
                    } else {
                        displayMessage(CFEMVMessage.PLEASE_WAIT);
                        this.transaction.setState(TransactionState.WAITING_FOR_DIP);
                        // DIPPED is set before the reader transaction starts, which later keeps
                        // markTapped from relabelling this card as tapped.
                        if (cardData.getStatus().isEmvReady()) {
                            cardEntryMethod = CardEntryMethod.DIPPED;
                            startContactTransaction();
                        } else {
                            abortTransaction();
                        }
                    }
                } else if (cardData.getStatus().isContactless()) {
                    // An EMV-ready card is not accepted through this path while a dip or tap is
                    // expected; the user is told to use the chip reader instead.
                    if (cardData.getStatus().isEmvReady()
                            && (this.transaction.getState() == TransactionState.WAITING_FOR_DIP
                            || this.transaction.getState() == TransactionState.WAITING_FOR_TAP)) {
                        displayMessage(CFEMVMessage.USE_CHIP_READER);
                    } else {
                        // Otherwise a Card is built for the host, with fallback recorded on it
                        // when the transaction state is FALLBACK.
                        Card card = null;
                        boolean isFallback = this.transaction.getState() == TransactionState.FALLBACK;
                        // From track data: the PAN gives the first six digits, the last four
                        // digits and the card type (from its first two digits). The expiration
                        // text is split into its last two and first two characters, parsed as
                        // integers and passed in that order, so "2512" gives 12, then 25.
                        if (cardData.getStatus().hasTrackData()) {
                            card = new Card(cardData.getTrackData().getPan(),
                                            Integer.parseInt(cardData.getTrackData().getExpirationDate().substring(2)),
                                            Integer.parseInt(cardData.getTrackData().getExpirationDate().substring(0, 2)),
                                            "",
                                            "",
                                            cardData.getTrackData().getPan().substring(0, 6),
                                            cardData.getTrackData().getPan().substring(cardData.getTrackData().getPan().length() - 4),
                                            CardType.fromFirstTwo(cardData.getTrackData().getPan().substring(0, 2)),
                                            isFallback);
                        } else if (cardData.getStatus().isUnknownCard()) {
                            // A card the reader could not identify still produces a Card, with
                            // every detail null and the type UNKNOWN_CARD.
                            card = new Card(null, null, null, null, null, null, null, CardType.UNKNOWN_CARD, isFallback);
                        }
                        // With neither track data nor the unknown-card flag, nothing is delivered
                        // to the host.
                        if (card != null) {
                            cardEntryMethod = CardEntryMethod.SWIPED;

                            // The payload is the encrypted text's length in lowercase hex, then
                            // the text, then the KSN. For example, 160 characters of encrypted
                            // text get the prefix "a0". It is attached only when both parts are
                            // present.
                            if (cardData.getEncryptedData() != null && cardData.getKsn() != null) {
                                card.setEncryptedData(getReaderType(), String.format("%s%s%s",
                                        Integer.toString(cardData.getEncryptedData().length(),16),
                                        cardData.getEncryptedData(), cardData.getKsn()));
                            }

                            // Delivers the card and puts the reader's screen back to Ready.
                            readerListener.onCard(card);
                            showReadyMessage();
                        }
                    }
                }
            }
        } else {
            // Removal is reported only once, and not while the transaction is new or still waiting
            // for a swipe or tap.
            if (transaction != null && transaction.getState() != TransactionState.NEW
                    && transaction.getState() != TransactionState.WAITING_FOR_SWIPE
                    && transaction.getState() != TransactionState.WAITING_FOR_TAP
                    && cardState != CardState.REMOVED) {
                updateCardState(CardState.REMOVED);
            }
        }
    }

    @Override
    public void onDeviceStatus(DeviceStatus deviceStatus, String message) {
        Logging.info("device status: " + deviceStatus.getDescription() + "\ns: " + message);
        switch (deviceStatus) {
            // After MPIRestarting, the next onDisconnected reconnects to the stored device instead
            // of notifying the host.
            case MPIRestarting:
                this.shouldAllowDisconnect = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void onBatteryStatus(final BatteryStatus batteryStatus) {
        Logging.info("battery status: " + batteryStatus.getLevel());
    }

    @Override
    public void onBarcodeScanned(String result) {
        Logging.info("barcode scan: " + result);
    }

    @Override
    public void onVersionsSet(Versions handler) {
        Logging.info("all versions set!");
        this.readerListener.onReaderReady(getReaderType());
    }

    @Override
    public void onCardStateChanged(CardState newState) {
        Logging.info("cardState=" + newState + " transactionState=" + transaction.getState());
        // Unknown states are ignored, and so is any change while a tap is still awaited.
        if (newState == CardState.UNKNOWN || transaction.getState() == TransactionState.WAITING_FOR_TAP) {
            return;
        }
        // If the card is pulled while the transaction is online or waiting for the host's
        // go-ahead, the transaction becomes an error with the card-removed message.
        if (transaction.getState() == TransactionState.PENDING || transaction.getState() == TransactionState.WAITING_FOR_CONFIRMATION) {
            transaction.setState(TransactionState.ERROR);
            transaction.setStateAndMessage(TransactionState.ERROR, CFEMVMessage.ICC_CARD_REMOVED);
        }
        // Result path, taken when the card was being asked out or was tapped. Waiting and fallback
        // states show the prompt for the right reader. The three PENDING_ states show the
        // transaction's own message, advance the transaction, and report the result with its
        // charge, signature flag and error. Any other state shows UNKNOWN.
        if (cardState == CardState.WAITING_FOR_REMOVAL || cardEntryMethod == CardEntryMethod.TAPPED) {
            CFEMVMessage message = CFEMVMessage.UNKNOWN;
            boolean isMsgSet = false;
            switch (transaction.getState()) {
                case ERRORED_OUT:
                case FALLBACK:
                    message = CFEMVMessage.USE_MAG_READER;
                    break;
                case WAITING_FOR_DIP:
                    message = CFEMVMessage.USE_CHIP_READER;
                    break;
                case WAITING_FOR_SWIPE:
                    message = CFEMVMessage.USE_MAG_READER;
                    break;
                case PENDING_APPROVAL:
                case PENDING_DENIAL:
                case PENDING_ERROR:
                    message = transaction.getEmvMessage();
                    isMsgSet = true;
                    break;
            }
            displayMessage(message);
            if (isMsgSet) {
                transaction.advanceState(); // force advance to final approval/ decline/ error state
                this.readerListener.onTransactionResult(message,
                                                        transaction.getCharge(),
                                                        transaction.getSignatureRequired(),
                                                        transaction.getError());
            }
        } else if (transaction.getState() == TransactionState.WAITING_FOR_DIP) {
            // While a dip is expected and the card is inserted, the chip-reader prompt is shown
            // again; no result is reported.
            if (cardState == CardState.INSERTED) {
                displayMessage(CFEMVMessage.USE_CHIP_READER);
            }
        } else {
            // Any other removal ends the payment for the host: an error carrying the card-removed
            // message and the DECLINED code, with no charge.
            displayMessage(CFEMVMessage.ICC_CARD_REMOVED);
            this.readerListener.onTransactionResult(CFEMVMessage.ICC_CARD_REMOVED,
                                                    null,
                                                    false,
                                                    new CardFlightError(CFEMVMessage.ICC_CARD_REMOVED.getMessage(),
                                                                        CardFlightError.DECLINED.getCode()));
        }
    }

    /**
     * Turns the reader's card-status checking on or off; both callbacks only log the outcome.
     */
    protected void checkCardStatus(boolean isEnabled) {
        DeviceManager.getInstance().checkCardStatus(isEnabled, new DeviceCallback() {
            @Override
            public void onSuccess() {
                Logging.info("checking for card status changes");
            }

            @Override
            public void onFailure() {
                Logging.info("Error - failed to check for card status changes");
            }
        });
    }

    /**
     * A battery level of 20 or less triggers onBatteryLow: 20 does, 21 does not. A failed request
     * is only logged.
     */
    private void requestBatteryStatus() {
        DeviceManager.getInstance().getBatteryStatus(new BatteryCallback() {
            @Override
            public void onSuccess(int status, int level) {
                Logging.info(String.format(Locale.US, "Battery Status: %d%s", level, "%"));
                if (level <= 20) readerListener.onBatteryLow();
            }

            @Override
            public void onFailure() {
                Logging.info("Error - failed to get battery status");
            }
        });
    }

    private void syncSystemClock() {
        DeviceManager.getInstance().getSystemClock(new ClockCallback() {
            @Override
            public void onSuccess(Date date) {
                Date newDate = new Date();
                // The reader clock is rewritten only when it differs from the phone clock by more
                // than 10000 ms: 12 s off is corrected, 8 s off is left alone. The new time is
                // read again when it is set.
                if (Math.abs(date.getTime() - newDate.getTime()) > 10000) {
                    Logging.info("setting system clock");
                    setSystemClock(new Date());
                }
            }

            @Override
            public void onFailure() {
                Logging.info("Error - failed to get system clock");
            }
        });
    }

    private void setSystemClock(Date date) {
        DeviceManager.getInstance().setSystemClock(date, new DeviceCallback() {
            @Override
            public void onSuccess() {
                Logging.info("set system clock");
            }

            @Override
            public void onFailure() {
                Logging.info("Error - failed to set system clock");
            }
        });
    }

    private void requestSoftwareInfo() {
        DeviceManager.getInstance().getSoftwareInfo(new SoftwareInfoCallback() {
            @Override
            public void onSuccess(SoftwareInfo softwareInfo) {
                Logging.info("Software Info: " + softwareInfo.toString());
                // Firmware version and serial number go into Versions, which counts toward the
                // ready report.
                versions.setFirmwareVersion(softwareInfo.getFirmwareVersion());
                versions.setSerialNumber(softwareInfo.getSerialNumber());
            }

            @Override
            public void onFailure() {
                Logging.info("Error - failed to get software info");
            }
        });
    }

    private void requestPedConfig() {
        DeviceManager.getInstance().getPedConfig(new PedConfigCallback() {
            @Override
            public void onSuccess(HashMap<String, String> pedConfig) {
                Logging.info("PED Config: " + new JSONObject(pedConfig));
                versions.setPedConfig(pedConfig);
            }

            @Override
            public void onFailure() {
                Logging.info("Error - failed to get PED config");
                // If the PED config cannot be read, the reader is hard reset instead of waiting
                // for Versions.
                hardReset();
            }
        });
    }

    /**
     * The host is told that the reader is ready whether the reset succeeds or fails.
     */
    private void hardReset() {
        Logging.info("hard reset requested");
        DeviceManager.getInstance().hardReset(new DeviceCallback() {
            @Override
            public void onSuccess() {
                Logging.info("system was hard reset");
                readerListener.onReaderReady(getReaderType());
            }

            @Override
            public void onFailure() {
                Logging.info("Error - failed to hard reset system");
                readerListener.onReaderReady(getReaderType());
            }
        });
    }

    private void showMessage(String message) {
        // The text is wrapped into 21-character rows and then centered before it is sent to the
        // reader; the logs show the formatted text.
        final String wrapped = centerText(wrapLines(message));
        DeviceManager.getInstance().showMessage(wrapped, new DeviceCallback() {
            @Override
            public void onSuccess() {
                Logging.info("showing message: " + (wrapped != null ? wrapped : "null"));
            }

            @Override
            public void onFailure() {
                Logging.info("Error - failed to show message: " + (wrapped != null ? wrapped : "null"));
            }
        });
    }

    private void startContactTransaction() {
        // On a reader type without EMV, nothing happens here. Otherwise the reader's contact
        // purchase starts for the transaction's amount and currency. Its response goes to
        // handleTransactionResponse, and a failure to start aborts into card removal plus retry or
        // fallback.
        if (CardFlight.getInstance().readerIsEmvEnabled(this.getReaderType())) {
            DeviceManager.getInstance().startTransaction(TransactionType.Purchase,
                    transaction.getAmount(),
                    transaction.getCurrencyCode(),
                    new TransactionCallback() {
                        @Override
                        public void onSuccess(byte[] responseBytes) {
                            Logging.info("Contact transaction bytes received");
                            handleTransactionResponse(responseBytes);
                        }

                        @Override
                        public void onFailure() {
                            Logging.info("Error - failed to start transaction");
                            abortTransaction();
                        }
                    });
        }
    }

    protected void handleTransactionResponse(byte[] responseBytes) {
        // A missing or empty response is ignored.
        if (responseBytes == null || responseBytes.length == 0) {
            return;
        }

        List<TlvElement> tlvList = TlvCodec.decode(responseBytes);
        Logging.info("TemplateType: " + TemplateType.fromTlvs(tlvList) + "\nTLV: " + String.valueOf(tlvList));

        // The decoded template type picks the next step; any template type not listed falls
        // through with no action.
        switch (TemplateType.fromTlvs(tlvList)) {
            // The reader wants online authorization: the card details are captured and passed to
            // the host through onEmvCard. The flow resumes when setReadyForProcessing(true) is
            // called.
            case ONLINE_AUTHORIZATION_REQUIRED:
                OnlineResponse onlineResponse = OnlineResponse.fromBytes(responseBytes);
                handleOnlineAuthorization(onlineResponse, tlvList);
                break;
            // An approval from the reader is first confirmed with the host service before the
            // result is released.
            case TRANSACTION_APPROVED:
                confirmOnline();
                break;
            // Declined: a charge that already has a token is voided with the TLV text attached,
            // then the transaction finishes as a denial.
            case TRANSACTION_DECLINED:
                if (this.transaction != null && this.transaction.getToken() != null) {
                    this.transaction.voidCharge(this.transaction.getToken(), buildTlvString(tlvList));
                }
                markTapped();
                this.transaction.setState(TransactionState.PENDING_DENIAL);
                finishTransaction(true);
                break;
        }
    }

    private void handleOnlineAuthorization(OnlineResponse onlineResponse, List<TlvElement> tlvList) {
        // Runs only while the transaction has no last four yet. A repeated online-authorization
        // request for the same transaction is skipped.
        if (this.transaction != null && (this.transaction.getLastFour() == null || this.transaction.getLastFour().isEmpty())) {
            Logging.info("ResponseMessage: isSuccess=" + onlineResponse.isSuccess() + " getSw=" + onlineResponse.getSw());

            // The entry is marked as tapped only if no dip or swipe was recorded.
            markTapped();

            TlvElement maskedPan = TlvUtils.findTag(tlvList, TagKind.Masked_PAN);
            TlvElement iccMaskedTrack2 = TlvUtils.findTag(tlvList, TagKind.ICC_Masked_Track_2);
            TlvElement alternativeMaskedTrack2 = TlvUtils.findTag(tlvList, TagKind.Alternative_Masked_Track_2);

            // The PAN text comes from the masked PAN tag if there is one. If not, it comes from a
            // masked track 2 cut at its first 'd', or failing that at '='; "123456******7890d2512"
            // yields "123456******7890". With no separator, or none of these tags, the text stays
            // empty.
            String panText = "";

            if (maskedPan != null) {
                panText = maskedPan.getText();
            } else if (iccMaskedTrack2 != null) {
                int i = iccMaskedTrack2.getText().indexOf("d");
                if (i < 0) i = iccMaskedTrack2.getText().indexOf("=");
                if (i >= 0) panText = iccMaskedTrack2.getText().substring(0, i);
            } else if (alternativeMaskedTrack2 != null) {
                int i = alternativeMaskedTrack2.getText().indexOf("d");
                if (i < 0) i = alternativeMaskedTrack2.getText().indexOf("=");
                if (i >= 0) panText = alternativeMaskedTrack2.getText().substring(0, i);
            }

            this.transaction.setTapMode(this.cardEntryMethod == CardEntryMethod.TAPPED);
            this.transaction.setFirstSix(Card.getFirstSixFrom(panText));
            this.transaction.setLastFour(Card.getLastFourFrom(panText));
            this.transaction.setCardTypeName(CardType.fromFirstTwo(panText).getName());
            // The transaction stores the TLVs as hex text and waits for the host's confirmation.
            this.transaction.setEmvData(buildTlvString(tlvList));
            this.transaction.setState(TransactionState.WAITING_FOR_CONFIRMATION);
            this.readerListener.onEmvCard(this.transaction.getFirstSix(), this.transaction.getLastFour(), this.transaction.getCardTypeName());
        } else {
            Logging.info("skipping onlineAuthorizationRequired");
        }
    }

    private void continueTransaction(List<TlvElement> tlvElements) {
        // The TLVs are copied into a fresh list, which is empty when the host returned none. The
        // reader's answer comes back through handleTransactionResponse.
        List<TlvElement> list = new ArrayList<>();
        if (tlvElements != null) {
            list.addAll(tlvElements);
        }
        DeviceManager.getInstance().continueTransaction(list, new ContinueCallback() {
            @Override
            public void onSuccess(byte[] responseBytes) {
                handleTransactionResponse(responseBytes);
            }

            @Override
            public void onFailure() {
                Logging.info("Error - failed to continue transaction");
                // The host's charge is voided and the transaction ends in error, like a decline.
                transaction.voidCharge(transaction.getToken(), null);
                transaction.setState(TransactionState.PENDING_ERROR);
                finishTransaction(true);
            }
        });
    }

    /**
     * Tells the reader to stop its current action; both outcomes are only logged.
     */
    private void abortActions() {
        DeviceManager.getInstance().abortActions(new DeviceCallback() {
            @Override
            public void onSuccess() {
                Logging.info("aborted actions");
            }

            @Override
            public void onFailure() {
                Logging.info("Error - unable to abort actions");
            }
        });
    }

    /**
     * Every prompt goes to two places: the host listener gets the enum value, and the reader's
     * screen gets the formatted text.
     */
    protected void displayMessage(CFEMVMessage message) {
        this.readerListener.onEmvMessage(message);
        showMessage(message.getMessage());
    }

    protected void startCardEntry() {
        // The contactless subclass overrides this method. An EMV reader turns on card-status
        // checking, prompts for dip or swipe and waits for a dip. Any other reader goes to
        // startSwipeTransaction, which replaces this.transaction with one that has no amount.
        if (CardFlight.getInstance().readerIsEmvEnabled(this.getReaderType())) {
            checkCardStatus(true);
            displayMessage(CFEMVMessage.DIP_OR_SWIPE);
            this.transaction.setState(TransactionState.WAITING_FOR_DIP);
        } else {
            startSwipeTransaction();
        }
    }

    public void setReaderType(ReaderType readerType) {
        Logging.info("readerType=" + readerType);
        this.readerType = readerType;
    }

    @Override
    public void notifyReaderConnected(boolean connected, CardFlightError error, CardFlightDeviceHandler deviceHandler) {
        // Forwards only when a handler is given; with a null handler nothing happens.
        if (deviceHandler != null) deviceHandler.readerIsConnected(connected, error);
    }

    protected ReaderType getReaderType() {
        Logging.info("readerType=" + this.readerType);
        return this.readerType;
    }

    private void showReadyMessage() {
        showMessage("Ready");
    }

    private void shutdown() {
        // onDisconnected is called here directly rather than waiting for the connection to report
        // the disconnect.
        disconnect();
        onDisconnected();
    }

    private void updateCardState(CardState newState) {
        Logging.info("cardState=" + newState);
        // The side effects run before cardState is assigned. In the REMOVED case, the state
        // listener therefore receives the previous state, e.g. WAITING_FOR_REMOVAL, which
        // onCardStateChanged uses to release a pending result. Removal is not reported for a
        // tapped card or when no entry method is set.
        switch(newState) {
            case WAITING_FOR_REMOVAL:
                displayMessage(CFEMVMessage.REMOVE_CARD);
                break;
            case REMOVED:
                Logging.info("cardEntryMethod=" + (cardEntryMethod == null ? "null" : cardEntryMethod));
                if (cardEntryMethod != null && cardEntryMethod != CardEntryMethod.TAPPED) {
                    this.readerListener.onEmvCardRemoved();
                    notifyStateListener(cardState);
                }
                break;
            case INSERTED:
                this.readerListener.onDipDetected();
                break;
            default:
                break;
        }
        cardState = newState;
        Logging.info("cardState(set)=" + cardState);
    }

    private void notifyStateListener(CardState newState) {
        stateListener.onCardStateChanged(newState);
    }

    /**
     * Expects text whose length is a multiple of lineLength, as wrapLines produces. Each
     * 21-character row is trimmed and re-padded with half its spare spaces on each side, the odd
     * space going after. For example, "Ready" plus 16 spaces becomes 8 spaces, "Ready", 8 spaces.
     */
    public String centerText(String subject) {
        if (subject == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        int offset;
        int topSpaces;
        int bottomSpaces;

        for (int lineIndex = 0; lineIndex < subject.length(); lineIndex += lineLength) {
            String line = subject.substring(lineIndex, lineIndex + lineLength);
            offset = line.length() - line.trim().length();
            topSpaces = offset / 2;
            bottomSpaces = offset / 2 + offset % 2;
            result.append(spaces(topSpaces)).append(line.trim()).append(spaces(bottomSpaces));
        }

        // one- and two-line messages get blank lines prepended (falls through on purpose)
        switch(result.length()) {
            // Falling through gives one row two blank rows in front and two rows one blank row, so
            // both end up three rows tall with the text at the bottom; "Ready" ends up 63
            // characters long.
            case lineLength:
                result = prependPadding(result);
            case lineLength * 2:
                result = prependPadding(result);
            default:
                return result.toString();
        }
    }

    /**
     * Concatenates each tag in the order of TagList.getDisplayTags, re-encoded as uppercase hex.
     * Tags missing from the list add nothing, so the result can be empty.
     */
    private String buildTlvString(List<TlvElement> tlvList) {
        StringBuilder message = new StringBuilder();
        for (TagKind t : TagList.getDisplayTags()) {
            message.append(formatTag(tlvList, t));
        }
        return message.toString();
    }

    /**
     * Re-encodes one tag and its value through TlvCodec and prints each byte as two uppercase hex
     * digits, e.g. 0x9F becomes "9F".
     */
    private String formatTag(List<TlvElement> tlvList, TagKind tagKind) {
        StringBuilder tagValue = new StringBuilder();
        TlvElement t = TlvUtils.findTag(tlvList, tagKind);
        try {
            if (t != null) {
                for (byte b : TlvCodec.encodeTlv(tagKind, t.getValue())) {
                    tagValue.append(String.format("%02X", b));
                }
            }
        } catch (NullPointerException ex) { }
        return tagValue.toString();
    }

    private void sendProcessingRequest() {
        // Shows PROCESSING and has the transaction send its data online. A reply message is hex
        // text, decoded into TLVs for the reader; a null reply continues with an empty list.
        displayMessage(CFEMVMessage.PROCESSING);
        this.transaction.onlineProcessTlv(new ResponseCallback() {
            @Override
            public void onSuccess(String message) {
                if (message == null) {
                    continueTransaction((List<TlvElement>) null);
                } else {
                    List<TlvElement> tlvMessage = TlvCodec.decode(HexUtil.decode(message));
                    continueTransaction(tlvMessage);
                }
            }

            @Override
            public void onError(CardFlightError error) {
                // A failed online request stops the reader, voids the charge by token and reports
                // the error.
                abortActions();
                transaction.voidCharge(transaction.getToken(), null);
                readerListener.onError(error);
            }
        });
    }

    private void confirmOnline() {
        // Success marks a pending approval and keeps card-status checking on, so a later removal
        // can release the result. Failure marks a pending denial and turns checking off.
        this.transaction.sendConfirmation(new CardFlightRequestHandler() {
            @Override
            public void requestSuccessful(JSONObject jsonObject) {
                Logging.info("confirmOnline: success");
                transaction.setState(TransactionState.PENDING_APPROVAL);
                finishTransaction(true);
                checkCardStatus(true);
            }

            @Override
            public void requestFailed(CardFlightError cardFlightError, JSONObject jsonObject) {
                Logging.info("confirmOnline: error: " + cardFlightError.getMessage());
                transaction.setState(TransactionState.PENDING_DENIAL);
                finishTransaction(true);
                checkCardStatus(false);
            }
        });
    }

    private void finishTransaction(boolean isAuthorized) {
        Logging.info("cardState=" + cardState + " cardMethod=" + cardEntryMethod + " transactionState=" + this.transaction.getState());
        // A tapped card has nothing to remove, so the state listener runs at once and
        // onCardStateChanged reports the result.
        if (cardEntryMethod == CardEntryMethod.TAPPED) {
            notifyStateListener(cardState);
        } else {
            Logging.debug("waiting to give transaction result until card removed");
            // For other entry methods, the result is shown only if the card is already out. If it
            // is still in, the user is asked to remove it, and the removal event releases the
            // result later. An UNKNOWN card state waits silently.
            if (isAuthorized) {
                switch (cardState) {
                    case REMOVED:
                        displayMessage(this.transaction.getEmvMessage());
                        this.readerListener.onTransactionResult(this.transaction.getEmvMessage(),
                                                                this.transaction.getCharge(),
                                                                this.transaction.getSignatureRequired(),
                                                                this.transaction.getError());
                        break;
                    case WAITING_FOR_REMOVAL:
                    case INSERTED:
                        updateCardState(CardState.WAITING_FOR_REMOVAL);
                        break;
                    case UNKNOWN:
                        break;
                }
            } else {
                // Not authorized: cardState is forced to WAITING_FOR_REMOVAL around a REMOVED
                // update, so the listener takes its removal path. A one-shot listener is then
                // installed that restarts card entry on the next state change and afterwards hands
                // back to this controller.
                cardState = CardState.WAITING_FOR_REMOVAL;
                updateCardState(CardState.REMOVED);
                cardState = CardState.WAITING_FOR_REMOVAL;
                setStateListener(new CardStateListener() {
                    @Override
                    public void onCardStateChanged(CardState newState) { startCardEntry(); }
                }, this);
            }
        }
    }

    private void abortTransaction() {
        // Asks for the card to be removed and lets the transaction choose between another dip
        // attempt and fallback.
        updateCardState(CardState.WAITING_FOR_REMOVAL);
        this.transaction.retryDipOrFallback();
    }

    private void setStateListener(final CardStateListener listener, final CardStateListener forReset) {
        // After its first call, the wrapper replaces itself with one around forReset; with
        // forReset null, the wrapper forwards every call for good. This gives finishTransaction a
        // listener that fires once before control returns to this controller.
        this.stateListener = new CardStateListener() {
            @Override
            public void onCardStateChanged(CardState newState) {
                listener.onCardStateChanged(newState);
                if (forReset != null) {
                    setStateListener(forReset, null);
                }
            }
        };
    }

    private void markTapped() {
        // Only a transaction with no recorded entry method is marked tapped, so a dipped card
        // keeps DIPPED; cardState becomes TAPPED at the same time.
        if (cardEntryMethod != CardEntryMethod.NONE) {
            return;
        }
        cardState = CardState.TAPPED;
        cardEntryMethod = CardEntryMethod.TAPPED;
    }

    /**
     * Row width in characters shared by wrapping and centering; each input line is capped at four
     * rows, 84 characters.
     */
    private final int lineLength = 21;

    private String wrapLines(String subject) {
        if (subject == null) {
            return null;
        }
        // Each newline-separated line is wrapped on its own, so every line starts on a fresh row.
        String[] lines = subject.trim().split("\n");
        StringBuilder result = new StringBuilder();
        for (String s : lines) {
            result.append(wrapLine(s));
        }
        return result.toString();
    }

    private String wrapLine(String subject) {
        if (subject == null) {
            return null;
        }
        String[] words = subject.trim().split(" ");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            int remainder = result.length() % lineLength;
            // A word fits with its trailing space if room is left after it; e.g. at column 10, a
            // 5-letter word plus its space reaches column 16.
            if (remainder + word.length() + 1 < lineLength) {
                result.append(word).append(' ');
            } else if (remainder + word.length() == lineLength){
                result.append(word);
            } else {
                // Otherwise the row is padded out and the word starts the next row; at column 16,
                // a 4-letter word first gets 5 spaces of padding.
                result.append(spaces(lineLength - (result.length() % lineLength))).append(word).append(' ');
            }
        }
        // Pads the last row so the length is a multiple of 21, which centerText relies on.
        if (result.length() % lineLength > 0) {
            result.append(spaces(lineLength - (result.length() % lineLength)));
        }
        // Anything past four rows is cut off.
        if (result.length() > lineLength * 4) {
            result.delete(lineLength * 4, result.length());
        }
        return result.toString();
    }

    private StringBuilder prependPadding(StringBuilder message) {
        message.insert(0, spaces(lineLength));
        return message;
    }

    private char[] spaces(int number) {
        char[] blanks = new char[number];
        Arrays.fill(blanks, ' ');
        return blanks;
    }
}
