/*
 * Each step is an action followed by waitFor, which prints and drains the shared recorder's
 * callbacks until the one the next step depends on shows up. This keeps the readers, the main
 * looper and the server in lockstep. main sets the server URL and tokens the way
 * EmvTransactionTest does, and stops the server only after the final result.
 */
package com.ralnenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.ralnenor.models.CardFlight;
import com.ralnenor.models.ReaderType;

import java.time.Duration;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, as an app uses it, against the stand-in readers and payments server:
 * a Rambler swipe through CardFlightReaderManager, then a B500 chip sale through
 * CardReaderController. Run it with {@code mvn -q test -Dtest=ReaderExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    /**
     * Static because main is static. It fills both handler parameters of the manager and is also
     * passed to ReaderListener.
     */
    private static final RecordingDeviceHandler handler = new RecordingDeviceHandler();

    public static void main(String[] args) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PaymentsServer server = new PaymentsServer();
        System.setProperty("ralnenor.api.url", server.getUrl());
        CardFlight.getInstance().setTokens("example_api_key", "example_account");

        System.out.println("-- Rambler in the audio jack: connect and swipe");
        CardFlightReaderManager manager = new CardFlightReaderManager(app, handler, handler, ReaderType.A100_READER);
        CardReader.plugIn(true);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        waitFor("notifyReaderConnected");
        manager.beginSwipe();
        // A second of looper time lets the work that beginSwipe posts run before the swipe
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CardReader.swipe("4111111111111111", "2712", "DOE/JANE");
        waitFor("readerCardResponse");

        System.out.println("-- B500 over Bluetooth: a 42.00 chip sale");
        CardReaderController controller = new CardReaderController(app, new ReaderListener(manager, handler, null));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // BluetoothManager.connect looks the reader up by this address and reports
        // onReaderNotFound when none is switched on, so this call must come before
        // connectToDevice.
        EmvReaderDevice reader = EmvReaderDevice.switchOn(device);
        controller.connectToDevice(device);
        waitFor("readerIsConnected");
        HashMap<String, Object> options = new HashMap<>();
        options.put("amount", "42.00");
        options.put("metadata", new JSONObject());
        // 4200 cents and the "42.00" string must name the same sum.
        controller.startTransaction(4200, options);
        reader.insert("5454545454545454", "2811", true);
        waitFor("emvCardResponse");
        // Processing is allowed only after emvCardResponse. The sale then asks for the card's
        // removal, and the result comes only after remove.
        controller.setReadyForProcessing(true);
        waitFor("emvMessage(REMOVE_CARD)");
        reader.remove();
        waitFor("emvTransactionResult");
        server.stop();
    }

    /** Runs the main looper, where the readers and the API answer, printing each callback until one starts with call. */
    private static void waitFor(String call) throws InterruptedException {
        // Each of up to 500 rounds runs 100 ms of looper time and then prints every recorded call.
        // Calls that do not match are printed and dropped, so a later waitFor never sees them.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            while (!handler.calls.isEmpty()) {
                String done = handler.calls.remove(0);
                System.out.println("  " + done);
                if (done.startsWith(call)) {
                    return;
                }
            }
            // A real pause lets threads off the main looper, such as the server's, answer.
            Thread.sleep(10);
        }
        // After about 50 s of looper time without the call, the example fails rather than hang.
        throw new IllegalStateException("no " + call);
    }

    /**
     * Lets JUnit run the example under the Robolectric runner, which supplies the application that
     * main takes from RuntimeEnvironment.
     */
    @Test
    public void run() throws Exception {
        main(new String[0]);
    }
}
