package com.ralnenor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Stand-in for the rambler (A100) audio-jack reader and its driver library, with only what
 * RamblerReader uses. start() reads the reader's KSN, restart() listens for a swipe, and a swipe is
 * decoded into the map RamblerReader reads. Callbacks reach the ReaderListener on the main looper.
 *
 * Device side, for tests and the example: {@link #plugIn(boolean)} and {@link #swipe}.
 */
public class CardReader {

    /** The driver's callbacks. */
    public interface ReaderListener {
        void onKsnReceived(String ksn);

        void onSwipeDetected();

        void onDecodeCompleted(HashMap<String, String> decodeData);

        void onDecodeError(ReaderError error);

        void onReaderError(String error);

        void onInterrupted();

        void onNoDeviceDetected();

        void onReaderReady();

        void onWaitingForSwipe();

        void onWaitingForDevice();

        void onDevicePluggedIn();

        void onDeviceUnplugged();
    }

    public enum ReaderState {
        STATE_IDLE,
        STATE_WAITING_FOR_SWIPE
    }

    public enum ReaderError {
        DECODE_SWIPE_FAIL,
        DECODE_UNKNOWN_ERROR
    }

    /** The fixed part of the reader's key serial number; the last five digits count swipes. */
    private static final String KSN_PREFIX = "FFFF9876543210E";

    private static boolean plugged;
    private static CardReader current;
    private static int swipes;

    private final ReaderListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ReaderState state = ReaderState.STATE_IDLE;
    private boolean closed;

    public CardReader(Context context, ReaderListener listener) {
        this.listener = listener;
        current = this;
    }

    /** Device side: a rambler is put into (true) or taken out of (false) the audio jack. */
    public static void plugIn(boolean in) {
        plugged = in;
        final CardReader reader = current;
        if (!in && reader != null) {
            reader.post(reader.listener::onDeviceUnplugged);
        }
    }

    /**
     * Device side: a card is swiped while the reader listens. A null PAN is a swipe that cannot be
     * decoded. After a swipe the reader is idle again.
     */
    public static void swipe(String pan, String expiry, String name) {
        final CardReader reader = current;
        if (reader == null || reader.state != ReaderState.STATE_WAITING_FOR_SWIPE) {
            return;
        }
        reader.state = ReaderState.STATE_IDLE;
        if (pan == null) {
            reader.post(() -> reader.listener.onDecodeError(ReaderError.DECODE_SWIPE_FAIL));
            return;
        }
        swipes++;
        final HashMap<String, String> data = new HashMap<>();
        data.put("maskedPAN", pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "X") + pan.substring(pan.length() - 4));
        data.put("expiryDate", expiry);
        data.put("cardHolderName", name);
        data.put("encTracks", HexUtil.toHex((";" + pan + "=" + expiry + "101?").getBytes(StandardCharsets.US_ASCII)));
        data.put("ksn", ksn());
        reader.post(() -> {
            reader.listener.onSwipeDetected();
            reader.listener.onDecodeCompleted(data);
        });
    }

    private static String ksn() {
        return KSN_PREFIX + String.format("%05X", swipes);
    }

    /** The stand-in draws no power of its own, so power saving changes nothing. */
    public void setPowerSave(boolean on) {
    }

    public ReaderState getState() {
        return state;
    }

    public boolean isActive() {
        return plugged && !closed;
    }

    /** Powers the reader up to read its KSN; it is idle again after answering. */
    public void start() {
        post(() -> {
            if (plugged) {
                listener.onKsnReceived(ksn());
            } else {
                listener.onNoDeviceDetected();
            }
        });
    }

    public void stop() {
        state = ReaderState.STATE_IDLE;
    }

    /** Listens for a swipe. */
    public void restart() {
        if (!plugged) {
            post(listener::onNoDeviceDetected);
            return;
        }
        state = ReaderState.STATE_WAITING_FOR_SWIPE;
        post(listener::onWaitingForSwipe);
    }

    public void close() {
        closed = true;
        state = ReaderState.STATE_IDLE;
        if (current == this) {
            current = null;
        }
    }

    private void post(final Runnable event) {
        handler.post(() -> {
            if (!closed) {
                event.run();
            }
        });
    }
}
