package com.ralnenor;

/**
 * Sends pending transaction data as command 4. The shared amounts are reset and waiting ends once
 * it is sent; a busy device fails with DEVICE_BUSY and keeps them.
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
        if (!this.reader.send(new Command((byte)4, this.reader.pendingData()))) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
            return;
        }
        CardReader.amount = "0";
        CardReader.cashbackAmount = "0";
        CardReader.clearTransaction(null);
        CardReader.currencyCode = "";
        CardReader.setWaiting(false);
    }
}
