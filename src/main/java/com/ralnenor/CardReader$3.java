/*
 * Cancels the current operation. Simulation calls driver.cancel, while a device gets command 8
 * with the header byte after a timer restart; a refused send fails with DEVICE_BUSY.
 */
package com.ralnenor;

final class CardReader$3 implements Runnable
{
    private CardReader reader;
    
    CardReader$3(final CardReader reader) {
        this.reader = reader;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        if (CardReader.simulated) {
            CardReader.driver.cancel();
            return;
        }
        CardReader.timer.restart();
        if (!this.reader.send(new Command((byte)8, new byte[] { Protocol.headerByte }))) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
