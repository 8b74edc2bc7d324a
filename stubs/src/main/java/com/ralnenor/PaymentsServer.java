package com.ralnenor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the payments API: a small HTTP server on 127.0.0.1 and a free port that keeps
 * the charges it made in memory and answers each request from its JSON body.
 * <ul>
 * <li>POST /charges and /authorize: a new charge {token, status, amount, response_tlv,
 * extra.cardholder_verification_method, card.reader_type, card.entry_mode}. Amounts above 500.00
 * are declined (status "declined", response_tlv 8A "05"), others approved ("approved", or
 * "authorized" for /authorize; 8A "00"); from 25.00 the cardholder signs ("sign", else "none").</li>
 * <li>POST /charges/&lt;token&gt;/confirmation and /charges/&lt;token&gt;/void: 200 with the charge
 * (a void marks it "voided") for a token it made, else 404.</li>
 * <li>POST /config_profile {"device_model"}: 200 {supported, profile_enabled, profile} from its
 * table of made-up models; an unknown model is supported with no profile. It needs no key.</li>
 * <li>Any other request without "key" gets 401. Errors carry {"message"}.</li>
 * </ul>
 */
public class PaymentsServer {

    private static final BigDecimal DECLINED_ABOVE = new BigDecimal("500.00");
    private static final BigDecimal SIGNATURE_FROM = new BigDecimal("25.00");

    /** Made-up device models: model, supported, profile enabled, profile (null for none). */
    private static final Object[][] PROFILES = {
            {"Acme Phone 1", true, true, "input_gain=8;wave_direction=0;baud_rate=2400"},
            {"Acme Phone 2", true, true, "input_gain=12;wave_direction=1;baud_rate=4800"},
            {"Acme Tablet 1", false, false, null},
    };

    private final HttpServer server;
    private final Map<String, JSONObject> charges = new ConcurrentHashMap<>();
    private final AtomicInteger lastToken = new AtomicInteger();

    /** Starts the server on 127.0.0.1 and a free port. */
    public PaymentsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /** The API root to point the library at (system property ralnenor.api.url). */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        try {
            JSONObject request = new JSONObject(Okio.buffer(Okio.source(exchange.getRequestBody())).readUtf8());
            if (path.equals("/config_profile")) {
                send(exchange, 200, profile(request.optString("device_model")));
            } else if (!request.has("key")) {
                send(exchange, 401, message("An API key is required"));
            } else if (path.equals("/charges") || path.equals("/authorize")) {
                send(exchange, 200, charge(request, path.equals("/authorize")));
            } else if (parts.length == 4 && parts[1].equals("charges") && (parts[3].equals("confirmation") || parts[3].equals("void"))) {
                JSONObject charge = charges.get(parts[2]);
                if (charge == null) {
                    send(exchange, 404, message("No charge with token " + parts[2]));
                    return;
                }
                if (parts[3].equals("void")) {
                    charge.put("status", "voided");
                }
                send(exchange, 200, charge);
            } else {
                send(exchange, 404, message("No such path: " + path));
            }
        } catch (JSONException | NumberFormatException e) {
            send(exchange, 400, message("Bad request: " + e.getMessage()));
        }
    }

    private JSONObject charge(JSONObject request, boolean authorizeOnly) throws JSONException {
        BigDecimal amount = new BigDecimal(request.getString("amount"));
        boolean approved = amount.compareTo(DECLINED_ABOVE) <= 0;
        byte[] responseCode = (approved ? "00" : "05").getBytes(StandardCharsets.US_ASCII);
        JSONObject card = request.optJSONObject("card");

        JSONObject charge = new JSONObject();
        charge.put("token", "ch_" + lastToken.incrementAndGet());
        charge.put("status", !approved ? "declined" : authorizeOnly ? "authorized" : "approved");
        charge.put("amount", amount.toPlainString());
        charge.put("response_tlv", HexUtil.toHex(TlvCodec.encodeTlv(TagKind.Authorisation_Response_Code, responseCode)));
        charge.put("extra", new JSONObject().put("cardholder_verification_method",
                amount.compareTo(SIGNATURE_FROM) >= 0 ? "sign" : "none"));
        if (card != null) {
            charge.put("card", new JSONObject().put("reader_type", card.opt("reader_type"))
                    .put("entry_mode", card.has("tap_data") ? "tapped" : "dipped"));
        }
        charges.put(charge.getString("token"), charge);
        return charge;
    }

    private static JSONObject profile(String deviceModel) throws JSONException {
        JSONObject reply = new JSONObject().put("supported", true).put("profile_enabled", false);
        for (Object[] row : PROFILES) {
            if (row[0].equals(deviceModel)) {
                reply.put("supported", row[1]).put("profile_enabled", row[2]).put("profile", row[3]);
            }
        }
        return reply;
    }

    private static JSONObject message(String text) {
        return new JSONObject(Collections.singletonMap("message", text));
    }

    private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
