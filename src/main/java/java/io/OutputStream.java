package java.io;

/**
 * This abstract class is the superclass of all
 * classes representing an output stream of bytes.
*/

//用來寫入數據到stream中. subclass必須實作此類別的write()方法.
public abstract class OutputStream {

	/**
	 * Writes the specified byte to this output stream.
	 * The general contract for <code>write</code> is that
	 * one byte is written to the output stream. The byte to be written
	 * is the eight low-order bits of the argument <code>b</code>.
	 * The 24 high-order bits of <code>b</code> are ignored.
	 * <p>
	 * Subclasses of <code>OutputStream</code> should provide
	 * an implementation for this method.
	 *
	 * @param      b   the <code>byte</code>.
	 * @exception  IOException  if an I/O error occurs.
	 */
	public abstract void write(int b) throws IOException;

	/**
	 * Writes <code>b.length</code> bytes to this output stream.
	 *
	 * @param      b   the data to be written.
	 * @exception  IOException  if an I/O error occurs.
	 * @see        OutputStream#write(byte[], int, int)
	 */
	public native void write(byte b[]) throws IOException;

	/**
	 * Writes <code>len</code> bytes from the specified
	 * <code>byte</code> array starting at offset <code>off</code> to
	 * this output stream.
	 * The general contract for <code>write(b, off, len)</code> is that
	 * some of the bytes in the array <code>b</code> are written to the
	 * output stream in order; element <code>b[off]</code> is the first
	 * byte written and <code>b[off+len-1]</code> is the last byte written
	 * by this operation.
	 *
	 * @param      b     the data.
	 * @param      off   the start offset in the data.
	 * @param      len   the number of bytes to write.
	 * @exception  IOException  if an I/O error occurs.
	 * @see        OutputStream#write(int)
	 */
	public native void write(byte b[], int off, int len) throws IOException;

	/**
	 * Flushes this output stream and forces any buffered output bytes
	 * to be written out.
	 * The general contract of <code>flush</code> is
	 * that calling it is an indication that, if any bytes previously
	 * written have been buffered by the implementation of the output
	 * stream, such bytes should immediately be written to their
	 * intended destination.
	 *
	 * @exception  IOException  if an I/O error occurs.
	 */
	public native void flush() throws IOException;

	/**
	 * Closes this output stream and releases any system resources
	 * associated with the stream.
	 *
	 * @exception  IOException  if an I/O error occurs.
	 */
	public native void close() throws IOException;
}
