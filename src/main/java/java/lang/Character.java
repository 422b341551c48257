package java.lang;

//Character 類將單個 char 原始數據類型的值包装在 Character 對象的一個實例中。
public final class Character {

	/**
	 * The smallest value of type char.
	 *
	 */
	public final static char MIN_VALUE = '\u0000';

	/**
	 * 
	 * The largest value of type char.
	 *
	 */
	public final static char MAX_VALUE = '\uffff';

	// ======================

	//Character(char)：構造一個新分配的 Character 對象，用以表示指定的 char 值。
	public Character(char value)
	{
	}

	//---------------------

	//charValue()：返回此 Character 對象的值。
	public native char charValue();

	//---------------------

	//返回此 Character 的哈希碼。
	public native int hashCode();

	//---------------------

	public native boolean equals(Object obj);

	//---------------------

	public native String toString();

	//============================================================

	//判斷是小寫
	public native static boolean isLowerCase(char ch);

	//判斷是大寫
	public native static boolean isUpperCase(char ch);

	//判斷是否為數字
	public native static boolean isDigit(char ch);

	//轉換為小寫
	public native static char toLowerCase(char ch);

	//轉換為大寫
	public native static char toUpperCase(char ch);

	/**
	 * Radix value indicating the minimum allowable radix. 
	 */
	public final static int MIN_RADIX = 2;

	/**
	 * Radix value indicating the maximum allowable radix. 
	 */
	public final static int MAX_RADIX = 36;

	//獲取某個字元基於radix的數字表示.
	public native static int digit(char c, int radix) ;
}
