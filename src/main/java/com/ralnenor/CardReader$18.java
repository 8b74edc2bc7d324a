/*
 * Starts polling. Simulation calls pollStart; a device gets command 44 with the header byte after
 * a timer restart.
 */
package com.ralnenor;

final class CardReader$18 implements Runnable
{
    private CardReader reader;
    
    CardReader$18(final CardReader reader) {
        this.reader = reader;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        if (CardReader.simulated) {
            CardReader.driver.pollStart();
            return;
        }
        CardReader.timer.restart();
        if (!this.reader.send(new Command((byte)44, new byte[] { Protocol.headerByte }))) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
            return;
        }
        // polling is set only after the send is accepted. A refused send fails with DEVICE_BUSY
        // and leaves the flag unchanged.
        CardReader.polling = true;
    }
}
