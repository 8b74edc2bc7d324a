/*
 * Starts an EMV transaction that only accepts an inserted card. On the simulated driver it builds
 * a parameter table and calls startTransaction; the table holds the EMV option, an optional
 * transaction type with the shared amounts, and checkCardMode INSERT. On a device it sends command
 * -122 with the header byte and a mode byte. Both paths accept only START and
 * START_WITH_FORCE_ONLINE; any other mode fails with INPUT_INVALID.
 */
package com.ralnenor;

import java.util.Hashtable;

final class CardReader$12 implements Runnable
{
    private CardReader reader;
    private final ReaderTypes.StartMode mode;
    
    CardReader$12(final CardReader reader, final ReaderTypes.StartMode mode) {
        this.reader = reader;
        this.mode = mode;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        if (CardReader.simulated) {
            Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
            switch (this.mode) {
                case START: {
                    hashtable.put("emvOption", Transaction.EmvOption.START);
                    break;
                }
                case START_WITH_FORCE_ONLINE: {
                    hashtable.put("emvOption", Transaction.EmvOption.START_WITH_FORCE_ONLINE);
                    break;
                }
                default: {
                    this.reader.fail(ReaderTypes.ErrorCode.INPUT_INVALID, "");
                    return;
                }
            }
            // A pending transaction type is converted first. If it has no Transaction equivalent,
            // the run fails before the driver is called and the shared amounts are left untouched.
            if (CardReader.transactionType != null) {
                final Transaction.TransactionType transactionType = Conversions.toTransactionType(CardReader.transactionType);
                if (transactionType == null) {
                    this.reader.fail(ReaderTypes.ErrorCode.INPUT_INVALID, "");
                    return;
                }
                hashtable.put("transactionType", transactionType);
                hashtable.put("currencyCode", CardReader.currencyCode);
                hashtable.put("amount", CardReader.amount);
                hashtable.put("cashbackAmount", CardReader.cashbackAmount);
                // The shared amount, cashback and currency are copied into the table and then
                // reset, so a later start does not pick them up again.
                CardReader.amount = "0";
                CardReader.cashbackAmount = "0";
                CardReader.clearTransaction(null);
                CardReader.currencyCode = "";
            }
            hashtable.put("checkCardMode", Transaction.CheckCardMode.INSERT);
            CardReader.driver.startTransaction(hashtable);
            return;
        }
        CardReader.timer.restart();
        boolean b = false;
        // The mode byte is 0 for START and 1 for START_WITH_FORCE_ONLINE.
        if (this.mode == ReaderTypes.StartMode.START) {
            b = this.reader.send(new Command((byte)(-122), new byte[] { Protocol.headerByte, 0 }));
        }
        else {
            if (this.mode != ReaderTypes.StartMode.START_WITH_FORCE_ONLINE) {
                this.reader.fail(ReaderTypes.ErrorCode.INPUT_INVALID, "");
                return;
            }
            b = this.reader.send(new Command((byte)(-122), new byte[] { Protocol.headerByte, 1 }));
        }
        if (!b) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
