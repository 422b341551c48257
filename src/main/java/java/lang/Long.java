/*
 * Declares the wrapper for long values, with its range limits as hex constants and native
 * conversion and parsing methods.
 */
package java.lang;

//Long 類在對象中包装了基本類型 long 的值
public final class Long  {

	/**
	 * The smallest value of type long.
	 * 
	 */
	public final static long MIN_VALUE = 0x8000000000000000L;//---  //== -9223372036854775808

	/**
	 * The largest value of type long.
	 *
	 */
	public final static long MAX_VALUE = 0x7fffffffffffffffL;//---  //==  9223372036854775807

	//============================================================

	//Long(long)：構造一個新分配的 Long 對象，用以表示指定的 long 參數。
	public Long(long value)
	{
	}

	//============================================================

	public native long longValue();

	/**
	 * Conversion can lose precision: MAX_VALUE, 9223372036854775807, rounds to 9.223372E18.
	 */
	public native float floatValue();

	public native double doubleValue();

	//============================================================

	public native String toString();

	//============================================================

	public native int hashCode();		


	public native boolean equals(Object obj);		


	//============================================================

	public native static String toString(long i, int radix);

	public native static String toString(long i);

	/**
	 * radix is expected between Character.MIN_RADIX 2 and MAX_RADIX 36; parseLong("ff", 16) gives
	 * 255.
	 */
	public native static long parseLong(String s, int radix)
		throws NumberFormatException;

	/**
	 * Parses in radix 10, so "-42" gives -42 and a non-digit throws NumberFormatException.
	 */
	public native static long parseLong(String s)
		throws NumberFormatException;

}
