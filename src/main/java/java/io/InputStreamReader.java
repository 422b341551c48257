package java.io;

// stream of bytes into a stream of characters
//bytes were decoded via a specified charset
public class InputStreamReader extends Reader {

	//create an InputStreamReader
	//that uses the default charset.
	public InputStreamReader(InputStream in) {
	}

	//create an InputStreamReader
	//that uses the named charset.
	public InputStreamReader(InputStream in, String charsetName)
		throws UnsupportedEncodingException
	{
	}


	/**
	 * Returns one decoded char or -1 at end; one char may consume several bytes of the underlying
	 * stream.
	 */
	public native int read() throws IOException;

	public native int read(char cbuf[], int offset, int length)
		throws IOException;

	public native long skip(long n) throws IOException;

	/**
	 * True only if a read will not block; false does not mean end of stream.
	 */
	public native boolean ready() throws IOException;

	public native boolean markSupported();

	public native void mark(int readAheadLimit) throws IOException;

	public native void reset() throws IOException;

	public native void close() throws IOException;
}
