/*
 * Sends the next stored hex payload chunk to the device as command 118. The chunk follows a fixed
 * prefix and a two-byte big-endian length, and a refused send fails with DEVICE_BUSY.
 */
package com.ralnenor;

import java.io.ByteArrayOutputStream;

final class CardReader$11 implements Runnable
{
    private CardReader reader;
    
    CardReader$11(final CardReader reader) {
        this.reader = reader;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        CardReader.timer.restart();
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final byte[] decode = Hex.decode(CardReader.payloadHex[CardReader.payloadIndex]);
        // The index advances before the send, so each run takes the next entry and a refused send
        // does not retry the same chunk; payloadIndex must lie within payloadHex.
        CardReader.payloadIndex = CardReader.payloadIndex + 1;
        byteArrayOutputStream.write(Protocol.headerByte);
        byteArrayOutputStream.write(27);
        byteArrayOutputStream.write(255);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        // The length goes high byte first, so a 300-byte chunk gives 0x01 then 0x2C.
        byteArrayOutputStream.write(decode.length >> 8 & 0xFF);
        byteArrayOutputStream.write(decode.length & 0xFF);
        byteArrayOutputStream.write(decode, 0, decode.length);
        if (!this.reader.send(new Command((byte)118, byteArrayOutputStream.toByteArray()))) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
