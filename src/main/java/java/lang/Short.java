package java.lang;

//Short 類在對象中包装了一個基本類型 short 的值。
public final class Short {

	//short 類型所能表示的最小值
	public final static short MIN_VALUE = -32768;
	//short 類型所能表示的最大值
	public final static short MAX_VALUE = 32767;

	//parseShort()：將字符串參數作為帶符號的十進制短整型數進行解析。
	//返回將給定 String 解釋為帶符號的十進制短整型數時所產生的 short 值。
	//以與進行參數解析完全相同的方式，將字符串按符號十進制短整型數解析，
	public native static short parseShort(String s)
		throws NumberFormatException;
	
	//parseShort(String, int)：將字符串參數作為指定 radix 中的帶符號的整數進行解析（返回為short簡單型別）
	//返回將給定 String 在所指定的進制數中解析為short簡單型別的短整型數時所產生的 short 值。
	//以與進行參數解析完全相同的方式，將字符串按所指定的進制數解析有符號整型數，
	public native static short parseShort(String s, int radix)
		throws NumberFormatException;

	//------------------------------

	//Short(short)：構造一個新分配的 Short 對象，它表示指定的 short 值。
	public Short(short value)
	{
	}

	//------------------------------

	//shortValue()：將此 Short 的值作為 short 返回。
	public native short shortValue();

	//------------------------------

	//toString()：返回表示此 Short 的值的 String 對象。
	public native String toString();

	//hashCode()：返回此 Short 的哈希碼。 
	public native int hashCode();

	//equals(Object)：將此對象與指定的對象比較。當且僅當該參數不為 null 並且是一個與此對象包含相同 short 值的 Short 對象時，結果為 true。
	public native boolean equals(Object obj);
}
