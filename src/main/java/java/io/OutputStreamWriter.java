package java.io;

/**
 * parse data to stream
 * encode the characters it writes into bytes
 * using a specified charset.
*/
public class OutputStreamWriter extends Writer {

	/**
	 * Create OutputStreamWriter that uses the default charset.
	 *
	 * @param  out  OutputStream to write
	 */
	public OutputStreamWriter(OutputStream out) {
	}

	/**
	 * An unknown charset name throws here, before anything is written.
	 */
	public OutputStreamWriter(OutputStream out, String charsetName)
		throws UnsupportedEncodingException
	{
	}

	public native void write(int c) throws IOException;

	public native void write(char cbuf[], int off, int len) throws IOException;

	public native void write(String str, int off, int len) throws IOException;

	/**
	 * Characters may sit in the encoder until flush() or close(), so skipping both can lose
	 * output.
	 */
	public native void flush() throws IOException;

	public native void close() throws IOException;

}
