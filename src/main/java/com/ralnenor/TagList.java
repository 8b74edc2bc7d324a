/*
 * Holds the fixed order of tags in which a chip card's data is listed.
 */
package com.ralnenor;

import java.util.Arrays;
import java.util.List;

/**
 * Named lists of tags.
 */
public class TagList {

    /**
     * Arrays.asList gives a fixed-size list: add and remove throw UnsupportedOperationException,
     * and set would change the list for every caller.
     */
    private static final List<TagKind> DISPLAY_TAGS = Arrays.asList(
            TagKind.Amount_Authorised, TagKind.Amount_Other, TagKind.Transaction_Currency_Code,
            TagKind.Terminal_Country_Code, TagKind.Date, TagKind.Time, TagKind.Transaction_Type,
            TagKind.Dedicated_File_Name, TagKind.PAN_Sequence_Number, TagKind.Application_Interchange_Profile,
            TagKind.Terminal_Verification_Results, TagKind.Terminal_Capabilities, TagKind.CVM_Results,
            TagKind.Application_Transaction_Counter, TagKind.Unpredictable_Number, TagKind.Issuer_Application_Data,
            TagKind.Cryptogram_Information_Data, TagKind.Application_Cryptogram, TagKind.Authorisation_Response_Code);

    /** The tags sent to the payments API as a chip card's data, in order. */
    public static List<TagKind> getDisplayTags() {
        // Returns the same list each time, not a copy.
        return DISPLAY_TAGS;
    }
}
