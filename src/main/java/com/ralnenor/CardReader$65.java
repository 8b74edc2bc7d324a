/*
 * Loads a key. Simulation passes only the location to loadKey, while a device receives the
 * prebuilt data block unchanged as command -128. The location is not used on the device path, and
 * a refused send fails with DEVICE_BUSY.
 */
package com.ralnenor;

final class CardReader$65 implements Runnable
{
    private CardReader reader;
    private final String location;
    private final byte[] data;
    
    CardReader$65(final CardReader reader, final String location, final byte[] data) {
        this.reader = reader;
        this.location = location;
        this.data = data;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        if (CardReader.simulated) {
            CardReader.driver.loadKey(this.location);
            return;
        }
        if (!this.reader.send(new Command((byte)(-128), this.data))) {
            this.reader.fail(ReaderTypes.ErrorCode.DEVICE_BUSY, "");
        }
    }
}
