package java.io;

//用於讀取InputStream中資料的抽象類別. subclass必須定義read()方法.
public abstract class InputStream {

	//read a byte of data
	public abstract int read() throws IOException;

	/**
	 * May fill fewer than b.length bytes; returns -1 only at end of stream, so loop until done.
	 */
	public native int read(byte b[]) throws IOException;

	public native int read(byte b[], int off, int len) throws IOException;

	//return the actual number of bytes skipped.
	public native long skip(long n) throws IOException;

	/**
	 * An estimate of bytes readable without blocking, not the total remaining.
	 */
	public native int available() throws IOException;


	public native void close() throws IOException;

	public synchronized native void mark(int readlimit);

	public synchronized native void reset() throws IOException;

	public native boolean markSupported();
}
