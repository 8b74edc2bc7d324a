package com.ralnenor;

public class ElementUtil {
    /**
     * Returns whether the payload of {@link TlvElement} is not null.
     *
     * @param element a TLV element
     * @return whether the TLV element contains a value
     */
    public static boolean hasValue(TlvElement element) {
        // Only null counts as no value; an empty payload still counts.
        return element != null && element.getValue() != null;
    }
}
