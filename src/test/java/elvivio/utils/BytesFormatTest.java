/*
 * parse reads K and M as powers of 1024, accepts fractions (1.5K is 1536) and ignores a leading
 * "<". format picks the largest unit the value reaches, so 1000 stays plain and 1536 MiB becomes
 * 1.5G.
 */
package elvivio.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BytesFormatTest {

    @Test
    public void parsesSuffixesLeadingLessThanAndPlainNumbers() {
        assertEquals(1536, BytesFormat.parse("1.5K"));
        assertEquals(2 * 1024 * 1024, BytesFormat.parse("<2M"));
        assertEquals(123, BytesFormat.parse("123"));
    }

    @Test
    public void formatsWithTheLargestFittingUnit() {
        assertEquals("1.5K", BytesFormat.format(1536));
        assertEquals("1000", BytesFormat.format(1000));
        assertEquals("1.5G", BytesFormat.format(1536 * 1024 * 1024));
    }
}
