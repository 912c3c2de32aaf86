package elvivio.utils;

/**
*
* convenience methods for converting ints to big-endian
* byte arrays
*
*/
public class ToArrayConverters {
    /**
    *
    * convert this integer to byte[4]
    *
    */
    public static byte[] int_to_byte_array(int i) {
        // Big-endian order, most significant byte first; example: 0x01020304 gives {1, 2, 3, 4}.
        return new byte[] {(byte)((i>>24) & 0xff), (byte)((i>>16) & 0xff), (byte)((i>>8) & 0xff), (byte)(i & 0xff)};
    }

    /**
    *
    * convert this int to byte[2]
    *
    */
    public static byte[] short_to_byte_array(int i) {
        // Only the low 16 bits are kept; higher bits are dropped.
        return new byte[] {(byte)((i>>8) & 0xff), (byte)(i & 0xff)};
    }

}
