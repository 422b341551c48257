package java.io;

//用來寫入資料到位元組輸出串流中。
public class PrintStream extends OutputStream {

	/**
	 * No method here throws IOException; failures only set an error flag, read through
	 * checkError().
	 */
	public PrintStream(OutputStream out) {
	}

	/**
	 * -------------------- native --------------------
	 */

	//Flush the stream. 
	public native void flush();

	//Close the stream. 
	public native void close();

	//Flush the stream and check its error state. 
	public native boolean checkError();

	//Set the error state of the stream to true. 
	protected native void setError();

	//write a byte. 
	public native void write(int b);

	//write a subarray of bytes. 
	public native void write(byte buf[], int off, int len);

	public native void print(boolean b);

	public native void print(char c);

	public native void print(int i);

	public native void print(long l);

	public native void print(float f);

	public native void print(double d);

	public native void print(char s[]);

	/**
	 * A null string prints the four characters "null" instead of throwing.
	 */
	public native void print(String s);

	public native void print(Object obj);

	public native void println();

	public native void println(boolean x);

	public native void println(char x);

	public native void println(int x);

	public native void println(long x);

	public native void println(float x);

	public native void println(double x);

	public native void println(char x[]);

	public native void println(String x);

	public native void println(Object x);

}
