/*
 * Asks the reader to retry a check. The simulated driver gets retryCheck; a real device gets
 * command 126 carrying the header byte after the timer restarts, and a refused send fails with
 * DEVICE_BUSY.
 */
package com.ralnenor;

final class CardReader$10 implements Runnable
{
    private CardReader reader;
    
    CardReader$10(final CardReader reader) {
        this.reader = reader;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        if (CardReader.simulated) {
            CardReader.driver.retryCheck();
            return;
        }
        CardReader.timer.restart();
        if (!this.reader.send(new Command((byte)126, new byte[] { Protocol.headerByte }))) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
