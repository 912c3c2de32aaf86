/*
 * Checks that byte_array_to_int reads 4-byte and 2-byte arrays big-endian with sign extension, so
 * {-1,-1,-1,-2} and {-1,-2} both give -2, and that a 3-byte array gives 0. Also checks that
 * byteSwapper.htonl reverses the byte order of an int.
 */
package elvivio.hotline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HLProtocolTest {

    @Test
    public void byteArrayToIntReadsFourAndTwoBytesBigEndian() {
        assertEquals(0x01020304, HLProtocol.byte_array_to_int(new byte[] {1, 2, 3, 4}));
        assertEquals(-2, HLProtocol.byte_array_to_int(new byte[] {-1, -1, -1, -2}));
        assertEquals(0x0102, HLProtocol.byte_array_to_int(new byte[] {1, 2}));
        assertEquals(-2, HLProtocol.byte_array_to_int(new byte[] {-1, -2}));
        assertEquals(0, HLProtocol.byte_array_to_int(new byte[] {1, 2, 3}));
    }

    @Test
    public void htonlSwapsTheBytesOfAnInt() {
        assertEquals(0x04030201, HLProtocol.byteSwapper.htonl(0x01020304));
        // the upper half swaps to a short with its high bit set
        assertEquals(0x00008000, HLProtocol.byteSwapper.htonl(0x00800000));
    }
}
