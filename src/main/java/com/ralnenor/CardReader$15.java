/*
 * Ends the session. Simulation calls endSession; a device gets command 6 with a single zero byte,
 * which the slot runnable never produces for slots 0 to 254.
 */
package com.ralnenor;

final class CardReader$15 implements Runnable
{
    private CardReader reader;
    
    CardReader$15(final CardReader reader) {
        this.reader = reader;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        if (CardReader.simulated) {
            CardReader.driver.endSession();
            return;
        }
        if (!this.reader.send(new Command((byte)6, new byte[1]))) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
