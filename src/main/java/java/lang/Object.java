/*
 * Declares the root class whose native identity, hashing, string and monitor methods every other
 * class inherits.
 */
package java.lang;

//Object 是類層次結構的根類。
public class Object {

	public Object()
	{
	}

	//============================================================

	//返回 Object 運行時的類。
	public final native Class getClass();

	//============================================================

	public native int hashCode();

	/**
	 * Objects that are equal here must also return the same hashCode.
	 */
	public native boolean equals(Object obj);

	//============================================================

	//toString() : 返回該 object 的字符串表示。
	public native String toString();

	//============================================================

	public final native void notify();

	/**
	 * Like notify and wait, needs the caller to hold this object's monitor, otherwise
	 * IllegalMonitorStateException is thrown.
	 */
	public final native void notifyAll();

	public final native void wait(long timeout) throws InterruptedException;

	public final native void wait(long timeout, int nanos) throws InterruptedException;

	public final native void wait() throws InterruptedException;
}
