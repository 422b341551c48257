package java.lang;

//Integer 類在對象中包装了一個基本類型 int 的值。
public final class Integer {

	/**
	 * The smallest value of type int.
	 *
	 */
	public final static int MIN_VALUE = 0x80000000;//== -2147483648

	/**
	 * The largest value of type int.
	 *
	 */
	public final static int MAX_VALUE = 0x7fffffff; //==  2147483647

	//============================================================

	//toString(int)：返回一個表示該整數的 String 對象。
	//toString(int, int)：返回用第二個參數指定的基表示的第一個參數的字符串表示形式。第一個int為記數基底radix ex 2 二進位 16 16進位 10 十進位

	public native static String toString(int i, int radix);

	/**
	 * Treats the value as unsigned, so -1 gives "ffffffff" rather than "-1".
	 */
	public native static String toHexString(int i);//返回一個整數參數的無符號整數值的字符串表示形式為十六進制（基數 16）。

	public native static String toOctalString(int i) ;// 返回一個整數參數的無符號整數值的字符串表示形式為八進制（基數 8）。

	public native static String toBinaryString(int i) ;// 返回一個整數參數的無符號整數值的字符串表示形式為二進制（基數 2）。

	public native static String toString(int i) ;// 返回表示指定整數的 String 對象。  

	//==============================================

	//parseInt(String)：將字符串參數作為帶符號的十進制整數進行解析。
	//parseInt(String, int)：將字符串參數作為指定 radix 中的帶符號的整數進行解析。
	//-------

	public native static int parseInt(String s, int radix)
		throws NumberFormatException;

	/**
	 * Radix 10; null, empty, or anything outside MIN_VALUE..MAX_VALUE throws
	 * NumberFormatException.
	 */
	public native static int parseInt(String s) 
		throws NumberFormatException;

	//---------------------------------------

	//valueOf(String, int)：返回保持用第二個參數給出的基數的第一個參數給出的值的 Integer 對象。
	//valueOf(String)：返回保持給定 String 所給出的值的 Integer 對象。
	//-------

	public native static Integer valueOf(String s, int radix)
		throws NumberFormatException;//以某基地進位數「表為字串意義」

	public native static Integer valueOf(String s) 
		throws NumberFormatException;

	//---------------------------------------

	public Integer(int value)
	{
	}

	//============================================================

	public native byte byteValue();	

	/**
	 * Keeps only the low 16 bits, so 65537 gives 1 and 32768 gives -32768.
	 */
	public native short shortValue();	

	//intValue()：以一個 int 值返回此 Integer 的值。
	public native int intValue();		

	public native long longValue();		

	public native float floatValue();	

	public native double doubleValue();	

	//============================================================

	public native String toString();           

	//============================================================

	public native int hashCode();

	public native boolean equals(Object obj); 
}
