/*
 * Base64 encoding and decoding of byte arrays with the A–Z, a–z, 0–9, '+', '/' alphabet and '='
 * padding, without line breaks. encode sizes its output with encodedLength and fills it with
 * encodeBlocks; decode sizes its output with decodedLength and fills it with decodeInto. decode
 * returns null when the input is not well formed.
 */
package net.rim.device.codesigning.crypto;

public final class Base64 {
	
    private static final byte[] ALPHABET = { (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F',
			(byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N',
			(byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V',
			(byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd',
			(byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l',
			(byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't',
			(byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1',
			(byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9',
			(byte) '+', (byte) '/' };

    public static byte[] encode(byte[] in) {
        byte[] out = new byte[encodedLength(in.length)];
        encodeBlocks(in, 0, in.length, out, 0);
        return out;
    }

    /**
     * Equals 4*ceil(n/3): for n = 4, 16/3 = 5, plus 4, minus 1 gives 8; for n = 5, 20/3 = 6, plus
     * 4, minus 2 also gives 8; for n = 6 the exact 24/3 = 8.
     */
    public static int encodedLength(int inLength) {
        if ((inLength % 3) != 0) {
            return ((inLength * 4) / 3) + 4 - (inLength % 3);
        }
        return (inLength * 4) / 3;
    }

    /**
     * Each 3 input bytes become 4 characters; a tail of 2 bytes gives 3 characters and one '='
     * (byte 61), and a tail of 1 byte gives 2 characters and "==". For the single byte 0xFF,
     * 0xFC>>>2 = 63 gives '/' and (0x03<<4) = 48 gives 'w', so the output is "/w==". The caller
     * must size out with encodedLength.
     */
    public static void encodeBlocks(byte[] in, int inPos, int inLength, byte[] out, int outPos) {
        int length = inLength;
        int pos = outPos;
        int inIndex = inPos;
        while (length > 0) {
            if (length >= 3) {
                out[(pos++)] = ALPHABET[((in[inIndex] & 0xFC) >>> 2)];
                out[(pos++)] = ALPHABET[(((in[inIndex] & 0x3) << 4) | ((in[(inIndex + 1)] & 0xF0) >>> 4))];
                out[(pos++)] = ALPHABET[(((in[(inIndex + 1)] & 0xF) << 2) | ((in[(inIndex + 2)] & 0xC0) >>> 6))];
                out[(pos++)] = ALPHABET[(in[(inIndex + 2)] & 0x3F)];
                length -= 3;
                inIndex += 3;
            } else if (length == 2) {
                out[(pos++)] = ALPHABET[((in[inIndex] & 0xFC) >>> 2)];
                out[(pos++)] = ALPHABET[(((in[inIndex] & 0x3) << 4) | ((in[(inIndex + 1)] & 0xF0) >>> 4))];
                out[(pos++)] = ALPHABET[((in[(inIndex + 1)] & 0xF) << 2)];
                out[(pos++)] = 61;
                length -= 2;
            } else if (length == 1) {
                out[(pos++)] = ALPHABET[((in[inIndex] & 0xFC) >>> 2)];
                out[(pos++)] = ALPHABET[((in[inIndex] & 0x3) << 4)];
                out[(pos++)] = 61;
                out[(pos++)] = 61;
                length--;
            }
        }
    }

    public static byte[] decode(byte[] in) {
        byte[] out = new byte[decodedLength(in, 0, in.length)];
        if (decodeInto(in, 0, in.length, out, 0)) {
            return out;
        }
        return null;
    }

    /**
     * For "/w==", 4*3/4 = 3 and the two trailing '=' remove 2, giving 1 byte. Input whose length
     * is not a multiple of 4 gets its remainder added, but decodeInto rejects such input anyway.
     */
    public static int decodedLength(byte[] in, int inPos, int inLength) {
        int l = (inLength * 3) / 4;
        if ((inLength % 4) != 0) {
            l += (inLength % 4);
        } else if ((inLength > 0) && (in[(inPos + inLength - 1)] == 61)) {
            if ((inLength > 1) && (in[(inPos + inLength - 2)] == 61)) {
                l -= 2;
            } else {
                l--;
            }
        }
        return l;
    }

    /**
     * Maps A–Z to 0–25, a–z to 26–51, digits to 52–61, '+' to 62 and '/' to 63. '=' maps to 64,
     * outside the 6-bit range, so callers test for padding on the raw byte; any other byte gives
     * -1.
     */
    private static int decodeChar(byte b) {
        if ((65 <= b) && (b <= 90))
            return b - 65;
        if ((97 <= b) && (b <= 122))
            return b - 97 + 26;
        if ((48 <= b) && (b <= 57))
            return b - 48 + 26 + 26;
        if (b == 43)
            return 62;
        if (b == 47)
            return 63;
        if (b == 61) {
            return 64;
        }
        return -1;
    }

    /**
     * Works in 4-character groups and returns false on a short final group or a character outside
     * the alphabet. '=' in the third position must be matched by '=' in the fourth and ends
     * decoding after 1 byte; '=' only in the fourth ends it after 2 bytes. Characters after a
     * padded group are never examined.
     */
    public static boolean decodeInto(byte[] in, int inPos, int inLength, byte[] out, int outPos) {
        int length = inLength;
        int pos = outPos;
        for (int inIndex = inPos; length > 0; length -= 4) {
            if (length < 4) {
                return false;
            }
            for (int i = 0; i < 4; i++) {
                if (decodeChar(in[(inIndex + i)]) == -1) {
                    return false;
                }
            }
            // For "/w==": (63 & 0x3F) << 2 = 252 and (48 & 0x30) >>> 4 = 3, giving 255, the byte
            // 0xFF.
            int b = (decodeChar(in[inIndex]) & 0x3F) << 2 | (decodeChar(in[(inIndex + 1)]) & 0x30) >>> 4;
            out[(pos++)] = (byte) b;
            if (in[(inIndex + 2)] == 61) {
                if (in[(inIndex + 3)] != 61) {
                    return false;
                }
                break;
            }
            b = (decodeChar(in[(inIndex + 1)]) & 0xF) << 4 | (decodeChar(in[(inIndex + 2)]) & 0x3C) >>> 2;
            out[(pos++)] = (byte) b;
            if (in[(inIndex + 3)] == 61) {
                break;
            }
            b = (decodeChar(in[(inIndex + 2)]) & 0x3) << 6 | decodeChar(in[(inIndex + 3)]) & 0x3F;
            out[(pos++)] = (byte) b;

            inIndex += 4;
        }

        return true;
    }
}
