/*
 * Adapts WalkerListener callbacks for a manager and an optional device handler: connection, swipe,
 * timeout and auto-config events go to the CardFlightReaderManager, while EMV prompts, card
 * details, messages and transaction results go to the CardFlightDeviceHandler. The device handler
 * can be swapped with setDeviceHandler; most handler calls are skipped when it is null, but dip,
 * chip-required, transaction-result and vault-ID events call it directly, so a handler must be set
 * before they arrive. The auto-config handler is kept only so hasAutoConfig can report whether one
 * was given.
 */
package com.ralnenor;

import com.ralnenor.interfaces.CardFlightAutoConfigHandler;
import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.Logging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReaderListener implements WalkerListenerHost.WalkerListener {
    private CardFlightReaderManager controller;
    /**
     * Replaced by setDeviceHandler; startListening hands over the current value, so a later
     * replacement changes only this field.
     */
    private CardFlightDeviceHandler deviceHandler;
    private CardFlightAutoConfigHandler autoConfigHandler;

    public ReaderListener(CardFlightReaderManager manager, CardFlightDeviceHandler deviceHandler, CardFlightAutoConfigHandler configurationHandler)
    { controller = manager; this.deviceHandler = deviceHandler; this.autoConfigHandler = configurationHandler; }

    public void setDeviceHandler(CardFlightDeviceHandler deviceHandler) { this.deviceHandler = deviceHandler; }

    public void onDisconnected() { Logging.verbose("walkerDisconnected"); controller.readerDisconnected(); }
    public void onCard(Card card) { Logging.verbose("walkerCard"); controller.swipeCompleted(card); }
    public void onError(CardFlightError error) {
        // A null error is dropped; DEVICE_TIMEOUT and READER_BUSY both become a manager device
        // timeout, and any other error goes to the device handler as an EMV error.
        if (error == null) return;
        Logging.verbose("error=" + error.toString());
        if ((error == CardFlightError.DEVICE_TIMEOUT) || (error == CardFlightError.READER_BUSY)) {
            controller.deviceTimeout();
        } else {
            if (deviceHandler != null) deviceHandler.emvErrorResponse(error);
        }
    }
    public void onEmvAmountRequested() {
        Logging.verbose("walkerEMVRequestAmount");
        if (deviceHandler != null) deviceHandler.emvAmountRequested();
    }
    public void onAidSelectionRequested(ArrayList<String> appNames) {
        Logging.verbose("walkerEMVRequestSelectAID");
        if (deviceHandler != null) deviceHandler.emvRequestApplicationSelection(appNames);
    }
    public void onEmvCard(String first6, String last4, String cardName){
        Logging.verbose("walkerEMVCard");
        if (deviceHandler != null) {
            // Card details are passed as a map with the keys first_6, last_4 and card_type.
            HashMap cardInfo = new HashMap();
            cardInfo.put("first_6", first6);
            cardInfo.put("last_4", last4);
            cardInfo.put("card_type", cardName);
            deviceHandler.emvCardResponse(cardInfo);
        }
    }
    public boolean hasAutoConfig() { Logging.verbose("walkerAutoConfigPresent"); return (autoConfigHandler != null); }
    public void onReadyToSwipe() { Logging.verbose("walkerReadyToSwipe"); controller.readyToSwipe(); }
    public void onAutoConfigUpdate(int progress) { Logging.verbose("walkerAutoConfigUpdate(" + progress + ")"); controller.autoConfigUpdate(progress); }
    public void onAutoConfigFinished() { Logging.verbose("walkerAutoConfigFinished"); controller.autoConfigFinished(); }
    public void onAutoConfigFailed() { Logging.verbose("walkerAutoConfigFailed"); controller.autoConfigFailed(); }
    /**
     * Written to a static field on CardFlightReaderManager, so the latest reported serial replaces
     * any earlier one for every user of that field.
     */
    public void onSerialNumber(String num) { Logging.verbose("walkerSerialNumber(" + num + ")"); CardFlightReaderManager.serialNumber = num; }
    public void onSwipeFailed() { Logging.verbose("walkerSwipeFailed"); controller.swipeFailed(); }
    public void onSwipeTimeout() { Logging.verbose("walkerSwipeTimeout"); controller.swipeTimeout(); }
    public void onBatteryLow() { Logging.verbose("walkerBatteryLow"); if (deviceHandler != null) deviceHandler.readerBatteryLow(); }
    /**
     * This reader connecting is always reported as an A200 reader.
     */
    public void onConnected() { Logging.verbose("walkerConnected"); controller.readerConnected(ReaderType.A200_READER); }
    public void onEmvMessage(CFEMVMessage message) { Logging.verbose("walkerEMVDisplayMessage(" + message.getMessage() + ")"); if (deviceHandler != null) deviceHandler.emvMessage(message); }
    public void onReaderStateUpdated(ReaderStateInfo readerStateInfo) { Logging.verbose("walkerUpdateReaderState(" + readerStateInfo.toString() + ")"); }
    public void onCapkList(List<CapkEntry> caps) { Logging.verbose("walkerCAPKList"); }
    /**
     * The catch covers a missing device handler, so a removal event is then only logged.
     */
    public void onEmvCardRemoved() { Logging.verbose("walkerEMVCardRemoved"); try { deviceHandler.emvCardRemoved(); } catch (NullPointerException e) {} }
    public void onDipDetected() { Logging.verbose("walkerDipDetected"); deviceHandler.emvCardDipped(); }
    /**
     * A chip-required event reaches the handler as the USE_CHIP_READER message.
     */
    public void onEmvCardRequireDip() { Logging.verbose("walkerEMVCardRequireDip"); deviceHandler.emvMessage(CFEMVMessage.USE_CHIP_READER); }
    /**
     * The argument order (message, charge, signature, error) is rearranged to the handler's
     * (charge, signature, message, error).
     */
    public void onTransactionResult(CFEMVMessage message, Charge charge, Boolean needSignature, CardFlightError error){ Logging.verbose("walkerTransactionResult(" + message.toString() + ")");  deviceHandler.emvTransactionResult(charge,needSignature,message,error);}
    public void onVaultId(String vaultID){deviceHandler.emvTransactionVaultID(vaultID);}
    /**
     * Registers for the Bluetooth reader's connection events before any connection exists, so a
     * reader that is not found or fails to connect reaches the device handler.
     */
    public void startListening() { Logging.verbose("startListening"); BluetoothMagReader.setListener(new BluetoothMagHandler(deviceHandler)); }
    /**
     * A Bluetooth reader finished initialising; readerConnected is not used, as it would reset the
     * audio-jack manager's reader type.
     */
    public void onReaderReady(ReaderType readerType) { Logging.verbose("readerReady(" + readerType + ")"); if (deviceHandler != null) deviceHandler.readerIsConnected(true, null); }
}
