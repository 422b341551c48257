package java.lang;

//Boolean 是在原生型別 boolean 的基礎上提供的封装類型。
public final class Boolean {

	/**
	 * new Boolean(true) is a different object from TRUE, so compare with equals() or
	 * booleanValue(), not ==.
	 */
	public static Boolean TRUE;
	public static Boolean FALSE;

	//Boolean(boolean)：創建一個表示 value 參數的新的 Boolean 對象。
	public Boolean(boolean value) 
	{
	}

	//booleanValue()：將 Boolean 對象的值以對應的 boolean 值返回。
	public native boolean booleanValue();


	public native String toString();

	public native int hashCode();


	public native boolean equals(Object obj);

}
