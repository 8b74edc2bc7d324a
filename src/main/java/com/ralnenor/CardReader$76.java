/*
 * Switches the display setting. Simulation calls setDisplay with the flag, while a device gets
 * command 36 with an inverted byte; a refused send fails with DEVICE_BUSY.
 */
package com.ralnenor;

final class CardReader$76 implements Runnable
{
    private CardReader reader;
    private final boolean flag;
    
    CardReader$76(final CardReader reader, final boolean flag) {
        this.reader = reader;
        this.flag = flag;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        if (CardReader.simulated) {
            CardReader.driver.setDisplay(this.flag);
            return;
        }
        boolean b;
        if (this.flag) {
            // new byte[1] holds a single 0, so true sends 0 and false sends 1.
            b = this.reader.send(new Command((byte)36, new byte[1]));
        }
        else {
            b = this.reader.send(new Command((byte)36, new byte[] { 1 }));
        }
        if (!b) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
