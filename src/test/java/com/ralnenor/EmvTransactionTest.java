/*
 * Checks EmvTransaction's charge, confirm and state calls and Charge.voidCharge against a local
 * PaymentsServer, whose URL reaches the library through the ralnenor.api.url system property. Each
 * test hands the call an Outcome, which implements the library's three handler interfaces and
 * keeps whatever arrives. A failure that comes before any request is read from Outcome at once.
 * Otherwise the test runs the main looper through Outcome.await until an answer is delivered.
 * setUp and tearDown put API tokens on the shared CardFlight singleton around every test, and one
 * test drops them to show the handler failing without a request.
 */
package com.ralnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.interfaces.CardFlightRequestHandler;
import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.CardFlight;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;
import com.ralnenor.models.ReaderType;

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

/** EmvTransaction and Charge against the payments stand-in, as the Bluetooth controller uses them. */
@RunWith(RobolectricTestRunner.class)
public class EmvTransactionTest {

    /**
     * Robolectric's application; each transaction gets it as its context, and the cf_pref override
     * below is written through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private PaymentsServer server;

    /**
     * Points the library at a fresh server and sets tokens before each test, so requests get past
     * the token check that the last test exercises.
     */
    @Before
    public void setUp() throws Exception {
        server = new PaymentsServer();
        System.setProperty("ralnenor.api.url", server.getUrl());
        CardFlight.getInstance().setTokens("key_1", "acct_1");
    }

    /**
     * Undoes setUp. CardFlight is a singleton, so without the reset its tokens would carry into
     * the next test, and the property would keep naming a stopped server.
     */
    @After
    public void tearDown() {
        System.clearProperty("ralnenor.api.url");
        server.stop();
        CardFlight.getInstance().setTokens(null, null);
    }

    /** As CardReaderController.startTransaction builds it: the reader's amount, and options. */
    private EmvTransaction transaction(int cents, String amount) {
        // With 500 and "5.00", the cents and the options' amount string name the same sum;
        // metadata is an empty JSON object.
        HashMap<String, Object> options = new HashMap<>();
        options.put("amount", amount);
        options.put("metadata", new JSONObject());
        return new EmvTransaction(context, ReaderType.B500_READER, cents, options);
    }

    /**
     * A B550 with should_authorize in tap mode: the test expects an authorized charge whose card
     * shows a tapped entry, with no signature asked for.
     */
    @Test
    public void shouldAuthorizeInTapModePostsTapDataToAuthorize() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put("amount", "10.00");
        options.put("should_authorize", true);
        EmvTransaction transaction = new EmvTransaction(context, ReaderType.B550_READER, 1000, options);
        transaction.setTapMode(true);
        Outcome outcome = new Outcome();
        // The answer comes back through the main looper, so the result is taken through await
        // rather than read at once.
        transaction.submitCharge("9f0206000000001000", outcome);

        JSONObject charge = (JSONObject) outcome.await();
        assertEquals("authorized", charge.getString("status"));
        assertEquals("tapped", charge.getJSONObject("card").getString("entry_mode"));
        assertFalse(transaction.getSignatureRequired());
    }

    @Test
    public void onlineProcessTlvReportsBadResponseWhenTheAnswerHasNoTlv() throws Exception {
        MockWebServer other = new MockWebServer();
        // The queued answer carries a status and a token but no TLV, so onlineProcessTlv must
        // report BAD_RESPONSE_FROM_SERVER instead of passing a response on.
        other.enqueue(new MockResponse().setBody("{\"status\":\"approved\",\"token\":\"t1\"}"));
        other.start();
        // The cf_pref override wins over ralnenor.api.url.
        context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE).edit()
                .putString("_root_api_url", other.url("/v1").toString()).commit();
        // The preference was saved with commit, which writes before returning, so the transaction
        // below already reads the override.
        Outcome outcome = new Outcome();
        transaction(500, "5.00").onlineProcessTlv(outcome);

        assertEquals(CardFlightError.BAD_RESPONSE_FROM_SERVER, outcome.await());
        // The path is the override's /v1 base joined with charges, which shows the request went to
        // this server and not to PaymentsServer.
        assertEquals("/v1/charges", other.takeRequest().getPath());
        other.shutdown();
    }

    /**
     * The failure is read from value without await, so CHARGE_TOKEN_MISSING must arrive
     * synchronously when confirmTransaction runs before any charge exists.
     */
    @Test
    public void confirmTransactionWithoutAChargeFailsWithChargeTokenMissing() {
        Outcome missing = new Outcome();
        transaction(500, "5.00").confirmTransaction("9f2701", missing);
        assertEquals(CardFlightError.CHARGE_TOKEN_MISSING, missing.value);
    }

    /**
     * PENDING_ERROR and the state advanceState moves it to next both report the DECLINED message.
     */
    @Test
    public void pendingAndFinalErrorStatesReportDeclined() {
        EmvTransaction transaction = transaction(500, "5.00");
        transaction.setState(TransactionState.PENDING_ERROR);
        assertEquals(CFEMVMessage.DECLINED, transaction.getEmvMessage());
        transaction.advanceState();
        assertEquals(CFEMVMessage.DECLINED, transaction.getEmvMessage());
    }

    /**
     * Voiding a token the server never issued fails, and the error keeps the text the server sent;
     * null goes in as the second argument.
     */
    @Test
    public void voidChargeOfAnUnknownTokenFailsWithTheServersMessage() {
        Outcome unknown = new Outcome();
        Charge.voidCharge("ch_none", null, unknown);
        assertEquals("No charge with token ch_none", ((CardFlightError) unknown.await()).getMessage());
    }

    /**
     * Once the tokens are cleared after setUp, the call fails synchronously: value is an error at
     * once, body is null because no server JSON exists, and the transaction stays PENDING.
     */
    @Test
    public void withoutApiTokensTheHandlerFailsBeforeAnyRequest() {
        CardFlight.getInstance().setTokens(null, null);
        EmvTransaction transaction = transaction(500, "5.00");
        Outcome outcome = new Outcome();
        transaction.submitCharge("", outcome);

        assertTrue(outcome.value instanceof CardFlightError);
        assertNull(outcome.body);
        assertEquals(TransactionState.PENDING, transaction.getState());
    }

    /** Records what any of the library's handlers got. */
    private static class Outcome implements CardFlightRequestHandler, ResponseCallback, CardFlightPaymentHandler {
        /**
         * The last result any callback delivered; it stays null until one arrives, which is what
         * await polls for.
         */
        Object value;
        /**
         * JSON that came with a failed request, set only by requestFailed; it stays null after any
         * other callback.
         */
        JSONObject body;

        public void requestSuccessful(JSONObject json) { value = json; }
        public void requestFailed(CardFlightError error, JSONObject json) { body = json; value = error; }
        public void onSuccess(String responseTlv) { value = responseTlv; }
        public void onError(CardFlightError error) { value = error; }
        public void transactionSuccessful(Charge charge) { value = charge; }
        public void transactionFailed(CardFlightError error) { value = error; }

        /** Runs the main looper, where answers are delivered, until one has come. */
        Object await() {
            // Gives up after idleUntil's 500 rounds, so a null return means nothing was delivered
            // in time.
            RecordingDeviceHandler.idleUntil(() -> value != null);
            return value;
        }
    }
}
