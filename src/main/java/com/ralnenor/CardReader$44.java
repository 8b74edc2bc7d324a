/*
 * Sends an approve-or-decline decision to the device as command 28. Simulation has no counterpart
 * and fails with CMD_NOT_AVAILABLE.
 */
package com.ralnenor;

final class CardReader$44 implements Runnable
{
    private CardReader reader;
    private final ReaderTypes.Decision decision;
    
    CardReader$44(final CardReader reader, final ReaderTypes.Decision decision) {
        this.reader = reader;
        this.decision = decision;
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
        // APPROVED sends 0 and DECLINED sends 1. Any other value, null included, keeps the initial
        // 0, because == comparisons against a null enum do not throw.
        int n = 0;
        if (this.decision == ReaderTypes.Decision.APPROVED) {
            n = 0;
        }
        else if (this.decision == ReaderTypes.Decision.DECLINED) {
            n = 1;
        }
        if (!this.reader.send(new Command((byte)28, new byte[] { (byte)n }))) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
