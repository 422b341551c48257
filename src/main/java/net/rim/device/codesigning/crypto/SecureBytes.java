/*
 * Holds its own copy of a byte array: both constructors copy their input and toByteArray hands out
 * a new copy, so changing a returned or passed-in array never changes the held bytes. wipe zeroes
 * only the held copy, not copies given out earlier.
 */
package net.rim.device.codesigning.crypto;

public final class SecureBytes {
    private byte[] data;

    public SecureBytes(byte[] data) {
        this.data = copyArray(data);
    }

    /**
     * Copies length bytes starting at offset, so CsjFile gets exactly the first KEY_LENGTH bytes;
     * a range past the end of data throws IndexOutOfBoundsException.
     */
    public SecureBytes(byte[] data, int offset, int length) {
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
    }

    public int size() {
        return this.data.length;
    }

    public byte[] toByteArray() {
        return copyArray(this.data);
    }

    public void wipe() {
        for (int i = 0; i < this.data.length; ++i) {
            this.data[i] = 0;
        }
    }

    public byte[] copyArray(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; ++i) {
            out[i] = in[i];
        }
        return out;
    }
}
