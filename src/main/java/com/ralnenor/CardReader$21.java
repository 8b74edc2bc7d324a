/*
 * Stops polling. Simulation calls pollStop, and a device gets command 42 with the header byte
 * after the timer restarts; the polling flag is not cleared here.
 */
package com.ralnenor;

final class CardReader$21 implements Runnable
{
    private CardReader reader;
    
    CardReader$21(final CardReader reader) {
        this.reader = reader;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        if (CardReader.simulated) {
            CardReader.driver.pollStop();
            return;
        }
        CardReader.timer.restart();
        if (!this.reader.send(new Command((byte)42, new byte[] { Protocol.headerByte }))) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
