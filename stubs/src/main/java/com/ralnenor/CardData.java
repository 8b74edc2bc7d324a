package com.ralnenor;

/**
 * Stand-in for the Bluetooth EMV reader driver's card event: status flags, and for a swipe its
 * track 2 with the encrypted track and the key serial number (KSN) it was encrypted under. A card
 * leaving the reader is an event with neither the chip nor the contactless flag.
 */
public class CardData {

    private final Status status;
    private final Track2Data trackData;
    private final String encryptedData;
    private final String ksn;

    CardData(boolean chip, boolean contactless, boolean emvReady, Track2Data trackData, String encryptedData, String ksn) {
        this.status = new Status(chip, contactless, emvReady);
        this.trackData = trackData;
        this.encryptedData = encryptedData;
        this.ksn = ksn;
    }

    public Status getStatus() {
        return status;
    }

    public Track2Data getTrackData() {
        return trackData;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public String getKsn() {
        return ksn;
    }

    @Override
    public String toString() {
        return "CardData{" + status + ", " + trackData + ", ksn=" + ksn + "}";
    }

    /** The flags of a card event. */
    public class Status {

        private final boolean chip;
        private final boolean contactless;
        private final boolean emvReady;

        Status(boolean chip, boolean contactless, boolean emvReady) {
            this.chip = chip;
            this.contactless = contactless;
            this.emvReady = emvReady;
        }

        /** A chip card sits in the slot. */
        public boolean isChip() {
            return chip;
        }

        /** Card data read without the chip: a swipe. */
        public boolean isContactless() {
            return contactless;
        }

        /** The card's chip can run an EMV transaction. */
        public boolean isEmvReady() {
            return emvReady;
        }

        public boolean hasTrackData() {
            return trackData != null;
        }

        /** A card was read but none of its data could be. */
        public boolean isUnknownCard() {
            return contactless && trackData == null;
        }

        @Override
        public String toString() {
            return "chip=" + chip + " contactless=" + contactless + " emvReady=" + emvReady;
        }
    }
}
