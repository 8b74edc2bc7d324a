/*
 * Starts a card check with options. In simulation, each non-null argument is placed under its key
 * in a table for driver.checkCard. On a device the frame is the header byte, the two-byte code,
 * then order ID and random number as length-prefixed hex, sent as command 122. A refused send
 * fails with DEVICE_BUSY.
 */
package com.ralnenor;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class CardReader$9 implements Runnable
{
    private CardReader reader;
    /**
     * checkCardMode, checkCardTimeout, the three key strings and amount reach only the simulated
     * driver; the device frame omits them.
     */
    private final Transaction.CheckCardMode checkCardMode;
    private final String checkCardTimeout;
    private final String orderId;
    private final String randomNumber;
    private final String encPinKey;
    private final String encDataKey;
    private final String encMacKey;
    private final String amount;
    /**
     * code is written only to the device frame, high byte first; the simulated table does not
     * carry it.
     */
    private final int code;
    
    CardReader$9(final CardReader reader, final Transaction.CheckCardMode checkCardMode, final String checkCardTimeout, final String orderId, final String randomNumber, final String encPinKey, final String encDataKey, final String encMacKey, final String amount, final int code) {
        this.reader = reader;
        this.checkCardMode = checkCardMode;
        this.checkCardTimeout = checkCardTimeout;
        this.orderId = orderId;
        this.randomNumber = randomNumber;
        this.encPinKey = encPinKey;
        this.encDataKey = encDataKey;
        this.encMacKey = encMacKey;
        this.amount = amount;
        this.code = code;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        if (CardReader.simulated) {
            final Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
            // Null arguments are left out, because Hashtable rejects null values.
            if (this.checkCardMode != null) {
                hashtable.put("checkCardMode", this.checkCardMode);
            }
            if (this.checkCardTimeout != null) {
                hashtable.put("checkCardTimeout", this.checkCardTimeout);
            }
            if (this.orderId != null) {
                hashtable.put("orderID", this.orderId);
            }
            if (this.randomNumber != null) {
                hashtable.put("randomNumber", this.randomNumber);
            }
            if (this.encPinKey != null) {
                hashtable.put("encPinKey", this.encPinKey);
            }
            if (this.encDataKey != null) {
                hashtable.put("encDataKey", this.encDataKey);
            }
            if (this.encMacKey != null) {
                hashtable.put("encMacKey", this.encMacKey);
            }
            if (this.amount != null) {
                hashtable.put("amount", this.amount);
            }
            CardReader.driver.checkCard(hashtable);
            return;
        }
        CardReader.timer.restart();
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Protocol.headerByte);
        // Only the low 16 bits of code are sent; code 0x1234 writes 0x12 then 0x34.
        byteArrayOutputStream.write((byte)(this.code >> 8));
        byteArrayOutputStream.write((byte)this.code);
        if (this.orderId != null) {
            final byte[] decode = Hex.decode(this.orderId);
            // A null order ID is written as a lone 0 length byte.
            byteArrayOutputStream.write(decode.length);
            byteArrayOutputStream.write(decode, 0, decode.length);
        }
        else {
            byteArrayOutputStream.write(0);
        }
        if (this.randomNumber != null) {
            final byte[] decode2 = Hex.decode(this.randomNumber);
            // The length prefix is one byte, so only the low 8 bits of the decoded length are
            // kept. A 4-byte random number gives 0x04 followed by its 4 bytes.
            byteArrayOutputStream.write(decode2.length);
            byteArrayOutputStream.write(decode2, 0, decode2.length);
        }
        else {
            byteArrayOutputStream.write(0);
        }
        if (!this.reader.send(new Command((byte)122, byteArrayOutputStream.toByteArray()))) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
