/*
 * Starts a full EMV transaction with timeouts, limits, identifiers and key data. In simulation it
 * copies each non-null argument, the pending transaction type with its amounts, and six keys from
 * extras into a table for the driver's startTransaction. On a device it writes the header and a
 * mode byte. It then picks the frame layout by comparing CardReader.tlvData with compareTlv
 * against three thresholds, 070963, 070B61 and 070B63. Command -122 is used when data is null or
 * tlvData is below the lowest threshold, command -121 otherwise, and higher ranges append more
 * fields; a refused send fails with DEVICE_BUSY.
 */
package com.ralnenor;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class CardReader$13 implements Runnable
{
    private CardReader reader;
    private final ReaderTypes.StartMode mode;
    /**
     * cardCheck, terminalTime, the timeout strings and enableDisplayText reach only the simulated
     * driver; no device frame built here includes them.
     */
    private final ReaderTypes.CardCheck cardCheck;
    private final String terminalTime;
    private final String checkCardTimeout;
    private final String setAmountTimeout;
    private final String selectApplicationTimeout;
    private final String finalConfirmTimeout;
    private final String onlineProcessTimeout;
    private final String pinEntryTimeout;
    /**
     * orderId and randomNumber reach a device only in the top tlvData range, each as a one-byte
     * length followed by its hex-decoded bytes; the simulated driver gets them whenever they are
     * set.
     */
    private final String orderId;
    private final String randomNumber;
    private final Object enableDisplayText;
    /**
     * extras must be non-null on the simulated path, since it is queried with containsKey; only
     * the six enc* keys are copied and any other entries are ignored.
     */
    private final Hashtable extras;
    /**
     * This optional block is copied verbatim into the frame. When it is null, or tlvData is below
     * the first threshold, the shorter command -122 is used instead of -121.
     */
    private final byte[] data;
    /**
     * Five 16-bit values written high byte first. Only limit1 is tested, and a negative limit1
     * leaves all five out of the frame.
     */
    private final int limit1;
    private final int limit2;
    private final int limit3;
    private final int limit4;
    private final int limit5;
    
    CardReader$13(final CardReader reader, final ReaderTypes.StartMode mode, final ReaderTypes.CardCheck cardCheck, final String terminalTime, final String checkCardTimeout, final String setAmountTimeout, final String selectApplicationTimeout, final String finalConfirmTimeout, final String onlineProcessTimeout, final String pinEntryTimeout, final String orderId, final String randomNumber, final Object enableDisplayText, final Hashtable extras, final byte[] data, final int limit1, final int limit2, final int limit3, final int limit4, final int limit5) {
        this.reader = reader;
        this.mode = mode;
        this.cardCheck = cardCheck;
        this.terminalTime = terminalTime;
        this.checkCardTimeout = checkCardTimeout;
        this.setAmountTimeout = setAmountTimeout;
        this.selectApplicationTimeout = selectApplicationTimeout;
        this.finalConfirmTimeout = finalConfirmTimeout;
        this.onlineProcessTimeout = onlineProcessTimeout;
        this.pinEntryTimeout = pinEntryTimeout;
        this.orderId = orderId;
        this.randomNumber = randomNumber;
        this.enableDisplayText = enableDisplayText;
        this.extras = extras;
        this.data = data;
        this.limit1 = limit1;
        this.limit2 = limit2;
        this.limit3 = limit3;
        this.limit4 = limit4;
        this.limit5 = limit5;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        if (CardReader.simulated) {
            final Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
            // Conversions may return null for the mode or the card check. A null result leaves
            // that key out, because Hashtable rejects null values; each optional string below is
            // guarded the same way.
            final Transaction.EmvOption emvOption = Conversions.toEmvOption(this.mode);
            if (emvOption != null) {
                hashtable.put("emvOption", emvOption);
            }
            final Transaction.CheckCardMode checkCardMode = Conversions.toCheckCardMode(this.cardCheck);
            if (checkCardMode != null) {
                hashtable.put("checkCardMode", checkCardMode);
            }
            if (this.terminalTime != null) {
                hashtable.put("terminalTime", this.terminalTime);
            }
            if (this.checkCardTimeout != null) {
                hashtable.put("checkCardTimeout", this.checkCardTimeout);
            }
            if (this.setAmountTimeout != null) {
                hashtable.put("setAmountTimeout", this.setAmountTimeout);
            }
            if (this.selectApplicationTimeout != null) {
                hashtable.put("selectApplicationTimeout", this.selectApplicationTimeout);
            }
            if (this.finalConfirmTimeout != null) {
                hashtable.put("finalConfirmTimeout", this.finalConfirmTimeout);
            }
            if (this.onlineProcessTimeout != null) {
                hashtable.put("onlineProcessTimeout", this.onlineProcessTimeout);
            }
            if (this.pinEntryTimeout != null) {
                hashtable.put("pinEntryTimeout", this.pinEntryTimeout);
            }
            if (this.orderId != null) {
                hashtable.put("orderID", this.orderId);
            }
            if (this.randomNumber != null) {
                hashtable.put("randomNumber", this.randomNumber);
            }
            if (this.enableDisplayText != null) {
                hashtable.put("enableDisplayText", this.enableDisplayText);
            }
            // As in the insert-only start, an unconvertible transaction type fails with
            // INPUT_INVALID before the driver is called. Otherwise the amounts are copied into the
            // table and the shared values are reset.
            if (CardReader.transactionType != null) {
                final Transaction.TransactionType transactionType = Conversions.toTransactionType(CardReader.transactionType);
                if (transactionType == null) {
                    this.reader.fail(ReaderTypes.ErrorCode.INPUT_INVALID, "");
                    return;
                }
                hashtable.put("transactionType", transactionType);
                hashtable.put("currencyCode", CardReader.currencyCode);
                hashtable.put("amount", CardReader.amount);
                hashtable.put("cashbackAmount", CardReader.cashbackAmount);
                CardReader.amount = "0";
                CardReader.cashbackAmount = "0";
                CardReader.clearTransaction(null);
                CardReader.currencyCode = "";
            }
            if (this.extras.containsKey("encOnlineMessageTags")) {
                hashtable.put("encOnlineMessageTags", this.extras.get("encOnlineMessageTags"));
            }
            if (this.extras.containsKey("encBatchDataTags")) {
                hashtable.put("encBatchDataTags", this.extras.get("encBatchDataTags"));
            }
            if (this.extras.containsKey("encReversalDataTags")) {
                hashtable.put("encReversalDataTags", this.extras.get("encReversalDataTags"));
            }
            if (this.extras.containsKey("encPinKey")) {
                hashtable.put("encPinKey", this.extras.get("encPinKey"));
            }
            if (this.extras.containsKey("encDataKey")) {
                hashtable.put("encDataKey", this.extras.get("encDataKey"));
            }
            if (this.extras.containsKey("encMacKey")) {
                hashtable.put("encMacKey", this.extras.get("encMacKey"));
            }
            CardReader.driver.startTransaction(hashtable);
            return;
        }
        // Only the device path restarts the timer; the simulated path has already returned without
        // touching it.
        CardReader.timer.restart();
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Protocol.headerByte);
        // The mode byte is 0 for START and 1 for every other mode, unknown ones included. Unlike
        // the insert-only start, no mode is rejected here.
        if (this.mode == ReaderTypes.StartMode.START) {
            byteArrayOutputStream.write(0);
        }
        else {
            final ReaderTypes.StartMode mode = this.mode;
            final ReaderTypes.StartMode forceOnline = ReaderTypes.StartMode.START_WITH_FORCE_ONLINE;
            byteArrayOutputStream.write(1);
        }
        boolean b;
        // Lowest range, tlvData below 070963. The frame is just the header and the mode byte; data
        // goes to clearTlvData and is not sent, and the limits, order ID and random number are
        // dropped.
        if (CardReader.compareTlv(CardReader.tlvData, Hex.decode("070963")) < 0) {
            CardReader.clearTlvData(this.data);
            b = this.reader.send(new Command((byte)(-122), byteArrayOutputStream.toByteArray()));
        }
        else if (CardReader.compareTlv(CardReader.tlvData, Hex.decode("070963")) >= 0 && CardReader.compareTlv(CardReader.tlvData, Hex.decode("070B61")) < 0) {
            // Without data, the frame is the same short -122 form as in the lowest range.
            if (this.data == null) {
                CardReader.clearTlvData(this.data);
                b = this.reader.send(new Command((byte)(-122), byteArrayOutputStream.toByteArray()));
            }
            else {
                // With data, the frame is header, mode, data, then a flag byte. A flag of 1 is
                // followed by the pendingData bytes; 0 means no pending transaction. Example:
                // START, data {AA} and no transaction type give header, 00, AA, 00, sent as -121.
                byteArrayOutputStream.write(this.data, 0, this.data.length);
                if (CardReader.transactionType != null) {
                    byteArrayOutputStream.write(1);
                    final byte[] pendingData = this.reader.pendingData();
                    byteArrayOutputStream.write(pendingData, 0, pendingData.length);
                    // These resets run before the send below, so they stand even when the send is
                    // refused and the run ends with DEVICE_BUSY.
                    CardReader.amount = "0";
                    CardReader.cashbackAmount = "0";
                    CardReader.clearTransaction(null);
                    CardReader.currencyCode = "";
                    CardReader.setWaiting(false);
                }
                else {
                    byteArrayOutputStream.write(0);
                }
                b = this.reader.send(new Command((byte)(-121), byteArrayOutputStream.toByteArray()));
            }
        }
        else if (CardReader.compareTlv(CardReader.tlvData, Hex.decode("070B61")) >= 0 && CardReader.compareTlv(CardReader.tlvData, Hex.decode("070B63")) < 0) {
            if (this.data == null) {
                CardReader.clearTlvData(this.data);
                b = this.reader.send(new Command((byte)(-122), byteArrayOutputStream.toByteArray()));
            }
            else {
                byteArrayOutputStream.write(this.data, 0, this.data.length);
                if (CardReader.transactionType != null) {
                    byteArrayOutputStream.write(1);
                    final byte[] pendingData2 = this.reader.pendingData();
                    byteArrayOutputStream.write(pendingData2, 0, pendingData2.length);
                    CardReader.amount = "0";
                    CardReader.cashbackAmount = "0";
                    CardReader.clearTransaction(null);
                    CardReader.currencyCode = "";
                    CardReader.setWaiting(false);
                }
                else {
                    byteArrayOutputStream.write(0);
                }
                if (this.limit1 >= 0) {
                    // Each limit is split into two bytes, high byte first; 1000 gives 0x03 then
                    // 0xE8. Only the low 16 bits survive, so values above 65535 lose their upper
                    // bits.
                    byteArrayOutputStream.write(this.limit1 >> 8 & 0xFF);
                    byteArrayOutputStream.write(this.limit1 & 0xFF);
                    byteArrayOutputStream.write(this.limit2 >> 8 & 0xFF);
                    byteArrayOutputStream.write(this.limit2 & 0xFF);
                    byteArrayOutputStream.write(this.limit3 >> 8 & 0xFF);
                    byteArrayOutputStream.write(this.limit3 & 0xFF);
                    byteArrayOutputStream.write(this.limit4 >> 8 & 0xFF);
                    byteArrayOutputStream.write(this.limit4 & 0xFF);
                    byteArrayOutputStream.write(this.limit5 >> 8 & 0xFF);
                    byteArrayOutputStream.write(this.limit5 & 0xFF);
                }
                b = this.reader.send(new Command((byte)(-121), byteArrayOutputStream.toByteArray()));
            }
        }
        else {
            if (CardReader.compareTlv(CardReader.tlvData, Hex.decode("070B63")) < 0) {
                this.reader.fail(ReaderTypes.ErrorCode.UNKNOWN, "");
                return;
            }
            // Top range, tlvData at or above 070B63. Without data, the -122 frame grows to header,
            // mode, optional limits, then order ID and random number, each as a one-byte length
            // plus its bytes.
            if (this.data == null) {
                CardReader.clearTlvData(this.data);
                if (this.limit1 >= 0) {
                    byteArrayOutputStream.write(this.limit1 >> 8 & 0xFF);
                    byteArrayOutputStream.write(this.limit1 & 0xFF);
                    byteArrayOutputStream.write(this.limit2 >> 8 & 0xFF);
                    byteArrayOutputStream.write(this.limit2 & 0xFF);
                    byteArrayOutputStream.write(this.limit3 >> 8 & 0xFF);
                    byteArrayOutputStream.write(this.limit3 & 0xFF);
                    byteArrayOutputStream.write(this.limit4 >> 8 & 0xFF);
                    byteArrayOutputStream.write(this.limit4 & 0xFF);
                    byteArrayOutputStream.write(this.limit5 >> 8 & 0xFF);
                    byteArrayOutputStream.write(this.limit5 & 0xFF);
                }
                // A null order ID or random number is written as a lone 0 length byte with no
                // bytes after it.
                if (this.orderId != null) {
                    final byte[] decode = Hex.decode(this.orderId);
                    // ByteArrayOutputStream.write(int) keeps only the low 8 bits of the length, so
                    // a decoded value must stay under 256 bytes. An 8-byte order ID gives 0x08
                    // followed by its 8 bytes.
                    byteArrayOutputStream.write(decode.length);
                    byteArrayOutputStream.write(decode, 0, decode.length);
                }
                else {
                    byteArrayOutputStream.write(0);
                }
                if (this.randomNumber != null) {
                    final byte[] decode2 = Hex.decode(this.randomNumber);
                    byteArrayOutputStream.write(decode2.length);
                    byteArrayOutputStream.write(decode2, 0, decode2.length);
                }
                else {
                    byteArrayOutputStream.write(0);
                }
                b = this.reader.send(new Command((byte)(-122), byteArrayOutputStream.toByteArray()));
            }
            else {
                // With data, the frame is header, mode, data, the pending flag and any
                // pendingData, a fixed 0 byte, the optional limits, then order ID and random
                // number, sent as -121.
                byteArrayOutputStream.write(this.data, 0, this.data.length);
                if (CardReader.transactionType != null) {
                    byteArrayOutputStream.write(1);
                    final byte[] pendingData3 = this.reader.pendingData();
                    byteArrayOutputStream.write(pendingData3, 0, pendingData3.length);
                    CardReader.amount = "0";
                    CardReader.cashbackAmount = "0";
                    CardReader.clearTransaction(null);
                    CardReader.currencyCode = "";
                    CardReader.setWaiting(false);
                }
                else {
                    byteArrayOutputStream.write(0);
                }
                // This extra 0 byte appears only in the top-range data frame, between the pending
                // block and the limits.
                byteArrayOutputStream.write(0);
                if (this.limit1 >= 0) {
                    byteArrayOutputStream.write(this.limit1 >> 8 & 0xFF);
                    byteArrayOutputStream.write(this.limit1 & 0xFF);
                    byteArrayOutputStream.write(this.limit2 >> 8 & 0xFF);
                    byteArrayOutputStream.write(this.limit2 & 0xFF);
                    byteArrayOutputStream.write(this.limit3 >> 8 & 0xFF);
                    byteArrayOutputStream.write(this.limit3 & 0xFF);
                    byteArrayOutputStream.write(this.limit4 >> 8 & 0xFF);
                    byteArrayOutputStream.write(this.limit4 & 0xFF);
                    byteArrayOutputStream.write(this.limit5 >> 8 & 0xFF);
                    byteArrayOutputStream.write(this.limit5 & 0xFF);
                }
                if (this.orderId != null) {
                    final byte[] decode3 = Hex.decode(this.orderId);
                    byteArrayOutputStream.write(decode3.length);
                    byteArrayOutputStream.write(decode3, 0, decode3.length);
                }
                else {
                    byteArrayOutputStream.write(0);
                }
                if (this.randomNumber != null) {
                    final byte[] decode4 = Hex.decode(this.randomNumber);
                    byteArrayOutputStream.write(decode4.length);
                    byteArrayOutputStream.write(decode4, 0, decode4.length);
                }
                else {
                    byteArrayOutputStream.write(0);
                }
                b = this.reader.send(new Command((byte)(-121), byteArrayOutputStream.toByteArray()));
            }
        }
        // Every branch that reaches here has set b from send; false means the device did not
        // accept the command.
        if (!b) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
