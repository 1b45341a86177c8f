/*
 * Tests three codec pieces: a three-field sequence element (an OID head, a boolean middle and a
 * byte-valued tail), a block of extension elements, and the duplex channel type. Each codec test
 * encodes into a buffer, compares or decodes the bytes, and then reads the decoded fields back.
 * The tests also cover decoding input that stops partway, rejecting a wrong leading byte, and a
 * block encode that fails on an element it does not recognise.
 */
package CyleLia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class AsnCodecTest {
    // basicConstraints, critical, cA TRUE
    static final byte[] BASIC_CONSTRAINTS = { 0x30, 0x0F, 0x06, 0x03, 0x55, 0x1D, 0x13, 0x01, 0x01, (byte) 0xFF,
        0x04, 0x05, 0x30, 0x03, 0x01, 0x01, (byte) 0xFF };

    /**
     * The element built from the tail value already has its head and middle fields, so only the
     * OID and the critical flag need setting.
     */
    static SequenceElement extension(String oid, boolean critical, byte[] value) {
        SequenceElement e = new SequenceElement(new TailValue(value));
        e.head.oid = oid;
        e.middle.value = critical;
        return e;
    }

    @Test
    void sequenceElementEncodesAndDecodesItsFields() {
        PduBuffer b = new PduBuffer();
        extension("2.5.29.19", true, new byte[] { 0x30, 0x03, 0x01, 0x01, (byte) 0xFF }).encodeTo(b);
        assertArrayEquals(BASIC_CONSTRAINTS, b.toByteArray());

        SequenceElement d = new SequenceElement();
        // decode returns the offset just past what it consumed, so decoding from 0 must end at the
        // array's full length.
        assertEquals(BASIC_CONSTRAINTS.length, d.decode(BASIC_CONSTRAINTS, 0));
        assertTrue(d.complete);
        assertEquals("2.5.29.19", d.head.oid);
        assertTrue(d.middle.value);
        assertArrayEquals(new byte[] { 0x30, 0x03, 0x01, 0x01, (byte) 0xFF }, d.tail.value.bytes);

        // the value has not all arrived: decoding stops after the complete fields
        byte[] part = Arrays.copyOf(BASIC_CONSTRAINTS, 12);
        // The same element d is decoded again here, so the assertion shows that a new decode
        // clears the complete flags left over from the full decode above.
        assertEquals(10, d.decode(part, 0));
        assertFalse(d.complete || d.tail.complete);
        // A buffer whose first byte differs from the expected one throws instead of returning an
        // offset.
        assertThrows(CodecException.class, () -> d.decode(new byte[] { 0x31, 0x00 }, 0));
    }

    @Test
    void extensionsBlockRoundTripAndForeignEntry() {
        ExtensionsBlock block = new ExtensionsBlock();
        ExtensionElement keyUsage = new ExtensionElement();
        keyUsage.extension.head.oid = "2.5.29.15";
        keyUsage.extension.tail.value = new TailValue(new byte[] { 0x03, 0x02, 0x05, (byte) 0xA0 });
        ExtensionElement bc = new ExtensionElement();
        bc.extension.head.oid = "2.5.29.19";
        bc.extension.middle.value = true;
        block.elements.add(keyUsage);
        block.elements.add(bc);
        AsnBuffer b = new AsnBuffer();
        block.encodeTo(b);
        byte[] der = b.toByteArray();
        assertEquals(0x30, der[0]);

        ExtensionsBlock d = new ExtensionsBlock();
        assertEquals(der.length, d.decode(der, 0));
        assertEquals(2, d.elements.size());
        SequenceElement first = ((ExtensionElement) d.elements.get(0)).extension;
        SequenceElement second = ((ExtensionElement) d.elements.get(1)).extension;
        assertEquals("2.5.29.15", first.head.oid);
        // keyUsage never set its middle value, and it decodes as false.
        assertFalse(first.middle.value);
        assertArrayEquals(new byte[] { 0x03, 0x02, 0x05, (byte) 0xA0 }, first.tail.value.bytes);
        assertEquals("2.5.29.19", second.head.oid);
        assertTrue(second.middle.value);

        // The anonymous element writes bytes the block does not treat as an extension, so
        // block.encodeTo throws AsnException with code 222.
        block.elements.add(new ListElement() {
            public void encodeTo(AsnBuffer out) {
                out.writeBytes(new byte[] { 5, 0 });
            }

            public int decode(byte[] buffer, int offset) {
                return offset + 2;
            }
        });
        AsnBuffer out = new AsnBuffer();
        AsnException e = assertThrows(AsnException.class, () -> block.encodeTo(out));
        assertEquals(222, e.getErrorCode());
        // The failed encode leaves the output buffer empty, so nothing from the two valid elements
        // is written before the error.
        assertEquals(0, out.toByteArray().length);
    }

    @Test
    void duplexChannelIsBothChannelsAndNothingMore() {
        assertTrue(ReadChannel.class.isAssignableFrom(DuplexChannel.class)
                && WriteChannel.class.isAssignableFrom(DuplexChannel.class));
        // DuplexChannel declares no methods of its own; it only combines the read and write
        // channel types.
        assertEquals(0, DuplexChannel.class.getDeclaredMethods().length);
    }
}
