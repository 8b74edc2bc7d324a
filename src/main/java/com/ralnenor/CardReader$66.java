package com.ralnenor;

/**
 * Sends pending transaction data as command 4. The shared amounts are reset and waiting ends even
 * when the send fails.
 */
final class CardReader$66 implements Runnable
{
    private CardReader reader;
    
    CardReader$66(final CardReader reader) {
        this.reader = reader;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        this.reader.send(new Command((byte)4, this.reader.pendingData()));
        CardReader.amount = "0";
        CardReader.cashbackAmount = "0";
        CardReader.clearTransaction(null);
        CardReader.currencyCode = "";
        CardReader.setWaiting(false);
    }
}
