/*
 * A seeded byte shift that round-trips only when the same seed and the same default charset are
 * used on both sides.
 */
package elvivio.crypto;

import java.util.StringTokenizer;

// Subtracts the repeating seed bytes from the plaintext bytes and writes each
// result as a hex value followed by '%'; decrypt adds the seed bytes back.
public class SimpleCrypto implements Cryptographer {

    public String encrypt(String seed, String plaintext) {
        byte[] plainBytes = plaintext.getBytes();
        byte[] cipherBytes = new byte[plainBytes.length];
        byte[] seedBytes = seed.getBytes();
        int seedIndex = 0;
        for(int i = 0; i < plainBytes.length; i++) {
            // The seed must be non-empty for non-empty plaintext. Example: 'A' (0x41) minus seed
            // byte 'a' (0x61) gives -0x20, stored as byte 0xE0.
            cipherBytes[i] = (byte) (plainBytes[i] - seedBytes[seedIndex++]);
            if(seedIndex >= seedBytes.length) {
                seedIndex = 0;
            }
        }
        String result = "";
        for(int i = 0; i < cipherBytes.length; i++) {
            // Masking with 0xff keeps the value in 0..255, so 0xE0 becomes "e0%". Values below
            // 0x10 are not padded (0x05 becomes "5%"), which is why the '%' separator is needed.
            result = result + Integer.toHexString(cipherBytes[i] & 0xff) + "%";
        }
        return result;
    }

    public String decrypt(String seed, String ciphertext) {
        int count = 0;
        // A first pass counts tokens to size the array. StringTokenizer skips empty tokens, so the
        // trailing '%' adds no extra byte.
        StringTokenizer counter = new StringTokenizer(ciphertext, "%");
        while(counter.hasMoreElements()) {
            counter.nextElement();
            count++;
        }
        byte[] cipherBytes = new byte[count];
        byte[] plainBytes = new byte[cipherBytes.length];
        byte[] seedBytes = seed.getBytes();
        StringTokenizer tokenizer = new StringTokenizer(ciphertext, "%");
        int index = 0;
        while(tokenizer.hasMoreElements()) {
            // Example: "e0" parses to 224, which the byte cast turns into -32; adding seed byte
            // 0x61 (97) gives 65, which is 'A' again.
            cipherBytes[index++] = (byte) Integer.parseInt(tokenizer.nextToken(), 16);
        }
        int seedIndex = 0;
        for(int i = 0; i < cipherBytes.length; i++) {
            plainBytes[i] = (byte) (cipherBytes[i] + seedBytes[seedIndex++]);
            if(seedIndex >= seedBytes.length) {
                seedIndex = 0;
            }
        }
        return new String(plainBytes);
    }

}
