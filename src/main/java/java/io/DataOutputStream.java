/*
 * Declares a DataOutput stream that wraps the OutputStream kept in out and writes Java primitives
 * and strings to it, high byte first; every method is native.
 */
package java.io;

public class DataOutputStream extends OutputStream implements DataOutput {

	protected OutputStream out;

	public DataOutputStream(OutputStream out) {
	}

	public native void write(int b) throws IOException;

	public native void write(byte b[], int off, int len) throws IOException;

	public native void flush() throws IOException;

	public native void close() throws IOException;

	
	public final native void writeBoolean(boolean v) throws IOException;

	
	public final native void writeByte(int v) throws IOException;

	
	/**
	 * Only the low 16 bits of v are written, high byte first, so 0x1234 goes out as 0x12 then
	 * 0x34.
	 */
	public final native void writeShort(int v) throws IOException;

	
	public final native void writeChar(int v) throws IOException;

	
	
	
	public final native void writeInt(int v) throws IOException;

	public final native void writeLong(long v) throws IOException;

	public final native void writeFloat(float v) throws IOException;

	public final native void writeDouble(double v) throws IOException;

	public final native void writeChars(String s) throws IOException;

	public final native void writeUTF(String str) throws IOException;
}
