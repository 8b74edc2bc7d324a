/*
 * Sets bypass mode. The simulated driver gets the flag directly, while a device gets command 68
 * with an inverted byte, 0 for true and 1 for false; a refused send fails with DEVICE_BUSY.
 */
package com.ralnenor;

final class CardReader$16 implements Runnable
{
    private CardReader reader;
    private final boolean flag;
    
    CardReader$16(final CardReader reader, final boolean flag) {
        this.reader = reader;
        this.flag = flag;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        if (CardReader.simulated) {
            CardReader.driver.setBypass(this.flag);
            return;
        }
        int n;
        if (this.flag) {
            n = 0;
        }
        else {
            n = 1;
        }
        if (!this.reader.send(new Command((byte)68, new byte[] { (byte)n }))) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
