package java.io;

/**
*A writer for character streams.
*/

public abstract class Writer {

	/**
	 * The object used to synchronize operations on this stream.  For
	 * efficiency, a character-stream object may use an object other than
	 * itself to protect critical sections.  A subclass should therefore use
	 * the object in this field rather than <tt>this</tt> or a synchronized
	 * method.
	 */
	protected Object lock;

	/**
	 * Creates a new character-stream writer whose critical sections will
	 * synchronize on the writer itself.
	 */
	protected Writer() {
	}

	/**
	 * Creates a new character-stream writer whose critical sections will
	 * synchronize on the given object.
	 *
	 * @param lock  Object to synchronize on
	 */
	protected Writer(Object lock) {
	}

	/**
	 * Writes a single character.
	 * <p> The character to be written is contained in
	 * the 16 low-order bits of the given integer value; the
	 * 16 high-order bits are ignored.
	 * <p> Subclasses that intend to support efficient single-character output
	 * should override this method.
	 *
	 * @param c  int specifying a character to be written.
	 * @exception  IOException  If an I/O error occurs
	 */
	public native void write(int c) throws IOException;

	/**
	 * Writes an array of characters.
	 *
	 * @param  cbuf  Array of characters to be written
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	public native void write(char cbuf[]) throws IOException;

	/**
	 * Writes a portion of an array of characters.
	 *
	 * @param  cbuf  Array of characters
	 * @param  off   Offset from which to start writing characters
	 * @param  len   Number of characters to write
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	abstract public void write(char cbuf[], int off, int len) throws IOException;

	/**
	 * Writes a string.
	 *
	 * @param  str  String to be written
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	public native void write(String str) throws IOException;

	/**
	 * Writes a portion of a string.
	 *
	 * @param  str  A String
	 * @param  off  Offset from which to start writing characters
	 * @param  len  Number of characters to write
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	public native void write(String str, int off, int len) throws IOException;

	/**
	 * Flushes the stream.  If the stream has saved any characters from the
	 * various write() methods in a buffer, write them immediately to their
	 * intended destination.  Then, if that destination is another character or
	 * byte stream, flush it.  Thus one flush() invocation will flush all the
	 * buffers in a chain of Writers and Streams.
	 *
	 * <p> If the intended destination of this stream is an abstraction provided
	 * by the underlying operating system then flushing the stream guarantees
	 * only that bytes previously written to the stream are passed to the
	 * operating system for writing; it does not guarantee that they are
	 * actually written to a physical device such as a disk drive.
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	abstract public void flush() throws IOException;

	/**
	 * Closes the stream, flushing it first. Once a stream has been closed,
	 * further write() or flush() invocations will cause an IOException to be
	 * thrown. Closing a previously-closed stream has no effect.
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	abstract public void close() throws IOException;

}
