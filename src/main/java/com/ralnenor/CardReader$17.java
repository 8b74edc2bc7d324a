/*
 * Sends a caller-supplied block to the device as command 74, prefixed by the header byte. Unlike
 * most runnables here, it checks the closed flag rather than simulation; once closed, it shuts the
 * transport if it is still open and sends nothing.
 */
package com.ralnenor;

import java.io.ByteArrayOutputStream;

final class CardReader$17 implements Runnable
{
    private CardReader reader;
    private final byte[] data;
    
    CardReader$17(final CardReader reader, final byte[] data) {
        this.reader = reader;
        this.data = data;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        if (CardReader.closed) {
            if (Protocol.transportOpen) {
                CardReader.transport.close();
                Protocol.closeTransport();
            }
            return;
        }
        CardReader.timer.restart();
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(Protocol.headerByte);
        // data must be non-null, since its length is read; it is copied whole after the header.
        byteArrayOutputStream.write(this.data, 0, this.data.length);
        if (!this.reader.send(new Command((byte)74, byteArrayOutputStream.toByteArray()))) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
