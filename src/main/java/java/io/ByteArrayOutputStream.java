/*
 * Declares an output stream that gathers written bytes in an array; writing, resetting and copying
 * out are all native, with buf and count as their shared state.
 */
package java.io;

//write data to buffer
public class ByteArrayOutputStream extends OutputStream {

    protected byte buf[];

    /**
     * Under the standard contract, the number of valid bytes at the front of buf, which size()
     * reports.
     */
    protected int count;

    public ByteArrayOutputStream() {
    }

    public ByteArrayOutputStream(int size) {
    }

    public synchronized native void write(int b);

    public synchronized native void write(byte b[], int off, int len);

    public synchronized native void reset();

    public synchronized native byte[] toByteArray();

    public native int size();

    public native String toString();

    public synchronized native void close() throws IOException;
}
