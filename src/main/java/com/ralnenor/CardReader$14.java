/*
 * Selects a card slot. The simulated driver gets setSlot with the raw value, while a device gets
 * command 6 carrying slot plus one.
 */
package com.ralnenor;

final class CardReader$14 implements Runnable
{
    private CardReader reader;
    private final int slot;
    
    CardReader$14(final CardReader reader, final int slot) {
        this.reader = reader;
        this.slot = slot;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        if (CardReader.simulated) {
            CardReader.driver.setSlot(this.slot);
            return;
        }
        final byte[] array = { 0 };
        // Slot 0 becomes byte 1, keeping it apart from the zero byte that ends the session. Slots
        // 0 to 254 map to bytes 1 to 255, and slot 255 wraps to 0.
        array[0] = (byte)(this.slot + 1);
        if (!this.reader.send(new Command((byte)6, array))) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
