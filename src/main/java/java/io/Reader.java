package java.io;

/**
 * Abstract class for reading character streams.
 * read characters from a stream.
*/
public abstract class Reader {

	/**
	 * The object used to synchronize operations on this stream.  For
	 * efficiency, a character-stream object may use an object other than
	 * itself to protect critical sections.  A subclass should therefore use
	 * the object in this field rather than <tt>this</tt> or a synchronized
	 * method.
	 */
	protected Object lock;

	/**
	 * Creates a new character-stream reader whose critical sections will
	 * synchronize on the reader itself.
	 */
	protected Reader() {
	}

	/**
	 * Creates a new character-stream reader whose critical sections will
	 * synchronize on the given object.
	 *
	 * @param lock  The Object to synchronize on.
	 */
	protected Reader(Object lock) {
	}

	/**
	 * Reads a single character.
	 * 
	 * <p> Subclasses that intend to support efficient single-character input
	 * should override this method.
	 *
	 * @return     The character read, or -1 if the end of the stream has been
	 *             reached
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	// steam.read() read next byte of data from the stream 
	// reader.read() read next char of data from the stream 
	public native int read() throws IOException;

	/**
	 * Reads characters into the specified array.
	 *
	 * @param      cbuf  Destination buffer
	 *
	 * @return     The number of characters read, or -1
	 *             if the end of the stream
	 *             has been reached
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	public native int read(char cbuf[]) throws IOException;

	/**
	 * Reads characters into a portion of an array.
	 *
	 * @param      cbuf  Destination buffer
	 * @param      off   Offset at which to start storing characters
	 * @param      len   Maximum number of characters to read
	 *
	 * @return     The number of characters read, or -1 if the end of the
	 *             stream has been reached
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	abstract public int read(char cbuf[], int off, int len) throws IOException;

	/**
	 * Skips characters.
	 *
	 * @param  n  The number of characters to skip
	 *
	 * @return    The number of characters actually skipped
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	public native long skip(long n) throws IOException;

	/**
	 * Tells whether this stream is ready to be read.  A character stream is
	 * ready if the next read() is guaranteed not to block for input.
	 *
	 * @return True if the next read() is guaranteed not to block for input
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	public native boolean ready() throws IOException;

	/**
	 * Tells whether this stream supports the mark() operation.
	 */
	public native boolean markSupported();

	/**
	 * Marks the present position in the stream.  Subsequent calls to reset()
	 * will attempt to reposition the stream to this point.
	 *
	 * @param  readAheadLimit  Limit on the number of characters that may be
	 *                         read while still preserving the mark.  An attempt
	 *                         to reset the stream after reading characters
	 *                         up to this limit or beyond may fail.
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	public native void mark(int readAheadLimit) throws IOException;

	/**
	 * Resets the stream.  If the stream has been marked, then attempt to
	 * reposition it at the mark.  If the stream has not been marked, then
	 * attempt to reset it in some way appropriate to the particular stream,
	 * for example by repositioning it to its starting point.
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	public native void reset() throws IOException;

	/**
	 * Subclasses must release the source here; afterwards read(), ready(), mark() and reset()
	 * throw IOException, and a second close() has no effect.
	 */
	abstract public void close() throws IOException;

}
