/*
 * Contract for string encryption keyed by a seed string.
 */
package elvivio.crypto;

public interface Cryptographer {

    public String encrypt(String seed, String plaintext);
    public String decrypt(String seed, String ciphertext);

}
