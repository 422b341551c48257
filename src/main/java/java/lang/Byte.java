package java.lang;

//Byte 類在對象中包装了一個基本類型 byte 的值。
public final class Byte {

	/**
	 * The smallest value of type byte.
	 *
	 */
	public final static byte MIN_VALUE = -128;

	/**
	 * The largest value of type byte.
	 *
	 */
	public final static byte MAX_VALUE = 127;

	//==================================================

	public native static byte parseByte(String s) throws NumberFormatException;

	//具有指定 radix 的 String 參數表示有符號的 byte，
	public native static byte parseByte(String s, int radix)
		throws NumberFormatException;

	//------------------------------

	//Byte(byte)：構造一個新分配的 Byte 對象，它表示指定的 byte 值。
	public Byte(byte value)
	{
	}

	//------------------------------

	//byteValue()：將此 Byte 的值作為 byte 返回。
	public native byte byteValue();

	//------------------------------

	//返回表示此 Byte 值的 String 對象。
	public native String toString();

	//------------------------------

	public native int hashCode();

	//------------------------------

	public native boolean equals(Object obj);

}
