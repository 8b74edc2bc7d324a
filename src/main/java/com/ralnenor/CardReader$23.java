/*
 * Sends command 12 with an inverted flag byte, 0 for true and 1 for false. Simulation has no
 * counterpart, so it fails with CMD_NOT_AVAILABLE and sends nothing.
 */
package com.ralnenor;

final class CardReader$23 implements Runnable
{
    private CardReader reader;
    private final boolean flag;
    
    CardReader$23(final CardReader reader, final boolean flag) {
        this.reader = reader;
        this.flag = flag;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        if (CardReader.simulated) {
            this.reader.fail(ReaderTypes.ErrorCode.CMD_NOT_AVAILABLE, "");
            return;
        }
        int n;
        if (this.flag) {
            n = 0;
        }
        else {
            n = 1;
        }
        if (!this.reader.send(new Command((byte)12, new byte[] { (byte)n }))) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
