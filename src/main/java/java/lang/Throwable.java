package java.lang;

//例外處理類別的總類別
//一個throwable包含了一串呼叫上下文所構成的執行緒執行行為
public class Throwable {

	//轉換成一個沒有詳細訊息的例外處理物件
	public Throwable() 
	{
	}


	public Throwable(String message) 
	{
	}


	/**
	 * Null when created with the no-argument constructor.
	 */
	public native String getMessage();


	//指定throwable object是出自哪一個class以及自己訊息內容(以便處理)
	public native String toString();


	//將throwable記錄(init function call chain)到standard error stream
	public native void printStackTrace();
}
