/*
 * Sends a CAPK location to the device as command 100, carrying the header byte and one TLV under
 * tag DF824A. Simulation hands the raw location to setLocation without any checks. On a device,
 * the location must first pass both Conversions checks.
 */
package com.ralnenor;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class CardReader$6 implements Runnable
{
    private CardReader reader;
    private final String location;
    
    CardReader$6(final CardReader reader, final String location) {
        this.reader = reader;
        this.location = location;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        if (CardReader.simulated) {
            CardReader.driver.setLocation(this.location);
            return;
        }
        if (!Conversions.isValidLocation(this.location)) {
            // This check reports straight through callback.onError with an empty message, while
            // the CAPK check below goes through reader.fail with its own message.
            CardReader.callback.onError(ReaderTypes.ErrorCode.INPUT_INVALID, "");
            return;
        }
        final Hashtable<String, String> hashtable = new Hashtable<String, String>();
        hashtable.put("location", this.location);
        if (!Conversions.isValidCapkEntry(hashtable)) {
            this.reader.fail(ReaderTypes.ErrorCode.INPUT_INVALID, "Invalid CAPK location");
            return;
        }
        // hex value is left-padded to whole bytes, then wrapped as tag, length, value
        String location = this.location;
        if (location.length() % 2 != 0) {
            location = "0" + location;
        }
        // Example: "ABC" is padded to "0ABC", which is 2 bytes, giving DF824A, then
        // Tlv.encodeLength(2), then 0ABC.
        final String string = "DF824A" + Tlv.encodeLength(location.length() / 2) + location;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Protocol.headerByte);
        byteArrayOutputStream.write(Hex.decode(string), 0, string.length() / 2);
        // The timer restarts only after validation and framing succeed, just before the send.
        CardReader.timer.restart();
        if (!this.reader.send(new Command((byte)100, byteArrayOutputStream.toByteArray()))) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
