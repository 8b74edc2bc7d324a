/*
 * Sends the current stored hex chunk as command 118, with a fixed prefix and a two-byte big-endian
 * length. The layout matches the payload sender except for the second prefix byte. Simulation
 * instead shows lastText again through showText.
 */
package com.ralnenor;

import java.io.ByteArrayOutputStream;

final class CardReader$4 implements Runnable
{
    private CardReader reader;
    
    CardReader$4(final CardReader reader) {
        this.reader = reader;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        if (CardReader.simulated) {
            CardReader.driver.showText(CardReader.lastText);
            return;
        }
        CardReader.timer.restart();
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // chunkIndex is read but not advanced here, so repeated runs send the same chunk; it must
        // lie within chunkHex.
        final byte[] decode = Hex.decode(CardReader.chunkHex[CardReader.chunkIndex]);
        byteArrayOutputStream.write(Protocol.headerByte);
        byteArrayOutputStream.write(33);
        byteArrayOutputStream.write(255);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(decode.length >> 8 & 0xFF);
        byteArrayOutputStream.write(decode.length & 0xFF);
        byteArrayOutputStream.write(decode, 0, decode.length);
        if (!this.reader.send(new Command((byte)118, byteArrayOutputStream.toByteArray()))) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
