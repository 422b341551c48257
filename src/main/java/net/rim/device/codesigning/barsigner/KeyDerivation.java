package net.rim.device.codesigning.barsigner;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides methods to derive (kdf)
 *  a key from an input password + salt
 */
public class KeyDerivation
{

    public static final int HASH_MODE = 1;
    public static final int HMAC_MODE = 2;

    /**
     * The digest instance is maintained through calls,
     * the Mac instance is recreated on each derivation.
     */
    public MessageDigest digest;
    public int mode;

    /**
     * A constructor where the mode of operation is presumed HMAC_MODE
     * @param digest
     */
    public KeyDerivation(MessageDigest digest)
    {
        this(digest, HMAC_MODE);
    }

    /**
     * Constructor for key derivation
     *
     * @param digest
     * @param mode: mode of operation: HASH_MODE or HMAC_MODE
     */
    public KeyDerivation(MessageDigest digest, int mode)
    {
        this.digest = digest;
        switch (mode) {
            case HASH_MODE:
            case HMAC_MODE:
                this.mode = mode;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Derive a key from inputs
     *
     * @param pwd           the password
     * @param salt          the salt bytes
     * @param iterationCount number of iterations
     * @param keySize       the size of the key in bytes
     * @return the derived key
     * @throws NoSuchAlgorithmException
     */
    public byte[] derive(String pwd, byte[] salt, int iterationCount, int keySize)
            throws NoSuchAlgorithmException
    {
        if (iterationCount < 1 // Must do at least one iteration
                || keySize < 1)
            throw new IllegalArgumentException();

        byte[] derivedKey = null;

        switch (mode)
        {
            case HASH_MODE: // iterated digest pattern
                // getBytes uses the platform default charset, so non-ASCII passwords can give
                // different keys under different default charsets.
                derivedKey = deriveHash(pwd.getBytes(), salt, iterationCount, keySize);
                break;
            case HMAC_MODE: // HMAC based pattern
                derivedKey = deriveHmac(pwd.getBytes(), salt, iterationCount, keySize);
                break;
            default:
        }

        return derivedKey;
    }

    /**
     * Derive key pattern which employs a digest
     *
     * @param pass
     * @param salt
     * @param iterationCount
     * @param keySize number of key bytes, at most the digest length
     * @return
     */
    private byte[] deriveHash(byte[] pass, byte[] salt, int iterationCount, int keySize)
    {
        if (keySize > digest.getDigestLength())
            throw new IllegalArgumentException();

        byte[] result;
        byte[] finalResult;

        // This buffer is kept in the instance and shared by both modes, so one instance must not
        // run derivations concurrently. It is wiped after each use but not freed.
        if (this.result == null)
            this.result = new byte[digest.getDigestLength()];
        result = this.result;
        digest.update(pass);
        digest.update(salt);
        System.arraycopy(digest.digest(), 0, result, 0, result.length);

        // Runs iterationCount - 1 more times, so an iterationCount of 1 is a single digest of
        // password followed by salt.
        while (--iterationCount > 0)
        {

            digest.update(result);
            System.arraycopy(digest.digest(), 0, result, 0, result.length);
        }

        //Truncate to allocate acceptable byte[]
        finalResult = new byte[keySize];
        // keySize was checked against the digest length above, so this copy never reads past the
        // buffer.
        System.arraycopy(result, 0, finalResult, 0, finalResult.length);
        // Wipe the intermediate buffer.
        clear(result);

        //return truncated[] result object
        return finalResult;
    }

    /**
     * Derive key pattern which employs an HMAC over salt and block counter.
     * @param pass
     * @param salt
     * @param iterationCount
     * @param keySize number of key bytes to produce
     * @return
     * @throws NoSuchAlgorithmException
     */
    private byte[] deriveHmac(byte[] pass, byte[] salt, int iterationCount, int keySize)
            throws NoSuchAlgorithmException
    {

        // Only SHA-1 and SHA-512 digests are mapped to a Mac. Any other algorithm throws
        // NoSuchAlgorithmException.
        String algo = digest.getAlgorithm();
        String macAlgorithm;
        Mac hmac;
        SecretKeySpec hmacKey;
        int hashLen;
        byte[] finalResult;

        // Translate to the MAC algorithms typenaming.
        if (algo.equals("SHA-1"))
        {

            macAlgorithm = "HmacSHA1";
        } else if (algo.equals("SHA-512"))
        {

            macAlgorithm = "HmacSHA512";
        } else
        {
            throw new NoSuchAlgorithmException();
        }

        hmac = Mac.getInstance(macAlgorithm);
        hmacKey = new SecretKeySpec(pass, macAlgorithm);
        try
        {

            hmac.init(hmacKey);
        } catch (InvalidKeyException e)
        {
            // ignored
        }
        // The block size comes from the Mac, so it matches the chosen digest's output length.
        hashLen = hmac.getMacLength();

        // temp buffers for key derivation
        if (this.result == null)
            this.result = new byte[hashLen];
        if (this.work == null)
            this.work = new byte[hashLen];

        // Calc ceil of blocks which are or will be allocated in output
        int blockCount = ((keySize + hashLen - 1) / hashLen);
        // length of the last, possibly truncated, block
        int lastHashLen = keySize - (blockCount - 1) * hashLen;

        //alloc output byte[]
        finalResult = new byte[keySize];

        // The counter passed to the HMAC is one-based
        for (int i = 0; i < blockCount; i++)
        {

            hmac.update(salt);
            // The block number is one-based and big-endian. Block 1 is sent as 00 00 00 01. The
            // same four-byte array is reused for each block.
            hmac.update(encodeCounter(i + 1, counterBytes));
            try
            {

                hmac.doFinal(work, 0);
            } catch (ShortBufferException sbe)
            {
            }

            System.arraycopy(work, 0, result, 0, hashLen);
            // With an iterationCount of 1, the block is just the first MAC over salt and counter.
            int remaining = iterationCount;
            while (--remaining > 0)
            {

                hmac.update(work);
                try
                {

                    hmac.doFinal(work, 0);
                } catch (ShortBufferException sbe)
                {
                }
                hmac.reset();
                // Bitwise XOR the old and new pattern
                for (int j = 0; j < hashLen; j++)
                {
                    // Each block is the XOR of every MAC in its chain.
                    result[j] ^= work[j];
                }
            }

            // Only the last block is cut short. With keySize 50 and a 20-byte MAC, blockCount is 3
            // and the last block copies 10 bytes, at offset 40.
            int length = (i != blockCount - 1) ? hashLen : lastHashLen;
            // write back result truncated, not padded.
            System.arraycopy(result, 0, finalResult, i * hashLen, length);
        }

        // Wipe the intermediate buffers.
        clear(result);
        clear(work);
        return finalResult;
    }

    // Temporary storage for algorithms
    private byte[] result = null;
    private byte[] work = null;
    private byte[] counterBytes = new byte[4];


    /**
     * Clears and wipes a byte array with zeroes.
     */
    public static void clear(byte[] data)
    {
        for (int i = 0; i < data.length; i++)
        {
            data[i] = 0;
        }
    }

    /**
     * Encode a 32-bit counter as four bytes in network byte order.
     * MSB first.
     *
     * @param counter the current one-based block number.
     * @param result a byte array to use for the result.
     * @return The result array.
     */
    private static byte[] encodeCounter (int counter, byte[] result)
    {
        // Counter 258 encodes as 00 00 01 02.
        result[0] = (byte) (counter >> 24);
        result[1] = (byte) (counter >> 16);
        result[2] = (byte) (counter >> 8);
        result[3] = (byte) counter;
        return result;
    }
}
