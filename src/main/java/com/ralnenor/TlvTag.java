package com.ralnenor;

/**
 * A tag value in TLV is a property assigned to the byte array value of a {@link TlvElement}
 */
public class TlvTag {

    /** Describes the type associated with that TLV value */
    public final TagKind type;

    // Only used when tagKind is UNKNOWN
    private int rawValue;

    /**
     * Wrapper constructor for a TagKind
     * @param value numeric value for TAG element
     */
    public TlvTag(int value) {
        // The raw number is kept only for UNKNOWN tags, so getValue still returns the number that
        // was decoded.
        type = TagKind.fromValue(value);
        if(type == TagKind.UNKNOWN) {
            rawValue = value;
        } else {
            rawValue = 0;
        }
    }

    /**
     * This is identity equality, so two tags built from the same value are not equal. hashCode is
     * kept consistent with it.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /** Returns the value associated with the tag */
    public int getValue() {
        if(type == TagKind.UNKNOWN) {
            return rawValue;
        }
        return type.value();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(type.toString());
        builder.append("(");
        if(type == TagKind.UNKNOWN) {
            builder.append(HexUtil.toHex(rawValue));
        } else {
            builder.append(HexUtil.toHex(type.value()));
        }
        builder.append(")");

        return builder.toString();
    }
}
