/*
 * Searches decoded TLV trees for a tag, so callers need not know at which nesting level the reader
 * put it.
 */
package com.ralnenor;

import java.util.List;

/**
 * Lookups over decoded TLV.
 */
public class TlvUtils {

    /** The first element of that kind, depth first through constructed elements, or null. */
    public static TlvElement findTag(List<TlvElement> tlvList, TagKind tagKind) {
        if (tlvList == null) {
            return null;
        }
        for (TlvElement element : tlvList) {
            if (element.getTag().type == tagKind) {
                return element;
            }
            // Children are searched before the next sibling, so a match nested in an earlier
            // element wins over a top-level one after it; primitives have null children, which
            // ends the descent.
            TlvElement found = findTag(element.getChildren(), tagKind);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
