/*
 * Drives the Bluetooth reader controllers end to end. Each test switches on an EmvReaderDevice for
 * one Bluetooth address, points the library's API URL at a local payments server and connects a
 * controller. It then plays card events on the reader while running the main looper. One
 * RecordingDeviceHandler serves as device, payment and listener handler, so its list of call
 * strings records the order of everything reported. The tests assert on that list and on the HTTP
 * bodies the library logs.
 */
package com.ralnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlight;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.ReaderType;

import java.util.Arrays;
import java.util.HashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The Bluetooth readers (CardReaderController, ContactlessReaderController) as an app wires them:
 * a ReaderListener on a CardFlightReaderManager and a device handler, against the reader stand-in
 * (EmvReaderDevice) and the payments server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by readerCardResponse in the handler below, so swipe tests can inspect the last card
     * read.
     */
    private Card card;
    private final RecordingDeviceHandler handler = new RecordingDeviceHandler() {
        @Override
        public void readerCardResponse(Card swiped, CardFlightError error) {
            card = swiped;
            super.readerCardResponse(swiped, error);
        }
    };
    private PaymentsServer server;
    private CardReaderController controller;
    private BluetoothDevice device;
    private EmvReaderDevice reader;

    @Before
    public void setUp() throws Exception {
        server = new PaymentsServer();
        // Set before any controller exists, so every request the library makes goes to this
        // server; tearDown clears it.
        System.setProperty("ralnenor.api.url", server.getUrl());
        CardFlight.getInstance().setTokens("key_1", "acct_1");
        // Only this address has a reader switched on, so a test that opens another address finds
        // no reader.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        reader = EmvReaderDevice.switchOn(device);
    }

    @After
    public void tearDown() {
        System.clearProperty("ralnenor.api.url");
        server.stop();
        // Clears the tokens so a later test starts without credentials.
        CardFlight.getInstance().setTokens(null, null);
    }

    private void connect(ReaderType type) {
        open(type);
        await("readerIsConnected(true, null)");
    }

    private void open(ReaderType type) {
        CardFlightReaderManager manager = new CardFlightReaderManager(app, handler, handler, type);
        ReaderListener listener = new ReaderListener(manager, handler, null);
        // B550 is the contactless model and needs ContactlessReaderController; every other type
        // uses CardReaderController.
        controller = type == ReaderType.B550_READER ? new ContactlessReaderController(app, listener) : new CardReaderController(app, listener);
        controller.connectToDevice(device);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(String call) {
        int n = 0;
        for (String c : handler.calls) n += c.equals(call) ? 1 : 0;
        return n;
    }

    /** The bodies the library posted to the payments API, as ApiClient logs them. */
    private String posted(String path) {
        StringBuilder posts = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ralnenor.http")) {
            // Matching the path followed by " post=" keeps "/charges" from also picking up
            // "/charges/ch_1/void". Several posts to one path are joined, and a path with no posts
            // gives an empty string.
            if (item.msg.contains(path + " post=")) posts.append(item.msg);
        }
        return posts.toString();
    }

    /** Dips a chip for the amount and confirms once the card's data is in. */
    private void dipAndConfirm(int cents, String amount) {
        connect(ReaderType.B500_READER);
        // The amount goes in twice, as cents and as the display string in the options, for example
        // 3000 and "30.00".
        controller.startTransaction(cents, options(amount));
        // The last argument marks the chip as EMV-ready; the fallback test passes false.
        reader.insert("4111111111111111", "2512", true);
        await("emvCardResponse({card_type=Visa, first_6=411111, last_4=1111})");
        controller.setReadyForProcessing(true);
    }

    /** Runs the main looper, where the reader and the API answer, until the handler got the call. */
    private void await(String call) {
        RecordingDeviceHandler.idleUntil(() -> handler.calls.contains(call));
        // The message lists every recorded call, so a failure shows how far the flow got.
        assertTrue(handler.calls + " lacks " + call, handler.calls.contains(call));
    }

    private HashMap<String, Object> options(String amount) {
        HashMap<String, Object> options = new HashMap<>();
        options.put("amount", amount);
        options.put("metadata", new JSONObject());
        return options;
    }

    @Test
    public void connectWarnsOfALowBatteryResetsAClockMoreThanTenSecondsOffAndReportsReady() {
        // 20 gets the low-battery warning and 21, below, does not, so the limit lies between them.
        reader.batteryLevel = 20;
        // 60000 ms off is reset to within 5000 ms, while the 9000 ms case below stays as it was.
        reader.clockOffset = 60000;
        connect(ReaderType.B500_READER);
        assertEquals(Arrays.asList("readerBatteryLow()", "readerIsConnected(true, null)"), handler.calls);
        assertTrue(Math.abs(reader.clockOffset) < 5000);

        handler.calls.clear();
        // A fresh reader for the second run, since the first run changed the first reader's state.
        reader = EmvReaderDevice.switchOn(device);
        reader.batteryLevel = 21;
        reader.clockOffset = 9000;
        connect(ReaderType.B500_READER);
        assertEquals(Arrays.asList("readerIsConnected(true, null)"), handler.calls);
        assertEquals(9000, reader.clockOffset);
    }

    @Test
    public void aPedConfigFailureHardResetsAndStillReportsReadyAndAnUnknownDeviceIsNotFound() {
        // A null PED configuration must not keep the connection from reporting success.
        reader.pedConfig = null;
        connect(ReaderType.B500_READER);
        assertEquals(Arrays.asList("readerIsConnected(true, null)"), handler.calls);

        // No reader was switched on at this address.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        open(ReaderType.B500_READER);
        await("readerIsConnected(false, BLUETOOTH_READER_NOT_FOUND)");
    }

    @Test
    public void dipToApproval() {
        dipAndConfirm(3000, "30.00");
        await("emvMessage(REMOVE_CARD)");
        // The chip's data goes with the charge: amount authorised 30.00 (9F02) and the rest.
        assertTrue(posted("/charges").contains("\"dip_data\": \"9F0206000000003000"));
        assertTrue(posted("/charges/ch_1/confirmation").contains("\"tlv\": \"8a023030\""));
        reader.remove();
        await("emvTransactionResult(Charge{ch_1, approved, 30.00}, true, APPROVED, null)");
        // The full order is prompt, dip, wait, card data, processing, remove, removal, then the
        // approval; the result here comes after the card is out.
        assertEquals(Arrays.asList("readerIsConnected(true, null)", "emvMessage(DIP_OR_SWIPE)", "emvCardDipped()",
                "emvMessage(PLEASE_WAIT)", "emvCardResponse({card_type=Visa, first_6=411111, last_4=1111})",
                "emvMessage(PROCESSING)", "emvMessage(REMOVE_CARD)", "emvCardRemoved()", "emvMessage(APPROVED)",
                "emvTransactionResult(Charge{ch_1, approved, 30.00}, true, APPROVED, null)"), handler.calls);
    }

    @Test
    public void dipToDeclineVoidsTheChargeWithTheDeclineTlvs() {
        // With 600.00 the charge ends declined, unlike 30.00 above, and the void carries the
        // decline's TLVs as its reason.
        dipAndConfirm(60000, "600.00");
        await("emvMessage(REMOVE_CARD)");
        reader.remove();
        // The result still carries charge ch_1, now with status declined.
        await("emvTransactionResult(Charge{ch_1, declined, 600.00}, true, DECLINED, null)");
        // The reader's decline: an AAC (9F27 00) and the host's authorisation response code 8A "05".
        assertTrue(posted("/charges/ch_1/void").matches("(?s).*\"reason\": \"9F270100.*8A023035\".*"));
    }

    @Test
    public void aTapOnAB550GoesOnlineAsTapDataAndGivesTheResultWithoutRemoval() {
        connect(ReaderType.B550_READER);
        controller.startTransaction(1000, options("10.00"));
        // A tap instead of a dip: the B550 reads the card without it being inserted.
        reader.tap("5555555555554444", "2601");
        await("emvCardResponse({card_type=MasterCard, first_6=555555, last_4=4444})");
        controller.setReadyForProcessing(true);
        // The second argument is false here where dips give true, and no removal step comes before
        // the result.
        await("emvTransactionResult(Charge{ch_1, approved, 10.00}, false, APPROVED, null)");
        assertTrue(posted("/charges").contains("tap_data"));
        assertEquals(0, count("emvMessage(REMOVE_CARD)") + count("emvCardDipped()"));
    }

    @Test
    public void aSwipeGivesTheCardWithItsEncryptedDataAsHexLengthDataAndKsn() {
        connect(ReaderType.B500_READER);
        controller.startSwipeTransaction();
        reader.swipe("4111111111111111", "2512");
        // Idling once more after USE_MAG_READER lets readerCardResponse deliver the card before it
        // is read.
        await("emvMessage(USE_MAG_READER)");
        idle();
        // Expiry 2512 comes back as month 12, year 25.
        assertEquals("4111111111111111 12/25 411111 1111", card.getCardNumber() + " " + card.getExpirationMonth() + "/"
                + card.getExpirationYear() + " " + card.getFirst6() + " " + card.getLast4());
        // 26 bytes of track 2 are 52 hex characters: "34", the data, then the 20-character KSN.
        String data = card.getEncryptedData();
        assertEquals("34", data.substring(0, 2));
        assertEquals(2 + 52 + 20, data.length());
        assertFalse(card.isFallback());
    }

    @Test
    public void aChipThatIsNotEmvReadyThreeTimesFallsBackToTheSwipe() {
        connect(ReaderType.B500_READER);
        controller.startTransaction(1000, options("10.00"));
        // Three inserts of a chip that is not EMV-ready, each removed again: the first two prompts
        // are USE_CHIP_READER and the third is USE_MAG_READER.
        for (int i = 0; i < 3; i++) {
            reader.insert("4111111111111111", "2512", false);
            reader.remove();
        }
        reader.swipe("4111111111111111", "2512");
        idle();
        assertEquals(2, count("emvMessage(USE_CHIP_READER)"));
        assertEquals(1, count("emvMessage(USE_MAG_READER)"));
        // The card read by the following swipe is marked as a fallback, unlike a plain swipe.
        assertTrue(card.isFallback());
    }

    @Test
    public void aCardRemovedDuringAuthorisationEndsInIccCardRemoved() {
        connect(ReaderType.B500_READER);
        controller.startTransaction(1000, options("10.00"));
        reader.insert("4111111111111111", "2512", true);
        await("emvCardResponse({card_type=Visa, first_6=411111, last_4=1111})");
        // The card comes out after its data arrived but before setReadyForProcessing.
        reader.remove();
        idle();
        // Only the last call is checked; the error is a new 302 error with its own message, not
        // the DECLINED constant.
        assertEquals("emvTransactionResult(null, false, ICC_CARD_REMOVED, CardFlightError{302: Card removed})", handler.calls.get(handler.calls.size() - 1));
    }

    @Test
    public void aFailedOnlineRequestAbortsAndVoids() throws Exception {
        MockWebServer host = new MockWebServer();
        host.enqueue(new MockResponse().setBody("{\"status\":\"approved\",\"token\":\"t9\"}"));
        host.enqueue(new MockResponse().setBody("{\"token\":\"t9\",\"status\":\"voided\"}"));
        host.start();
        // Replaces setUp's server before any request is made. The trailing slash is dropped
        // because the library appends paths that start with "/".
        System.setProperty("ralnenor.api.url", host.url("").toString().replaceAll("/$", ""));
        dipAndConfirm(1000, "10.00");
        // Waits until both requests have reached the host before reading them in order.
        RecordingDeviceHandler.idleUntil(() -> host.getRequestCount() >= 2);
        assertEquals("/charges", host.takeRequest().getPath());
        // The second request voids the charge that the first one created.
        assertEquals("/charges/t9/void", host.takeRequest().getPath());
        await("emvErrorResponse(BAD_RESPONSE_FROM_SERVER)");
        host.shutdown();
    }

    @Test
    public void aReaderThatCannotContinueAfterTheHostsAnswerEndsDeclinedAndVoids() {
        connect(ReaderType.B500_READER);
        controller.startTransaction(3000, options("30.00"));
        reader.insert("4111111111111111", "2512", true);
        await("emvCardResponse({card_type=Visa, first_6=411111, last_4=1111})");
        // Calling with false before true leads, in this test, to a DECLINED result for a charge
        // the server approved, and to a void.
        controller.setReadyForProcessing(false);
        controller.setReadyForProcessing(true);
        await("emvMessage(REMOVE_CARD)");
        reader.remove();
        await("emvTransactionResult(Charge{ch_1, approved, 30.00}, true, DECLINED, null)");
        // Idles until a void body is logged rather than assuming it was sent before the result.
        RecordingDeviceHandler.idleUntil(() -> !posted("/charges/ch_1/void").isEmpty());
        assertFalse(posted("/charges/ch_1/void").isEmpty());
    }

    @Test
    public void stopTransactionDisconnectAndReset() {
        connect(ReaderType.B500_READER);
        controller.startTransaction(1000, options("10.00"));
        // After stopTransaction, an inserted card is not reported as dipped.
        controller.stopTransaction();
        reader.insert("4111111111111111", "2512", true);
        idle();
        assertEquals(0, count("emvCardDipped()"));

        controller.disconnect();
        await("readerIsDisconnected()");
        // A new controller is opened on the same device after the disconnect.
        connect(ReaderType.B500_READER);
        controller.startTransaction(1000, options("10.00"));
        idle();
        handler.calls.clear();
        // The listener hears of a reset at once, before the link's own report; a card inserted
        // as the reset drops the transaction is not read.
        reader.insert("4111111111111111", "2512", true);
        controller.reset();
        assertEquals(Arrays.asList("readerIsDisconnected()"), handler.calls);
        idle();
        // The reader ends on the three-line centred Ready screen: two blank 21-character lines,
        // then Ready with 8 spaces on each side.
        assertEquals("                                                  Ready        ", reader.display);
    }

    @Test
    public void anAnnouncedMpiRestartReconnectsOnce() {
        connect(ReaderType.B500_READER);
        // The reader announces the MPI restart itself, and the controller reconnects without
        // reporting a disconnect.
        reader.restartMpi();
        idle();
        // Two connections in all: the first connect and the one after the restart.
        assertEquals(2, count("readerIsConnected(true, null)"));
        assertEquals(0, count("readerIsDisconnected()"));
        controller.disconnect();
        await("readerIsDisconnected()");
    }

    @Test
    public void centerTextCentresEachLineAndPadsShortMessagesToThreeLines() {
        // centerText needs no connection, so the listener gets a null manager.
        CardReaderController text = new CardReaderController(app, new ReaderListener(null, handler, null));
        String blank = "                     ";
        // Lines are 21 characters. "Ready" leaves 16 spare, so 8 go on each side, and two blank
        // lines come first to make three lines.
        assertEquals(blank + blank + "        Ready        ", text.centerText("Ready                "));
        // With an odd spare count the extra space goes on the right: "Please" leaves 15, giving 7
        // left and 8 right; "remove your card" leaves 5, giving 2 and 3.
        assertEquals(blank + "       Please        " + "  remove your card   ",
                text.centerText("Please               remove your card     "));
        assertEquals(null, text.centerText(null));
    }
}
