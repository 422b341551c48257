/*
 * Declares an input stream over a byte array in which every read, skip, mark and reset operation
 * is native and most are synchronized; buf, pos, mark and count hold the state they share.
 */
package java.io;

//get data from buffer
public class ByteArrayInputStream extends InputStream {

    protected byte buf[];

    protected int pos;

    /**
     * Starts at zero, so a reset before any mark call returns to offset 0 under the standard
     * contract.
     */
    protected int mark = 0;

    protected int count;

    public ByteArrayInputStream(byte[] b) {
    }

    public ByteArrayInputStream(byte[] b, int offset, 
            int length) {
    }

    public synchronized native int read();

    public synchronized native int read(byte b[], int off, int len);

    public synchronized native long skip(long n);

    public synchronized native int available();

    public native boolean markSupported();

    public native void mark(int readAheadLimit);

    public synchronized native void reset();

    public synchronized native void close() throws IOException;
}
