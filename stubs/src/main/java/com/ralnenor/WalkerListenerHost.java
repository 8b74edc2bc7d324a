package com.ralnenor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralnenor.interfaces.CardFlightReaderRequestHandler;
import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.CardType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the walker (A200) audio-jack EMV reader and its host library. It answers a
 * connection check (serial number, auto-config when the listener has it, connected), swipes, the
 * steps of an EMV transaction with the chip card in its slot, and its CAPK list. Callbacks reach
 * the WalkerListener on the main looper.
 *
 * Device side, for tests and the example: {@link #plugIn(boolean)}, {@link #swipe} and
 * {@link #dip}.
 */
public class WalkerListenerHost {

    /** The walker's callbacks: ReaderListener's public callbacks. */
    public interface WalkerListener {
        void onDisconnected();

        void onCard(Card card);

        void onError(CardFlightError error);

        void onEmvAmountRequested();

        void onAidSelectionRequested(ArrayList<String> appNames);

        void onEmvCard(String first6, String last4, String cardName);

        boolean hasAutoConfig();

        void onReadyToSwipe();

        void onAutoConfigUpdate(int progress);

        void onAutoConfigFinished();

        void onAutoConfigFailed();

        void onSerialNumber(String num);

        void onSwipeFailed();

        void onSwipeTimeout();

        void onBatteryLow();

        void onConnected();

        void onEmvMessage(CFEMVMessage message);

        void onReaderStateUpdated(ReaderStateInfo readerStateInfo);

        void onCapkList(List<CapkEntry> caps);

        void onEmvCardRemoved();

        void onDipDetected();

        void onEmvCardRequireDip();

        void onTransactionResult(CFEMVMessage message, Charge charge, Boolean needSignature, CardFlightError error);

        void onVaultId(String vaultID);
    }

    private static final String SERIAL = "WK2000123456";
    private static final long SWIPE_TIMEOUT_MS = 20000;
    private static final List<CapkEntry> KEYS = Arrays.asList(new CapkEntry("A000000003", 0x92), new CapkEntry("A000000004", 0xF1));

    private static boolean plugged;
    private static WalkerListenerHost current;
    /** The card in the chip slot: its PAN, then its application names; null when empty. */
    private static String[] chip;

    private final WalkerListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable swipeTimer = new Runnable() {
        @Override
        public void run() {
            swiping = false;
            listener.onSwipeTimeout();
        }
    };
    private boolean open;
    private boolean swiping;
    private boolean swipeTimeoutOn = true;
    private boolean inTransaction;
    private boolean waitingForDip;

    public WalkerListenerHost(Context context, WalkerListener listener) {
        this.listener = listener;
        current = this;
    }

    /** Device side: a walker is put into (true) or taken out of (false) the audio jack. */
    public static void plugIn(boolean in) {
        plugged = in;
        final WalkerListenerHost host = current;
        if (!in && host != null) {
            host.post(host.listener::onDisconnected);
        }
    }

    /** Device side: a card is swiped while the walker waits for one; a null PAN cannot be read. */
    public static void swipe(String pan, String expiry, String name) {
        final WalkerListenerHost host = current;
        if (host == null || !host.swiping) {
            return;
        }
        host.stopSwipe();
        if (pan == null) {
            host.post(host.listener::onSwipeFailed);
            return;
        }
        String first6 = pan.substring(0, 6);
        String last4 = pan.substring(pan.length() - 4);
        final Card card = new Card("**** **** ****" + last4, Integer.valueOf(expiry.substring(2, 4)), Integer.valueOf(expiry.substring(0, 2)),
                "", name, first6, last4, CardType.fromFirstTwo(pan), false);
        card.setEncryptedData(ReaderType.A200_READER, HexUtil.toHex((";" + pan + "=" + expiry + "101?").getBytes(StandardCharsets.US_ASCII)));
        host.post(() -> host.listener.onCard(card));
    }

    /**
     * Device side: a chip card with the given PAN and application names goes into the slot, or,
     * for a null PAN, the card comes out.
     */
    public static void dip(String pan, String... applications) {
        boolean wasIn = chip != null;
        chip = null;
        if (pan != null) {
            chip = new String[applications.length + 1];
            chip[0] = pan;
            System.arraycopy(applications, 0, chip, 1, applications.length);
        }
        final WalkerListenerHost host = current;
        if (pan == null && wasIn && host != null) {
            host.post(host.listener::onEmvCardRemoved);
        } else if (pan != null && host != null && host.waitingForDip) {
            host.waitingForDip = false;
            host.readChip(chip);
        }
    }

    public void connect() {
        open = true;
    }

    public boolean isConnected() {
        return open && plugged;
    }

    /** Reads the serial number, runs the auto-config when the listener has a handler, connects. */
    public void checkConnection() {
        post(() -> {
            if (!plugged) {
                listener.onError(CardFlightError.DEVICE_TIMEOUT);
                return;
            }
            listener.onSerialNumber(SERIAL);
            if (listener.hasAutoConfig()) {
                for (int progress = 0; progress <= 100; progress += 25) {
                    listener.onAutoConfigUpdate(progress);
                }
                listener.onAutoConfigFinished();
            }
            listener.onConnected();
        });
    }

    public void destroy() {
        open = false;
        handler.removeCallbacksAndMessages(null);
        if (current == this) {
            current = null;
        }
    }

    public void startSwipe() {
        swiping = true;
        post(listener::onReadyToSwipe);
        handler.removeCallbacks(swipeTimer);
        if (swipeTimeoutOn) {
            handler.postDelayed(swipeTimer, SWIPE_TIMEOUT_MS);
        }
    }

    public void stopSwipe() {
        swiping = false;
        handler.removeCallbacks(swipeTimer);
    }

    public void setSwipeTimeoutOverride(boolean timeoutOn) {
        swipeTimeoutOn = timeoutOn;
    }

    public void getCapkList(CardFlightReaderRequestHandler requestHandler) {
        post(() -> listener.onCapkList(KEYS));
    }

    public void updateCapk(CardFlightReaderRequestHandler requestHandler) {
        post(() -> listener.onReaderStateUpdated(new ReaderStateInfo("CAPK up to date: " + KEYS)));
    }

    public void sendEmvCommand(int command) {
        post(() -> listener.onReaderStateUpdated(new ReaderStateInfo("command " + command + " done")));
    }

    public void beginEmvTransaction(int transactionType, HashMap tags) {
        inTransaction = true;
        post(listener::onEmvAmountRequested);
    }

    /**
     * Takes the amount and reads the chip card in the slot: dip detected, the application choice
     * when the card has several, then the card; without a card it asks for one and reads the card
     * when it is dipped.
     */
    public void setTransactionAmount(double amount) {
        if (!inTransaction) {
            return;
        }
        if (chip == null) {
            waitingForDip = true;
            post(listener::onEmvCardRequireDip);
            return;
        }
        readChip(chip);
    }

    private void readChip(final String[] card) {
        post(() -> {
            listener.onDipDetected();
            if (card.length > 2) {
                listener.onAidSelectionRequested(new ArrayList<>(Arrays.asList(card).subList(1, card.length)));
            }
            String pan = card[0];
            listener.onEmvCard(pan.substring(0, 6), pan.substring(pan.length() - 4), CardType.fromFirstTwo(pan).getName());
        });
    }

    /** Ends the transaction: approved when it went online, declined offline. */
    public void processTransaction(boolean online) {
        inTransaction = false;
        waitingForDip = false;
        post(() -> listener.onTransactionResult(online ? CFEMVMessage.APPROVED : CFEMVMessage.DECLINED, null, false,
                online ? null : CardFlightError.DECLINED));
    }

    private void post(final Runnable event) {
        handler.post(() -> {
            if (open) {
                event.run();
            }
        });
    }
}
