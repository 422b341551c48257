/*
 * Declares a DataInput stream that wraps the InputStream kept in in and reads Java primitives and
 * modified UTF-8 strings from it; every method is native.
 */
package java.io;

public class DataInputStream extends InputStream implements DataInput {

	protected   InputStream  in;

	public DataInputStream(InputStream in) {
	}

	public native int read() throws IOException;

	public final native int read(byte b[]) throws IOException;

	public final native int read(byte b[], int off, int len) throws IOException;

	public final native void readFully(byte b[]) throws IOException;

	public final native void readFully(byte b[], int off, int len) throws IOException;

	public final native int skipBytes(int n) throws IOException;

	public final native boolean readBoolean() throws IOException;

	public final native byte readByte() throws IOException;

	/**
	 * Under the DataInput contract the byte is widened without sign, so 0xFF yields 255 rather
	 * than -1.
	 */
	public final native int readUnsignedByte() throws IOException;

	public final native short readShort() throws IOException;

	/**
	 * Reads two bytes big-endian as a value in 0..65535; bytes 0x12 then 0x34 yield 4660.
	 */
	public final native int readUnsignedShort() throws IOException;


	public final native char readChar() throws IOException;

	public final native int readInt() throws IOException;

	public final native long readLong() throws IOException;

	public final native float readFloat() throws IOException;

	public final native double readDouble() throws IOException;

	public final native String readUTF() throws IOException;

	/**
	 * Static form reads from any DataInput source rather than only from this stream.
	 */
	public final static native String readUTF(DataInput in) throws IOException;

	public native long skip(long n) throws IOException;

	public native int available() throws IOException;

	public native void close() throws IOException;

	public synchronized native void mark(int readlimit);

	public synchronized native void reset() throws IOException;

	public native boolean markSupported();
}
