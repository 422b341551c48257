/*
 * RC4 stream cipher: initKey runs the key schedule over a 256-entry permutation and crypt XORs a
 * buffer in place with the keystream. The state carries over between crypt calls, so one cipher
 * continues a single stream. Encrypting and decrypting are the same operation when both start from
 * the same freshly keyed state.
 */
package net.rim.device.codesigning.crypto;

public final class Rc4Cipher {

    /**
     * A permutation of 0–255 kept as signed bytes; every index computed from its entries is masked
     * with & 255.
     */
    private byte[] sbox = new byte[256];

    private int index = 0;

    private int mixIndex = 0;

    public Rc4Cipher(byte[] key) {
        initKey(key, 0, key.length);
    }

    public Rc4Cipher(byte[] key, int offset, int length) {
        initKey(key, offset, length);
    }

    public Rc4Cipher(SecureBytes key) {
        this(key.toByteArray());
    }

    /**
     * Resets the stream to the start for the new key; each toByteArray call returns a fresh copy.
     */
    public void rekey(SecureBytes key) {
        initKey(key.toByteArray(), 0, key.toByteArray().length);
    }

    public void initKey(byte[] key, int keyOffset, int keyLength) {
        for (int i = 0; i < 256; ++i) {
            sbox[i] = (byte) i;
        }

        int j = 0;
        for (int i = 0; i < 256; ++i) {
            // + binds tighter than &, so the whole sum is reduced modulo 256, which also corrects
            // for negative signed sbox and key bytes. Key bytes repeat every keyLength positions,
            // and a keyLength of 0 throws ArithmeticException.
            j = j + sbox[i] + key[(i % keyLength) + keyOffset] & 255;
            byte tempSbox = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = tempSbox;
        }

        index = 0;
        mixIndex = 0;
    }

    public void crypt(byte[] buffer, int offset, int length) {
        while (--length >= 0) {
            index = index + 1 & 255;
            mixIndex = mixIndex + sbox[index] & 255;

            byte tempSbox = sbox[index];
            sbox[index] = sbox[mixIndex];
            sbox[mixIndex] = tempSbox;

            // The two swapped entries are summed and masked to pick the keystream byte, which is
            // XORed into the buffer in place.
            buffer[offset++] ^= sbox[sbox[index] + sbox[mixIndex] & 255];
        }
    }
}
