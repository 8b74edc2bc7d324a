/*
 * Clears stored data. Simulation calls clearData, while a device gets command 96 with the header
 * byte after a timer restart; a refused send fails with DEVICE_BUSY.
 */
package com.ralnenor;

final class CardReader$5 implements Runnable
{
    private CardReader reader;
    
    CardReader$5(final CardReader reader) {
        this.reader = reader;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        if (CardReader.simulated) {
            CardReader.driver.clearData();
            return;
        }
        CardReader.timer.restart();
        if (!this.reader.send(new Command((byte)96, new byte[] { Protocol.headerByte }))) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
