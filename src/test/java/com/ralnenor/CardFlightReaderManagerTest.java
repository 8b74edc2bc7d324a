/*
 * Exercises CardFlightReaderManager with the three audio-jack readers. Each test puts a driver
 * into the jack through its static plugIn, sends the system's headset broadcast and advances the
 * main looper's clock. It then compares the handler's call strings and the library's log lines
 * with the expected sequence.
 */
package com.ralnenor;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.ralnenor.models.ReaderType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** CardFlightReaderManager with the audio-jack reader stand-ins, driven as an app and a phone drive it. */
@RunWith(RobolectricTestRunner.class)
public class CardFlightReaderManagerTest {

    /**
     * The order in which the loop tests plug readers in.
     */
    private static final ReaderType[] READERS = {ReaderType.A200_READER, ReaderType.A100_READER, ReaderType.SHUTTLE_READER};
    /**
     * A Visa test number; its swipe shows as 411111...1111.
     */
    private static final String PAN = "4111111111111111";

    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordingDeviceHandler handler = new RecordingDeviceHandler();

    @Before
    public void setUp() {
        // Runs each AsyncTask on the calling thread at once, so background work finishes inside
        // run() and only looper time decides when timeouts fire.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The drivers' plug state is static and outlives a test, so every test starts with an
        // empty jack.
        ShuttleDriver.plugIn(false);
        CardReader.plugIn(false);
        WalkerListenerHost.plugIn(false);
    }

    private CardFlightReaderManager manager(ReaderType override) {
        return new CardFlightReaderManager(app, handler, handler, override);
    }

    private void run(int seconds) {
        // Advances the looper's clock by that many seconds and runs every task that falls due, so
        // timeouts fire at predictable points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Puts a reader into the jack (or takes it out), with the system's headset broadcast. */
    private void plug(ReaderType reader, boolean in) {
        if (reader == ReaderType.SHUTTLE_READER) {
            ShuttleDriver.plugIn(in);
        } else if (reader == ReaderType.A100_READER) {
            CardReader.plugIn(in);
        } else if (reader == ReaderType.A200_READER) {
            WalkerListenerHost.plugIn(in);
        }
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(in);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0));
        // Two seconds let the manager finish connecting or tearing down before the caller checks
        // calls.
        run(2);
    }

    private void swipe(ReaderType reader, String pan) {
        if (reader == ReaderType.SHUTTLE_READER) {
            // Expiry 2712 and name DOE/JANE appear in the card as 12/27 and DOE/JANE.
            ShuttleDriver.swipe(pan, "2712", "DOE/JANE");
        } else if (reader == ReaderType.A100_READER) {
            CardReader.swipe(pan, "2712", "DOE/JANE");
        } else {
            WalkerListenerHost.swipe(pan, "2712", "DOE/JANE");
        }
        run(1);
    }

    /** The calls since the last look, less the UNKNOWN reader type each reader teardown reports. */
    private List<String> calls() {
        List<String> calls = new ArrayList<>(handler.calls);
        handler.calls.clear();
        // removeIf drops every occurrence, wherever it falls in the list.
        calls.removeIf("setReaderType(UNKNOWN)"::equals);
        return calls;
    }

    private static List<String> logged(String prefix) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ralnenor")) {
            if (item.msg.startsWith(prefix)) {
                // Returns only the part after the prefix; for example, "trying walker" gives
                // "walker".
                lines.add(item.msg.substring(prefix.length()));
            }
        }
        return lines;
    }

    private static List<String> connected(ReaderType reader) {
        // The call sequence for a successful connection, ending with the manager's connection
        // report to the handler.
        return asList("readerIsConnecting()", "readerIsAttached()", "setReaderType(" + reader + ")", "notifyReaderConnected(true, null, handler)");
    }

    @Test
    public void connectsTheReaderPluggedInAndLetsItGoOnUnplugAndStop() {
        CardFlightReaderManager manager = manager(ReaderType.UNKNOWN);
        for (ReaderType reader : READERS) {
            plug(reader, true);
            assertEquals(connected(reader), calls());
            // Only A200 runs chip transactions; the other two answer both the start and the amount
            // with EMV_READER_NOT_CONNECTED.
            if (reader != ReaderType.A200_READER) {
                manager.beginEmvTransaction(0, new HashMap());
                manager.emvTransactionAmount(1.0);
                assertEquals(asList("emvErrorResponse(EMV_READER_NOT_CONNECTED)", "emvErrorResponse(EMV_READER_NOT_CONNECTED)"), calls());
            }
            plug(reader, false);
            assertTrue(calls().contains("readerIsDisconnected()"));
            assertFalse(manager.isReaderInitialized(false));
        }
        // After stopReader the manager ignores the jack, so plugging a shuttle in yields no calls.
        manager.stopReader();
        assertEquals(asList("readerIsDisconnected()"), calls());
        plug(ReaderType.SHUTTLE_READER, true);
        assertEquals(emptyList(), calls());
    }

    @Test
    public void withNoReaderItTriesEachInTurnThenReportsNotSupported() {
        CardFlightReaderManager manager = manager(ReaderType.UNKNOWN);
        // UNKNOWN here plugs in no reader, only the headset, so every probe fails.
        plug(ReaderType.UNKNOWN, true);
        run(10);
        // Without an override, probing runs walker, rambler and shuttle, twice over, within ten
        // seconds.
        assertEquals(asList("walker", "rambler", "shuttle", "walker", "rambler", "shuttle"), logged("trying "));
        // A further connect with no reader ends in DEVICE_NOT_SUPPORTED.
        manager.connect();
        run(1);
        assertEquals("readerIsConnected(false, DEVICE_NOT_SUPPORTED)", handler.calls.get(handler.calls.size() - 1));
        manager.stopReader();

        ShadowLog.clear();
        manager = manager(ReaderType.A100_READER);
        // With A100 as the override and an auto-config handler set, the rambler is probed first
        // and the cycle runs five times, for 15 tries.
        manager.setAutoConfigHandler(handler);
        plug(ReaderType.UNKNOWN, true);
        run(10);
        List<String> tries = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            tries.addAll(asList("rambler", "walker", "shuttle"));
        }
        assertEquals(tries, logged("trying "));
        manager.stopReader();

        // A shuttle found on the last try: its swipe timeout, with no tries left, reaches the app.
        ShadowLog.clear();
        manager = manager(ReaderType.UNKNOWN);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        manager.connect();
        // Steps one task at a time so the shuttle is plugged in right after the sixth and last try
        // is logged.
        while (logged("trying ").size() < 6) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        ShuttleDriver.plugIn(true);
        run(1);
        calls();
        manager.beginSwipe();
        // After 21 seconds the result is DEVICE_TIMEOUT, not the SWIPE_TIMEOUT the rambler gives
        // after 31.
        run(21);
        assertEquals(asList("readerCardResponse(null, DEVICE_TIMEOUT)"), calls());
    }

    @Test
    public void swipeOnEachReaderGivesTheCardOrSwipeError() {
        CardFlightReaderManager manager = manager(ReaderType.UNKNOWN);
        for (ReaderType reader : READERS) {
            plug(reader, true);
            calls();
            manager.beginSwipe();
            // A second of looper time lets the reader start waiting before the swipe.
            run(1);
            swipe(reader, PAN);
            // The card string shows the masked number, expiry, name, first six and last four,
            // brand, and the reader that read it.
            assertEquals(asList("readerCardResponse(Card{**** **** ****1111, 12/27, DOE/JANE, 411111...1111, Visa, " + reader + "}, null)"), calls());
            manager.beginSwipe();
            run(1);
            // A null PAN is a swipe the reader could not read: SWIPE_ERROR and no card.
            swipe(reader, null);
            assertEquals(asList("readerCardResponse(null, SWIPE_ERROR)"), calls());
            plug(reader, false);
        }
    }

    @Test
    public void ramblerSwipeTimesOutUnlessSwipeTimeoutIsOff() {
        CardFlightReaderManager manager = manager(ReaderType.A100_READER);
        // With nothing plugged in, asking the rambler for a swipe reports readerIsDisconnected.
        new RamblerReader(app, manager).resumeOrWaitForSwipe();
        assertEquals(asList("readerIsDisconnected()"), calls());
        plug(ReaderType.A100_READER, true);
        calls();
        manager.beginSwipe();
        run(31);
        assertEquals(asList("readerCardResponse(null, SWIPE_TIMEOUT)"), calls());
        // With swipes disabled, beginSwipe yields no calls, not even a timeout, after 31 seconds.
        manager.setSwipeEnabled(false);
        manager.beginSwipe();
        run(31);
        assertEquals(emptyList(), calls());
    }

    @Test
    public void walkerAutoConfiguresAndRunsAnEmvTransaction() {
        CardFlightReaderManager manager = manager(ReaderType.A200_READER);
        manager.setAutoConfigHandler(handler);
        plug(ReaderType.A200_READER, true);
        List<String> expected = new ArrayList<>(connected(ReaderType.A200_READER));
        // Auto-configuration runs between readerIsConnecting and readerIsAttached, reporting 0 to
        // 100 in steps of 25 and then finished.
        expected.addAll(1, asList("autoConfigProgressUpdate(0)", "autoConfigProgressUpdate(25)", "autoConfigProgressUpdate(50)",
                "autoConfigProgressUpdate(75)", "autoConfigProgressUpdate(100)", "autoConfigFinished()"));
        assertEquals(expected, calls());

        manager.beginEmvTransaction(0, new HashMap());
        // The amount is supplied after beginEmvTransaction, and the handler then sees
        // emvAmountRequested first.
        manager.emvTransactionAmount(12.5);
        run(1);
        assertEquals(asList("emvAmountRequested()", "emvMessage(USE_CHIP_READER)"), calls());
        // A dip with two applications makes the reader ask the app to choose before the card data
        // arrives.
        WalkerListenerHost.dip(PAN, "VISA CREDIT", "VISA DEBIT");
        run(1);
        assertEquals(asList("emvCardDipped()", "emvRequestApplicationSelection([VISA CREDIT, VISA DEBIT])",
                "emvCardResponse({card_type=Visa, first_6=411111, last_4=1111})"), calls());
        manager.emvProcessTransaction(true);
        run(1);
        // dip(null) takes the card out, and the removal is reported after the approval result.
        WalkerListenerHost.dip(null);
        run(1);
        assertEquals(asList("emvMessage(PROCESSING)", "emvTransactionResult(null, false, APPROVED, null)", "emvCardRemoved()"), calls());

        manager.getCapkList(null);
        run(1);
        // With a null argument, the CAPK list is logged as a line that is exactly walkerCAPKList,
        // with nothing after it.
        assertEquals(asList(""), logged("walkerCAPKList"));
    }

    @Test
    public void shuttleLoadsTheFetchedProfileElseTheBundledConfig() throws Exception {
        CardFlightReaderManager manager = manager(ReaderType.UNKNOWN);
        plug(ReaderType.SHUTTLE_READER, true);
        assertEquals(connected(ReaderType.SHUTTLE_READER), calls());
        // Without a fetched profile, the shuttle connects with compatibility 1 stored in shared
        // preferences.
        assertEquals(1, app.getSharedPreferences("com.cardflight.sdk", 0).getInt("shuttle_compatibility", 0));
        plug(ReaderType.SHUTTLE_READER, false);
        calls();

        PaymentsServer server = new PaymentsServer();
        System.setProperty("ralnenor.api.url", server.getUrl());
        try {
            ShadowBuild.setManufacturer("Acme");
            ShadowBuild.setModel("Phone 1");
            // Fetches device profiles from the payments server for this manufacturer and model;
            // the test then idles until a profile is reported enabled.
            new ConnectionStateHelper(app).fetchProfiles();
            RecordingDeviceHandler.idleUntil(() -> new ProfileHandler(app).isProfileEnabled());
            plug(ReaderType.SHUTTLE_READER, true);
            assertEquals(connected(ReaderType.SHUTTLE_READER), calls());
            // With the fetched profile, the stored compatibility becomes 2.
            assertEquals(2, app.getSharedPreferences("com.cardflight.sdk", 0).getInt("shuttle_compatibility", 0));
            plug(ReaderType.SHUTTLE_READER, false);
            calls();

            ShadowBuild.setModel("Tablet 1");
            new ConnectionStateHelper(app).fetchProfiles();
            // For this model, the fetched profile marks the device unsupported.
            RecordingDeviceHandler.idleUntil(() -> !new ProfileHandler(app).isSupported());
            plug(ReaderType.SHUTTLE_READER, true);
            run(10);
            // The shuttle now fails with DEVICE_NOT_SUPPORTED after readerIsConnecting and is
            // never attached.
            assertEquals(asList("readerIsConnecting()", "readerIsConnected(false, DEVICE_NOT_SUPPORTED)"), calls());
        } finally {
            // Restores the URL and stops the server even when an assertion fails.
            System.clearProperty("ralnenor.api.url");
            server.stop();
        }
    }
}
