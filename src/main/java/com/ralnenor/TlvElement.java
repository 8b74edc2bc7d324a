/*
 * Represents TLV that is either decoded or built by hand. Built elements take their first tag byte
 * from the TagKind's number, and decoded ones receive it from the decoder. isConstructed reads bit
 * 0x20 of that byte. getValue holds a primitive's bytes, getChildren holds a constructed element's
 * elements, and TlvUtils walks those children.
 */
package com.ralnenor;

import java.util.List;

/**
 * One BER-TLV element, primitive or constructed.
 */
public class TlvElement {

    private final TlvTag tag;
    private final int firstTagByte;
    private int length;
    private byte[] value;
    /**
     * Package-private and null for a primitive; TlvUtils.findTag relies on that null to stop
     * descending.
     */
    List<TlvElement> children;

    /** A primitive element. */
    public TlvElement(TagKind tag, byte[] value) {
        // value.length makes a null value throw NullPointerException.
        this(firstByteOf(tag.value()), new TlvTag(tag.value()), 0, value.length, 0);
        this.value = value;
    }

    /** A constructed element holding children, in order. */
    public TlvElement(TagKind tag, List<TlvElement> children) {
        // The content lives in the children, and the length is left at 0.
        this(firstByteOf(tag.value()), new TlvTag(tag.value()), 0, 0, 0);
        this.children = children;
    }

    /** An element as decoded; the first tag byte tells whether it is constructed. */
    public TlvElement(int firstTagByte, TlvTag tag, int tagLength, int length, int lengthLength) {
        this.firstTagByte = firstTagByte;
        this.tag = tag;
        this.length = length;
    }

    private static int firstByteOf(int tagValue) {
        // Shifts off low bytes until one remains: 0x9F02 gives 0x9F, and 0xE1 stays 0xE1.
        while (tagValue > 0xff) {
            tagValue >>>= 8;
        }
        return tagValue;
    }

    public TlvTag getTag() {
        return tag;
    }

    public boolean isConstructed() {
        // Example: 0xE1 has bit 0x20 set and is constructed, while 0x9F and 0xDF lack it and are
        // primitive.
        return (firstTagByte & 0x20) != 0;
    }

    /** The length of the value. */
    public int getLength() {
        return length;
    }

    /** The length the decoder steps over: that of the value. */
    public int getTotalLength() {
        return length;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public List<TlvElement> getChildren() {
        return children;
    }

    /** The value as lower-case hex, so BCD track 2 shows its 'd' separator. */
    public String getText() {
        return value == null ? "" : HexUtil.toHex(value);
    }

    @Override
    public String toString() {
        // A constructed element prints its list of children, and a primitive prints "=" followed
        // by its hex.
        return tag + (children != null ? children.toString() : "=" + getText());
    }
}
