package java.lang;

//自訂一個index out of bound的exception
public class IndexOutOfBoundsException extends RuntimeException {

	//it has no detail message
	public IndexOutOfBoundsException() 
	{
	}

	/**
	 * Null when built with the no-argument constructor.
	 */
	public native String getMessage();

	/**
	//構造一個有指定詳細訊息的IndexOutBoundsException
	 *
	 * @param   s   the detail message.
	 */
	public IndexOutOfBoundsException(String s)
	{
	}
}
