/*
 * Checks TlvCodec's BER-TLV decoding and encoding: nested templates, one- and two-byte length
 * forms, truncated input, unknown tags, and the date-time command that DateTimeElements builds.
 * template supplies a constructed element whose outer and inner lengths both need the long form.
 * The round trip compares encode's output with the exact input bytes.
 */
package com.ralnenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class TlvCodecTest {

    /** A template (long-form length) holding an amount (two-byte tag) and 130 bytes of issuer data (long-form length). */
    private static byte[] template() {
        // The outer length 9 + 4 + 130 = 143 exceeds 127, so it is written as 0x81 followed by one
        // length byte; the same holds for the 130 issuer bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xE4);
        out.write(0x81);
        out.write(9 + 4 + 130);
        // Nine bytes: a two-byte tag, length 6, then six value bytes.
        out.write(new byte[]{(byte) 0x9F, 0x02, 6, 0, 0, 0, 0, 0x12, 0x34}, 0, 9);
        out.write(new byte[]{(byte) 0x9F, 0x10, (byte) 0x81, (byte) 130}, 0, 4);
        byte[] issuerData = new byte[130];
        Arrays.fill(issuerData, (byte) 0xAB);
        out.write(issuerData, 0, issuerData.length);
        return out.toByteArray();
    }

    @Test
    public void decodesNestedTlvAndEncodesItBack() {
        byte[] bytes = template();
        List<TlvElement> decoded = TlvCodec.decode(bytes);

        assertEquals(1, decoded.size());
        TlvElement element = decoded.get(0);
        assertTrue(element.isConstructed());
        assertEquals(TagKind.Online_Authorization_Required, element.getTag().type);
        assertEquals(2, element.getChildren().size());
        assertEquals(TagKind.Amount_Authorised, element.getChildren().get(0).getTag().type);
        // getText gives the six value bytes as twelve hex digits.
        assertEquals("000000001234", element.getChildren().get(0).getText());
        assertEquals(130, TlvUtils.findTag(decoded, TagKind.Issuer_Application_Data).getLength());

        // Encoding must reproduce the long-form lengths byte for byte.
        assertArrayEquals(bytes, TlvCodec.encode(element));
        byte[] long384 = TlvCodec.encode(new TlvElement(TagKind.Issuer_Application_Data, new byte[384]));
        // 384 is 0x0180, which needs two bytes, so the length becomes 0x82 followed by 0x01 0x80.
        assertArrayEquals(new byte[]{(byte) 0x9F, 0x10, (byte) 0x82, 0x01, (byte) 0x80}, Arrays.copyOf(long384, 5));
    }

    @Test
    public void stopsQuietlyOnTruncatedInput() {
        byte[] amount = {(byte) 0x9F, 0x02, 2, 0x12, 0x34};
        byte[] bytes = new byte[amount.length + 4];
        System.arraycopy(amount, 0, bytes, 0, amount.length);
        // A second element declares three value bytes, but only two follow.
        bytes[amount.length] = (byte) 0x9A;
        bytes[amount.length + 1] = 3;
        bytes[amount.length + 2] = 0x25;
        bytes[amount.length + 3] = 0x12;

        // Decoding keeps the complete first element and drops the truncated one without throwing.
        List<TlvElement> decoded = TlvCodec.decode(bytes);
        assertEquals(1, decoded.size());
        assertEquals(TagKind.Amount_Authorised, decoded.get(0).getTag().type);
        // Cut to 20 bytes, the template's 143-byte value is incomplete, so nothing is returned,
        // not even its complete first child.
        assertEquals(0, TlvCodec.decode(Arrays.copyOf(template(), 20)).size());
    }

    @Test
    public void unknownTagKeepsItsNumber() {
        // A tag not in TagKind becomes UNKNOWN but keeps its number, which toString prints in hex.
        TlvElement element = TlvCodec.decode(new byte[]{(byte) 0x9F, 0x7F, 1, 0x01}).get(0);
        assertEquals(TagKind.UNKNOWN, element.getTag().type);
        assertEquals(0x9F7F, element.getTag().getValue());
        assertEquals("UNKNOWN(9F7F)", element.getTag().toString());
    }

    @Test
    public void hasValueCountsOnlyNullAsNoValue() {
        // An empty primitive value still counts as a value; a constructed element with no children
        // does not, and neither does null.
        assertTrue(ElementUtil.hasValue(new TlvElement(TagKind.Date, new byte[0])));
        assertFalse(ElementUtil.hasValue(new TlvElement(TagKind.Command_Data, Arrays.<TlvElement>asList())));
        assertFalse(ElementUtil.hasValue(null));
    }

    @Test
    public void dateTimeIsCommandDataWithPackedBcdDateThenTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2025, Calendar.DECEMBER, 31, 23, 59, 58);

        // The outer element wraps two children, tag 0x9A and tag 0x9F21, each with three bytes,
        // giving 5 + 6 = 11 bytes. Each two-digit field is one byte whose hex digits are its
        // decimal digits, the year by its last two digits, and the date comes before the time.
        byte[] encoded = TlvCodec.encode(DateTimeElements.buildDateTime(calendar.getTime()));

        assertArrayEquals(new byte[]{(byte) 0xE0, 11, (byte) 0x9A, 3, 0x25, 0x12, 0x31, (byte) 0x9F, 0x21, 3, 0x23, 0x59, 0x58}, encoded);
    }
}
