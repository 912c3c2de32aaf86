package elvivio.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SimpleCryptoTest {

    @Test
    public void decryptGivesTheTextBackWithAShortSeedAndBytesWrappingBelowZero() {
        SimpleCrypto crypto = new SimpleCrypto();
        // 'H' - 'z' and ' ' - 'z' are below zero; the seed repeats over the longer text
        String text = "Hello, secret world";
        String cipher = crypto.encrypt("zz", text);
        // Only the round trip is checked, not the cipher text itself.
        assertEquals(text, crypto.decrypt("zz", cipher));
    }
}
