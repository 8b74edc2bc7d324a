/*
 * Prepares a CAPK for loading. Simulation passes the encoded entry straight to loadCapk with no
 * checks. On a device, the entry must pass the format check and its checksum must match
 * Conversions.checksum, ignoring case. Its seven fields are then joined as hex TLVs and decoded
 * into CardReader.capkData, capkIndex is reset to 0, and finishCapk is called. Nothing is sent
 * directly from this class.
 */
package com.ralnenor;

final class CardReader$7 implements Runnable
{
    private CardReader reader;
    private final CapkEntry capk;
    
    CardReader$7(final CardReader reader, final CapkEntry capk) {
        this.reader = reader;
        this.capk = capk;
    }
    
    @Override
    public final void run() {
        if (!this.reader.isConnected()) {
            return;
        }
        if (CardReader.simulated) {
            CardReader.driver.loadCapk(Conversions.encodeCapk(this.capk));
            return;
        }
        if (!Conversions.isCapkFormatValid(this.capk)) {
            this.reader.fail(ReaderTypes.ErrorCode.INPUT_INVALID, "Invalid input. CAPK format error");
            return;
        }
        // The comparison ignores case, so "ab12" and "AB12" match; the checksum field is later
        // appended as the last TLV.
        if (!Conversions.checksum(this.capk).equalsIgnoreCase(this.capk.checksum)) {
            this.reader.fail(ReaderTypes.ErrorCode.INPUT_INVALID, "Invalid input. CAPK checksum error");
            return;
        }
        // each field is left-padded to whole bytes and appended as tag, length, value
        String s = "";
        String modulus = this.capk.modulus;
        if (modulus.length() % 2 != 0) {
            modulus = "0" + modulus;
        }
        String s2 = s + "DF824A" + Tlv.encodeLength(modulus.length() / 2) + modulus;
        String exponent = this.capk.exponent;
        if (exponent.length() % 2 != 0) {
            exponent = "0" + exponent;
        }
        String string = s2 + "DF824B" + Tlv.encodeLength(exponent.length() / 2) + exponent;
        String keyIndex = this.capk.keyIndex;
        if (keyIndex.length() % 2 != 0) {
            keyIndex = "0" + keyIndex;
        }
        // Tag order is fixed: modulus, exponent, key index, expiry, hash, remainder, checksum.
        // Example: key index "5" becomes "05", one byte, so its TLV is 9F22, Tlv.encodeLength(1),
        // then 05.
        String string2 = string + "9F22" + Tlv.encodeLength(keyIndex.length() / 2) + keyIndex;
        String expiry = this.capk.expiry;
        if (expiry.length() % 2 != 0) {
            expiry = "0" + expiry;
        }
        String string3 = string2 + "DF824D" + Tlv.encodeLength(expiry.length() / 2) + expiry;
        String hash = this.capk.hash;
        if (hash.length() % 2 != 0) {
            hash = "0" + hash;
        }
        String string4 = string3 + "DF8250" + Tlv.encodeLength(hash.length() / 2) + hash;
        String remainder = this.capk.remainder;
        if (remainder.length() % 2 != 0) {
            remainder = "0" + remainder;
        }
        String string5 = string4 + "DF824E" + Tlv.encodeLength(remainder.length() / 2) + remainder;
        String checksum = this.capk.checksum;
        if (checksum.length() % 2 != 0) {
            checksum = "0" + checksum;
        }
        // capkData and capkIndex are both assigned before finishCapk is called.
        CardReader.capkData = Hex.decode(string5 + "DF824F" + Tlv.encodeLength(checksum.length() / 2) + checksum);
        CardReader.capkIndex = 0;
        this.reader.finishCapk();
    }
}
