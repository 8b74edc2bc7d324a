/*
 * Starts a plain card check. Simulation calls checkCard with checkCardMode SWIPE_OR_INSERT as its
 * only entry. A device gets command 122 with just the header byte, the short form of the frame
 * built by the card check that takes options.
 */
package com.ralnenor;

import java.util.Hashtable;

final class CardReader$8 implements Runnable
{
    private CardReader reader;
    
    CardReader$8(final CardReader reader) {
        this.reader = reader;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        if (CardReader.simulated) {
            final Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
            hashtable.put("checkCardMode", Transaction.CheckCardMode.SWIPE_OR_INSERT);
            CardReader.driver.checkCard(hashtable);
            return;
        }
        CardReader.timer.restart();
        if (!this.reader.send(new Command((byte)122, new byte[] { Protocol.headerByte }))) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
