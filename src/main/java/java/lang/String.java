package java.lang;

import java.io.UnsupportedEncodingException;

//字符串廣泛應用在 Java 編程中，在 Java 中字符串屬於對象，
//Java 提供了 String 類來創建和操作字符串。
public final class String {

	public native int length();

	/**
	 * Index must be in 0..length()-1, otherwise IndexOutOfBoundsException is thrown.
	 */
	public native char charAt(int index);

	//初始化一個新創建的 String 對象，使其表示一個空字符序列。
	public String() 
	{
	}

	//初始化一個新創建的 String 對象，使其表示一個與參數相同的字符序列；
	public String(String original)
	{
	}

	//分配一個新的 String，它表示字符數組參數中當前包含的字符序列。
	//字符數組的內容被復制；當字符數組此後發生更改時，對新 String 沒有影響。 
	public String(char[] value) 
	{
	}

	//分配一個新的 String，它的內容是取自字符數組參數的一個子陣列。
	public String(char[] value, int offset, int count) 
	{
	}

	//通過使用指定的 charset 解碼指定的 byte 子陣列，構造一個新的 String。
	//新 String 的長度是 charset 的函數，因此可能不等於該子陣列的長度。
	public String(byte[] bytes, int offset, int length, String charsetName)
		throws UnsupportedEncodingException
	{
	}


	//通過使用指定的 charset 解碼指定的 byte 陣列，構造一個新的 String。新 String 的長度是 charset 的函數，因此可能不等於該陣列的長度。 
	public String(byte[] bytes, String charsetName) 
		throws UnsupportedEncodingException
	{
	}


	//通過使用平臺的默認字符集解碼指定的 byte 子陣列，構造一個新的 String。
	//新 String 的長度是該字符集的函數，因此可能不等於該子陣列的長度。 
	public String(byte[] bytes, int offset, int length)
	{
	}


	//通過使用平臺的默認字符集解碼指定的 byte 陣列，構造一個新的 String。新 String 的長度是該字符集的函數，因此可能不等於該陣列的長度。 
	public String(byte[] bytes)
	{
	}


	//分配一個新的字符串，它包含字符串緩沖區參數中當前包含的字符序列。該字符串的內容是字符串緩沖區的副本。
	//當此後更改字符串緩沖區時，對新字符串沒有影響。
	public String(StringBuffer buffer)
	{
	}


	//將字符從此字符串復制到目標字符數組中。 
	public native void getChars(int srcBegin, int srcEnd, char dst[], int dstBegin);
	

	//使用指定的 charset 將此 String 編碼為 byte 序列，並將結果 byte 陣列存儲到新陣列中。
	public native byte[] getBytes(String charsetName) 
		throws UnsupportedEncodingException;

	/**
	 * Uses the platform default charset, so the bytes can differ between devices; pass a charset
	 * name for stable output.
	 */
	public native byte[] getBytes();

	//比較字符串
	//將其與指定的對象比較
	public native boolean equals(Object anObject);

	
	/**
	 * Returns the difference of the first differing chars, else of the lengths;
	 * "ab".compareTo("abc") is -1.
	 */
	public native int compareTo(String anotherString);

	//測試兩個字符串區域是否相等。
	//ignoreCase是否忽略大小寫, toffset是此字串要比較的開始點
	//other相比較的字串 ooffset相比較的字串的開始點
	public native boolean regionMatches(boolean ignoreCase, int toffset,
			String other, int ooffset, int len);

	//測試此字符串是否以指定的前綴開始。 
	public native boolean startsWith(String prefix, int toffset);

	//測試此字符串是否以指定的前綴開始。
	public native boolean startsWith(String prefix);

	//測試此字符串是否以指定的後綴結束    
	public native boolean endsWith(String suffix);

	//返回此字符串的散列碼    
	public native int hashCode();

	//返回在此字符串中第一次出現指定字符處的索引。
	public native int indexOf(int ch);

	//返回在此字符串中第一次出現指定字符處的索引，從指定的索引開始搜索。
	public native int indexOf(int ch, int fromIndex);

	//返回在此字符串中最後一次出現指定字符處的索引。
	public native int lastIndexOf(int ch);

	//返回在此字符串中最後一次出現指定字符處的索引，從指定的索引開始反向搜索。
	public native int lastIndexOf(int ch, int fromIndex);

	//返回第一次出現的指定子字符串在此字符串中的索引。
	public native int indexOf(String str);

	//返回第一次出現的指定子字符串在此字符串中的索引，從指定的索引開始。
	public native int indexOf(String str, int fromIndex);


	/**
	 * beginIndex equal to length() yields an empty string; greater throws
	 * IndexOutOfBoundsException.
	 */
	public native String substring(int beginIndex);

	//返回一個新的字符串，它是此字符串的一個子字符串。
	public native String substring(int beginIndex, int endIndex);

	//將指定字符串連接到此字符串的結尾。
	public native String concat(String str);

	//返回一個新的字符串，它是通過用 newChar 替換此字符串中出現的所有 oldChar 得到的。
	public native String replace(char oldChar, char newChar);

	//------------------------------

	public native String toLowerCase();

	public native String toUpperCase();

	//------------------------------

	//返回一個字符串，該字符串的值為此字符串，並去除任何前導和尾部空格。
	public native String trim();

	public native String toString();

	public native char[] toCharArray();

	//============================================================

	public native static String valueOf(Object obj);//字面上怎麼寫的（意義)
	public native static String valueOf(char[] data);
	public native static String valueOf(char[] data, int offset, int count);
	public native static String valueOf(boolean b);
	public native static String valueOf(char c);
	public native static String valueOf(int i);
	public native static String valueOf(long l);
	//f 的參數被轉換為與使用 Float.toString(float) 方法所得到的結果相同的 String。
	// d 的參數被轉換為與使用 Double.toString(double) 方法所得到的結果相同的 String。
	public native boolean equalsIgnoreCase(String anotherString);
	public native static String valueOf(float f);
	public native static String valueOf(double d);

	//============================================================

	public native String intern();
}
