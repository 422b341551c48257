package java.lang;

//一個執行緒（thread）就是在一個程序中執行在程序(process)的某一部份的程式執行行為。
//執行緒執行在本地的資源(local resource)上，而不是直接跟整個程序(process)執行在一起。
//它們共享同一程序（process）中的資源，比如 memory, file handles, sockets。

//一個執行緒(thread)是一個程式控制的上下文（context）
public class Thread implements Runnable {

	public static final int MIN_PRIORITY = 1;

	public static final int NORM_PRIORITY = 5;

	public static final int MAX_PRIORITY = 10;

	public native static Thread currentThread();

	public native static void yield();

	public native static void sleep(long millis) throws InterruptedException;

	public Thread() 
	{
	}

	public Thread(Runnable target) 
	{
	}

	public Thread(Runnable target, String name)
	{
	}

	public Thread(String name)
	{
	}


	/**
	 * Causes this thread to begin execution; the Java Virtual Machine
	 * calls the <code>run</code> method of this thread.
	 * The result is that two threads are running concurrently: the
	 * current thread (which returns from the call to the
	 * <code>start</code> method) and the other thread (which executes its
	 * <code>run</code> method).
	 */
	public synchronized native void start(); 

	/**
	 * If this thread was constructed using a separate
	 * <code>Runnable</code> run object, then that
	 * <code>Runnable</code> object's <code>run</code> method is called;
	 * otherwise, this method does nothing and returns.
	 * <p>
	 * Subclasses of <code>Thread</code> should override this method.
	 *
	 * @see     java.lang.Thread#start()
	 */
	public native void run();

	public native void interrupt(); 


	/**
	 * True from start() until run() returns; false for a thread that was never started.
	 */
	public final native boolean isAlive();

	/**
	 * Values outside MIN_PRIORITY..MAX_PRIORITY (1..10) throw IllegalArgumentException.
	 */
	public final native void setPriority(int newPriority);

	public final native int getPriority();

	public final native String getName();        


	public static native int activeCount();

	public final native void join() throws InterruptedException;


	public native String toString();
}
