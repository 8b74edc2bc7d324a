package com.ralnenor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the shuttle audio-jack reader and its driver library. It loads the XML config (or a
 * stored profile), then answers onConnected when a shuttle is plugged in and onTimeout when none
 * answers; a config it cannot read ends in onFailure. Callbacks reach the ReaderCallback on the main
 * looper, as the driver delivers them.
 *
 * Device side, for tests and the example: {@link #plugIn(boolean)} and {@link #swipe}.
 */
public class ShuttleDriver {

    /** The reader's serial number, which heads every card data text. */
    private static final String SERIAL = "SH00012345";

    private static boolean plugged;
    private static ShuttleDriver current;

    private final ReaderCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable swipeTimer = new Runnable() {
        @Override
        public void run() {
            swiping = false;
            callback.onTimeout("swipe timed out");
        }
    };
    private boolean enabled;
    private boolean registered;
    private boolean connected;
    private boolean swiping;
    private int swipeTimeout;
    private String configPath;
    private Integer configTimeout;

    public ShuttleDriver(ReaderCallback callback, Context context) {
        this.callback = callback;
        current = this;
    }

    /** Device side: a shuttle is put into (true) or taken out of (false) the audio jack. */
    public static void plugIn(boolean in) {
        plugged = in;
        final ShuttleDriver driver = current;
        if (!in && driver != null && driver.connected) {
            driver.connected = false;
            driver.post(driver.callback::onDisconnected);
        }
    }

    /**
     * Device side: a card is swiped while the driver waits for one. The driver hands on its text:
     * serial number, track 1 ("%B" PAN "^" name "^" YYMM service code). A null PAN is a swipe the
     * head could not read, which comes as the error track "%E?".
     */
    public static void swipe(String pan, String expiry, String name) {
        final ShuttleDriver driver = current;
        if (driver == null || !driver.swiping) {
            return;
        }
        driver.stopSwipe();
        String text = pan == null ? "%E?" : SERIAL + "%B" + pan + "^" + name + "^" + expiry + "101?";
        final byte[] data = text.getBytes(StandardCharsets.US_ASCII);
        driver.post(() -> driver.callback.onCardData((byte) 0, data));
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Seconds a swipe request waits for a card; 0 waits without end. */
    public void setSwipeTimeout(int seconds) {
        swipeTimeout = seconds;
    }

    public void registerListener() {
        registered = true;
    }

    public void unregisterListener() {
        registered = false;
    }

    public void release() {
        connected = false;
        handler.removeCallbacksAndMessages(null);
        if (current == this) {
            current = null;
        }
    }

    /** Asks for a swipe; only a connected reader answers with onSwipeRequest. */
    public void startSwipe() {
        if (!connected) {
            return;
        }
        swiping = true;
        post(callback::onSwipeRequest);
        handler.removeCallbacks(swipeTimer);
        if (swipeTimeout > 0) {
            handler.postDelayed(swipeTimer, swipeTimeout * 1000L);
        }
    }

    public void stopSwipe() {
        swiping = false;
        handler.removeCallbacks(swipeTimer);
    }

    /** Applies a stored profile instead of the config (on a background thread), then connects. */
    public void loadProfile(ReaderProfile profile) {
        if (profile.getSettings() == null || profile.getSettings().isEmpty()) {
            throw new IllegalArgumentException("empty profile");
        }
        post(this::answer);
    }

    public void setConfigPath(String path) {
        configPath = path;
    }

    /**
     * Reads the XML config at the config path (on a background thread): its swipe element's
     * timeout. Returns false when there is no file or it holds no such element. The stand-in always
     * checks the file, whatever the argument.
     */
    public boolean loadConfig(boolean validate) {
        configTimeout = null;
        try (FileReader in = new FileReader(configPath)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "swipe".equals(parser.getName())) {
                    configTimeout = Integer.valueOf(parser.getAttributeValue(null, "timeout"));
                }
            }
        } catch (Exception e) {
            configTimeout = null;
        }
        return configTimeout != null;
    }

    /** Applies the loaded config (on the main thread), then connects; without one it fails. */
    public void applyConfig() {
        if (configTimeout == null) {
            post(() -> callback.onFailure(1, "no usable config"));
            return;
        }
        swipeTimeout = configTimeout;
        post(this::answer);
    }

    /** The reader's answer once set up: connected when an enabled shuttle is plugged in. */
    private void answer() {
        connected = enabled && plugged;
        if (connected) {
            callback.onConnected();
        } else {
            callback.onTimeout("no reader answered");
        }
    }

    private void post(final Runnable event) {
        handler.post(() -> {
            if (registered) {
                event.run();
            }
        });
    }
}
