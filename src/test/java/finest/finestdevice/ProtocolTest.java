/*
 * Feeds hand-built 13-byte meter packets to Protocol.parseForG3 and checks the parsed value text,
 * number, mode and flags. packet lays out the fields and a checksum. parsed pushes any number of
 * buffers through one Protocol in order. That exercises state carried between calls, such as a
 * packet split across buffers or the decimals of the last normal packet.
 */
package finest.finestdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProtocolTest {
    /** marker, mode, range, five status bytes, value low 7 bits and high part, flag, spare, checksum */
    static byte[] packet(int mode, int range, int[] states, int count, int flag) {
        // The count is split into its low 7 bits and the rest: 1234 gives 82 and 9.
        byte[] p = {-123, (byte) mode, (byte) range, (byte) states[0], (byte) states[1], (byte) states[2],
                (byte) states[3], (byte) states[4], (byte) (count & 0x7F), (byte) (count >> 7), (byte) flag, 0, 0};
        int sum = 0;
        // The checksum is the low 7 bits of the signed sum of the first 12 bytes. For packet(1, 3,
        // DC_VOLTS_1_DECIMAL, 1234, 0) the sum is -18, stored as 110.
        for (int i = 0; i < 12; i++) sum += p[i];
        p[12] = (byte) (sum & 0x7F);
        return p;
    }

    static final int[] DC_VOLTS_1_DECIMAL = {0x01, 0, 0, 0x08, 0x01};

    static Protocol parsed(byte[]... buffers) {
        Protocol protocol = new Protocol();
        for (byte[] b : buffers) protocol.parseForG3(b, b.length);
        return protocol;
    }

    @Test
    public void aPacketCountsOnlyWhenItsChecksumMatches() {
        byte[] bad = packet(1, 3, DC_VOLTS_1_DECIMAL, 1234, 0);
        // The checksum becomes 111 and no longer matches, so nothing is counted and the defaults
        // "0.000" and "Mode" remain.
        bad[12]++;
        Protocol protocol = parsed(bad);
        assertEquals("0.000", protocol.valueString.toString());
        assertEquals("Mode", protocol.modeString);
        assertEquals(0, protocol.nMeasuredValues);
    }

    @Test
    public void aPacketMaySpanBuffersAndA124AbortsIt() {
        byte[] p = packet(1, 3, DC_VOLTS_1_DECIMAL, 1234, 0);
        byte[] head = java.util.Arrays.copyOfRange(p, 0, 6);
        byte[] tail = java.util.Arrays.copyOfRange(p, 6, 13);
        assertEquals(" 123.4", parsed(head, tail).valueString.toString());
        // A -124 byte between the two halves drops the partial packet, so the tail alone counts
        // for nothing.
        Protocol aborted = parsed(head, new byte[] {-124}, tail);
        assertEquals(0, aborted.nMeasuredValues);
    }

    @Test
    public void decimalsAndSignComeFromTheStatusBits() {
        // With these status bytes, the count 1234 is expected to get three decimals and a minus
        // sign.
        Protocol protocol = parsed(packet(0x0E, 4, new int[] {0x01 | 0x04, 0, 0, 0x02, 0x04}, 1234, 0));
        assertEquals("-1.234", protocol.valueString.toString());
        assertEquals(-1.234f, protocol.measuredValue, 1e-6);
        assertEquals("DC Amps", protocol.modeString);
        assertTrue(protocol.bMinus);
        protocol = parsed(packet(1, 2, new int[] {0x01, 0, 0, 0x08, 0x02}, 1234, 0));
        assertEquals(" 12.34", protocol.valueString.toString());
        protocol = parsed(packet(0, 4, new int[] {0x02, 0, 0, 0x08, 0}, 750, 0));
        assertEquals(" 0750", protocol.valueString.toString());
        assertEquals("AC Volts", protocol.modeString);
    }

    @Test
    public void overRangeShowsOLAtPlusOrMinusFullScale() {
        // Over range with a count of 0 gives "O.L." and a value at full scale: +40 here, and -1000
        // in the negative case below.
        Protocol protocol = parsed(packet(1, 2, new int[] {0x01, 0, 0, 0x08, 0x08}, 0, 0));
        assertEquals("O.L.", protocol.valueString.toString());
        assertEquals(40f, protocol.measuredValue, 0);
        assertTrue(protocol.bOL);
        protocol = parsed(packet(0x0D, 7, new int[] {0x02 | 0x04, 0, 0, 0x02, 0x10}, 0, 0));
        assertEquals("-O.L.", protocol.valueString.toString());
        assertEquals(-1000f, protocol.measuredValue, 0);
    }

    @Test
    public void fastCaptureTakesOneDecimalFewerThanTheLastNormalPacket() {
        byte[] normal = packet(1, 2, new int[] {0x01, 0, 0, 0x08, 0x02}, 1234, 0);
        // The normal packet leaves two decimals (12.34); the fast packet, marked by flag 0x40,
        // gets one fewer, so 123 reads 12.3.
        Protocol protocol = parsed(normal, packet(1, 2, new int[] {0x01, 0x02, 0, 0x08, 0}, 123, 0x40));
        assertEquals(" 012.3", protocol.valueString.toString());
        assertEquals("Fast Capture", protocol.modeString);
        assertEquals("Min", protocol.inrushMinMaxString);
        // After a normal packet with no decimals, the fast count 12 is scaled by ten to 120.
        assertEquals(" 0120", parsed(packet(1, 4, new int[] {0x01, 0, 0, 0x08, 0}, 900, 0),
                packet(1, 4, new int[] {0x01, 0, 0, 0x08, 0}, 12, 0x40)).valueString.toString());
        // 501 at one decimal is 50.1, past this range's full scale of 40, so "O.L." is expected.
        assertEquals("O.L.", parsed(normal, packet(1, 2, new int[] {0x01, 0, 0, 0x08, 0}, 501, 0x40)).valueString.toString());
        assertFalse(parsed(normal).bInrush);
    }
}
