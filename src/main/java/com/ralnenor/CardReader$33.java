/*
 * Shows text on the display. Simulation passes the raw string to showText, while a device gets
 * command 18 carrying the hex-decoded text.
 */
package com.ralnenor;

final class CardReader$33 implements Runnable
{
    private CardReader reader;
    private final String text;
    
    CardReader$33(final CardReader reader, final String text) {
        this.reader = reader;
        this.text = text;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        if (CardReader.simulated) {
            CardReader.driver.showText(this.text);
            return;
        }
        boolean b;
        if (this.text != null) {
            b = this.reader.send(new Command((byte)18, Hex.decode(this.text)));
        }
        else {
            // A null text sends command 18 with a null payload instead of failing the run.
            b = this.reader.send(new Command((byte)18, null));
        }
        if (!b) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
