/*
 * Sends command 8 with the header byte, the same frame the cancel runnable sends. This one is
 * gated on the closed flag: when closed, it shuts an open transport and returns without sending.
 */
package com.ralnenor;

final class CardReader$19 implements Runnable
{
    private CardReader reader;
    
    CardReader$19(final CardReader reader) {
        this.reader = reader;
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
        if (!this.reader.send(new Command((byte)8, new byte[] { Protocol.headerByte }))) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
