/*
 * Turns every reader, EMV and auto-config callback into a line of text appended to calls, so tests
 * and the example can wait for and compare callbacks as plain strings. add builds each line, and
 * text renders each argument so the same call always prints the same way. idleUntil is the shared
 * helper that runs the main looper while a caller waits. calls is read and drained from outside;
 * ReaderExample.waitFor removes lines from its head.
 */
package com.ralnenor;

import com.ralnenor.interfaces.CardFlightAutoConfigHandler;
import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;
import com.ralnenor.models.ReaderType;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * Records every callback as "name(arg, ...)": errors by their constant's name, maps sorted, a
 * device handler as "handler". Also serves as auto-config handler and reader status listener.
 */
public class RecordingDeviceHandler implements CardFlightDeviceHandler, CardFlightAutoConfigHandler, ReaderStatusListener {

    /**
     * Oldest call first; nothing in this class ever clears it.
     */
    public final List<String> calls = new ArrayList<>();

    /** Runs the main looper, where the readers and the API answer, until done holds or five seconds pass. */
    public static void idleUntil(BooleanSupplier done) {
        // done is checked before each round, so a condition that already holds returns at once.
        // After 500 rounds of an idle plus a 10 ms sleep the loop returns without error, and
        // callers must check done themselves. An interrupt ends the loop early.
        for (int i = 0; !done.getAsBoolean() && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
    }

    private void add(String name, Object... args) {
        // For example, readerIsConnected with true and a null error becomes
        // "readerIsConnected(true, null)".
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i > 0 ? ", " : "").append(text(args[i]));
        }
        calls.add(call.append(')').toString());
    }

    private static String text(Object arg) {
        if (arg instanceof CardFlightError) {
            // A CardFlightError is named by the public field holding that very instance, compared
            // with ==, so the line shows a name such as CHARGE_TOKEN_MISSING. An error held in no
            // such field falls through to String.valueOf.
            for (Field field : CardFlightError.class.getFields()) {
                try {
                    if (field.get(null) == arg) {
                        return field.getName();
                    }
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        if (arg instanceof Map) {
            // Copied into a TreeMap so entries print in key order rather than HashMap order, which
            // keeps lines the same between runs.
            return new TreeMap<Object, Object>((Map<?, ?>) arg).toString();
        }
        // A device handler prints as handler, so the line does not depend on that object's own
        // toString; notifyReaderConnected(true, null, this) gives "notifyReaderConnected(true,
        // null, handler)".
        return arg instanceof CardFlightDeviceHandler ? "handler" : String.valueOf(arg);
    }

    @Override public void readerIsAttached() { add("readerIsAttached"); }
    @Override public void readerIsConnecting() { add("readerIsConnecting"); }
    @Override public void readerIsConnected(boolean connected, CardFlightError error) { add("readerIsConnected", connected, error); }
    @Override public void readerIsDisconnected() { add("readerIsDisconnected"); }
    @Override public void readerCardResponse(Card card, CardFlightError error) { add("readerCardResponse", card, error); }
    @Override public void readerBatteryLow() { add("readerBatteryLow"); }
    @Override public void emvErrorResponse(CardFlightError error) { add("emvErrorResponse", error); }
    @Override public void emvAmountRequested() { add("emvAmountRequested"); }
    @Override public void emvRequestApplicationSelection(ArrayList<String> applications) { add("emvRequestApplicationSelection", applications); }
    @Override public void emvCardResponse(HashMap cardInfo) { add("emvCardResponse", cardInfo); }
    @Override public void emvMessage(CFEMVMessage message) { add("emvMessage", message); }
    @Override public void emvCardRemoved() { add("emvCardRemoved"); }
    @Override public void emvCardDipped() { add("emvCardDipped"); }
    @Override public void emvTransactionResult(Charge charge, Boolean needSignature, CFEMVMessage message, CardFlightError error) { add("emvTransactionResult", charge, needSignature, message, error); }
    @Override public void emvTransactionVaultID(String vaultId) { add("emvTransactionVaultID", vaultId); }
    @Override public void autoConfigProgressUpdate(int progress) { add("autoConfigProgressUpdate", progress); }
    @Override public void autoConfigFinished() { add("autoConfigFinished"); }
    @Override public void autoConfigFailed() { add("autoConfigFailed"); }
    @Override public void setReaderType(ReaderType readerType) { add("setReaderType", readerType); }
    @Override public void notifyReaderConnected(boolean connected, CardFlightError error, CardFlightDeviceHandler deviceHandler) { add("notifyReaderConnected", connected, error, deviceHandler); }
}
