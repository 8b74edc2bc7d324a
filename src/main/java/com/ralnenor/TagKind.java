/*
 * Maps tag numbers to names in both directions: each constant carries its number as an int, and
 * fromValue scans the constants for a match. A multi-byte tag is written as one int, so 0x9F02
 * stands for the bytes 9F 02.
 */
package com.ralnenor;

/**
 * The TLV tags the library knows, with their numbers: EMV's where it has one, else values in the
 * proprietary range for the reader's own data and templates.
 */
public enum TagKind {
    /**
     * Zero belongs to no tag here, and fromValue also returns this constant for any number that is
     * not listed.
     */
    UNKNOWN(0),

    Application_Interchange_Profile(0x82),
    Dedicated_File_Name(0x84),
    Authorisation_Response_Code(0x8A),
    Terminal_Verification_Results(0x95),
    Date(0x9A),
    Transaction_Type(0x9C),
    Transaction_Currency_Code(0x5F2A),
    PAN_Sequence_Number(0x5F34),
    Amount_Authorised(0x9F02),
    Amount_Other(0x9F03),
    Issuer_Application_Data(0x9F10),
    Terminal_Country_Code(0x9F1A),
    Time(0x9F21),
    Application_Cryptogram(0x9F26),
    Cryptogram_Information_Data(0x9F27),
    Terminal_Capabilities(0x9F33),
    CVM_Results(0x9F34),
    Application_Transaction_Counter(0x9F36),
    Unpredictable_Number(0x9F37),

    /**
     * These tags start with DF, whose bit 0x20 is clear, so TlvElement treats them as primitive,
     * unlike the E0 to E4 templates.
     */
    Masked_PAN(0xDF10),
    ICC_Masked_Track_2(0xDF11),
    Alternative_Masked_Track_2(0xDF12),

    // Constructed templates: the reader's command data and its three transaction responses.
    Command_Data(0xE0),
    Transaction_Approved(0xE1),
    Transaction_Declined(0xE2),
    Online_Authorization_Required(0xE4);

    private final int value;

    TagKind(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /** The constant for a tag number, or UNKNOWN. */
    public static TagKind fromValue(int value) {
        // A linear scan over all constants; the numbers are unique, so the first match is the only
        // one.
        for (TagKind kind : values()) {
            if (kind.value == value) {
                return kind;
            }
        }
        return UNKNOWN;
    }
}
