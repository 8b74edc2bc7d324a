package com.ralnenor;

import java.util.ArrayList;
import java.util.List;

/**
 * TLVCodec, tool for encoding and decoding of TLV data
 */
public class TlvCodec {

    public final static String TAG = TlvCodec.class.getName();

    /**
     * Parses a tlv byte array into a list of elements.
     * @param tlv tlv data
     * @return decoded data
     */
    public static List<TlvElement> decode(byte[] tlv) {
        // Null input gives an empty list, never null. Truncated or malformed input stops decoding
        // quietly, and the elements parsed so far are returned.
        List<TlvElement> ret = new ArrayList<>();
        if (tlv == null) {
            return ret;
        }

        int currentIndex = 0;
        while (currentIndex < tlv.length) {
            int tag, tagLength;
            tag = HexUtil.toUnsigned(tlv[currentIndex]);
            int firstTagByte = tag;
            tagLength = 1;
            // A first tag byte whose low five bits are all set means the tag goes on in the next
            // bytes. Each following byte with its high bit set means another byte follows. For
            // example, 0x9F 0x02 gives tag 0x9F02 and tagLength 2.
            if ((tag & 0x1f) == 0x1f) {
                // More than 1 byte: need to parse and figure out total length of tag
                while (currentIndex + tagLength < tlv.length) {
                    tag = (tag << 8) + HexUtil.toUnsigned(tlv[currentIndex + tagLength]);
                    if ((tlv[currentIndex + tagLength] & 0x80) != 0x80) {
                        tagLength++;
                        break;
                    }
                    tagLength++;
                }
            }

            // End tag marker reached
            if (tag == 0xf) {
                break;
            }

            // Input ends before the length field
            if (currentIndex + tagLength >= tlv.length) {
                break;
            }

            TlvTag tlvTag = new TlvTag(tag);
            int len;
            int lengthLength;
            // A length byte with its high bit set holds, in its low seven bits, how many length
            // bytes follow. For example, 0x81 0xC8 gives len 200 and lengthLength 2. Without the
            // high bit, the byte itself is the length, from 0 to 127.
            if ((tlv[currentIndex + tagLength] & 0x80) == 0x80) {
                // More than 1 byte
                lengthLength = 1;
                len = 0;
                int numLengthBytes = (tlv[currentIndex + tagLength] & 0x7F) & 0xff;
                // Decoding stops if the length bytes themselves run past the input.
                if (currentIndex + tagLength + numLengthBytes >= tlv.length) {
                    break;
                }
                for (int i = 1; i <= numLengthBytes; i++) {
                    // Checked before each shift so len cannot overflow an int. -1 marks a length
                    // too large, which the next check rejects.
                    if (len > (Integer.MAX_VALUE >> 8)) {
                        len = -1;
                        break;
                    }
                    len = (len << 8) + HexUtil.toUnsigned(tlv[currentIndex + tagLength + i]);
                    lengthLength++;
                }
            } else {
                // 1 byte
                lengthLength = 1;
                len = (tlv[currentIndex + tagLength] & 0x7F) & 0xff;
            }

            // Declared length does not fit in the remaining input
            if (len < 0 || len > tlv.length - (currentIndex + tagLength + lengthLength)) {
                break;
            }

            // The first tag byte is passed separately from the combined tag value.
            TlvElement tlvData = new TlvElement(firstTagByte, tlvTag, tagLength, len, lengthLength);

            // A constructed element keeps its raw value bytes and also has them decoded into
            // children.
            if (tlvData.isConstructed()) {
                byte[] value = new byte[tlvData.getLength()];
                System.arraycopy(tlv, currentIndex + tagLength + lengthLength, value, 0, tlvData.getLength());
                tlvData.setValue(value);
                tlvData.children = decodeSlice(tlv, currentIndex + tagLength + lengthLength, tlvData.getLength());
                currentIndex += tlvData.getTotalLength() + tagLength + lengthLength;

            } else {
                byte[] value = new byte[tlvData.getLength()];
                System.arraycopy(tlv, currentIndex + tagLength + lengthLength, value, 0, tlvData.getLength());
                tlvData.setValue(value);
                currentIndex += tlvData.getLength() + tagLength + lengthLength;
            }
            ret.add(tlvData);
        }
        return ret;
    }

    private static List<TlvElement> decodeSlice(byte[] tlv, int index, int length) {
        // The slice is clamped to the bytes left after index.
        byte[] slice = new byte[(tlv.length - index) >= length ? length : tlv.length - index];
        System.arraycopy(tlv, index, slice, 0, slice.length);
        return decode(slice);
    }

    /**
     * Encodes a {@link TlvElement} into its TLV data form
     * @param tlv object to encode
     * @return encoded data
     */
    public static byte[] encode(TlvElement tlv) {
        // A null element encodes to null, not to an empty array.
        if(tlv == null) {
            return null;
        }

        if(tlv.isConstructed()) {
            // A constructed element with a value but no children is written with its raw value.
            // When children are present, they are re-encoded and any stored value is ignored.
            if(tlv.getValue() != null && tlv.getValue().length != 0 && (tlv.getChildren() == null || tlv.getChildren().size() == 0)) {
                // Value present without children: encode the raw value
                return encodeTlv(tlv.getTag().type, tlv.getValue());
            }

            return encodeTlv(tlv.getTag().type, encodeList(tlv.getChildren()));
        }
        else {
            return encodeTlv(tlv.getTag().type, tlv.getValue());
        }
    }

    /**
     * Encodes a list of {@link TlvElement} into its TLV data form
     * @param tlvElements list of elements to encode
     * @return encoded data
     */
    private static byte[] encodeList(List<TlvElement> tlvElements) {
        List<Byte> values = new ArrayList<>();
        if (tlvElements == null) {
            return new byte[0];
        }

        for(TlvElement tlv : tlvElements) {
            byte[] encoded = null;
            if(tlv.isConstructed()) {
                if(tlv.getValue() != null && tlv.getValue().length != 0 && (tlv.getChildren() == null || tlv.getChildren().size() == 0)) {
                    // Value present without children: encode the raw value
                    encoded = encodeTlv(tlv.getTag().type, tlv.getValue());
                } else {
                    encoded = encodeTlv(tlv.getTag().type, encodeList(tlv.getChildren()));
                }
            } else {
                encoded = encodeTlv(tlv.getTag().type, tlv.getValue());
            }

            // Elements that encode to null, because of a null tag or value, are left out without
            // error.
            if(encoded != null) {
                for (byte b : encoded) {
                    values.add(b);
                }
            }
        }

        byte data[] = new byte[values.size()];
        int index = 0;
        for(byte b : values) {
            data[index++] = b;
        }

        return data;
    }

    /**
     * Encodes a {@link TagKind} into its TLV data form
     * @param tag tag to encode
     * @param value raw data for tag
     * @return encoded data
     */
    public static byte[] encodeTlv(TagKind tag, byte[] value) {
        // A null tag or value gives null.
        if (tag == null || value == null) {
            return null;
        }

        List<Byte> values = new ArrayList<>();

        // Leading zero bytes of the tag value are dropped. Once a byte has been written, every
        // later byte is kept even if it is zero. For example, 0x9F02 is written as 9F 02.
        byte tagByte = (byte)((tag.value() >> 24) & 0xff);
        if(tagByte != 0 || values.size() != 0) {
            values.add(tagByte);
        }

        tagByte = (byte)((tag.value() >> 16) & 0xff);
        if(tagByte != 0 || values.size() != 0) {
            values.add(tagByte);
        }

        tagByte = (byte)((tag.value() >> 8) & 0xff);
        if(tagByte != 0 || values.size() != 0) {
            values.add(tagByte);
        }

        tagByte = (byte)((tag.value() >> 0) & 0xff);
        if(tagByte != 0 || values.size() != 0) {
            values.add(tagByte);
        }

        int length = value.length;
        // Values under 128 get a single length byte. Otherwise, for example, 200 is written as 81
        // C8 and 300 as 82 01 2C.
        int numLengthBytes = length < 0x80 ? 0 : (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
        if (numLengthBytes > 0) {
            values.add((byte)(0x80 + numLengthBytes));
            for (int i = numLengthBytes; i > 0; i--) {
                values.add((byte)((length >> (8*(i-1))) & 0xFF));
            }
        } else {
            values.add((byte)(length & 0xff));
        }

        byte data[] = new byte[values.size() + value.length];
        int index = 0;
        for(byte b : values) {
            data[index++] = b;
        }

        System.arraycopy(value, 0, data, index, value.length);
        return data;
    }
}
