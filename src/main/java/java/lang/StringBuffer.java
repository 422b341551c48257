package java.lang;

//字符串緩衝區
public final class StringBuffer {

    /**
     * Constructs a string buffer with no characters in it.
     */
    public StringBuffer() {
	
    }

    /**
     * Constructs a string buffer with no characters in it and
     * the specified initial capacity. 
     */
    //一開始設定capacity個char空間
    public StringBuffer(int capacity) {
	
    }

    /**
     * Constructs a string buffer initialized to the contents of
     * the specified string.
     *
     * @param   str   the initial contents of the buffer.
     */
    public StringBuffer(String str) {
	
    }

    /**
     * Count of characters held, not capacity(); only length() bounds valid indexes.
     */
    public native int length();

    /**
     * Returns the current capacity of the String buffer. The capacity
     * is the amount of storage available for newly inserted
     * characters; beyond which an allocation will occur. 
     *
     * @return  the current capacity of this string buffer.
     */
    public native int capacity() ;

    /**
     * Ensures that the capacity of the buffer is at least equal to the
     * specified minimum.
     *
     * @param   minimumCapacity   the minimum desired capacity.
     */
    public synchronized native void ensureCapacity(int minimumCapacity);

    /**
     * Sets the length of this String buffer.
     *
     * @param   newLength   the new length of the buffer.
     */
    public synchronized native void setLength(int newLength);

 
    public synchronized native char charAt(int index);

    
    
    public synchronized native void getChars(int srcBegin, int srcEnd,
                                                 char dst[], int dstBegin);

 
    public synchronized native void setCharAt(int index, char ch);
    
    
    public synchronized native StringBuffer append(Object obj);

    /**
     * A null argument appends the four characters "null".
     */
    public synchronized native StringBuffer append(String str) ;

    public native StringBuffer append(char[] str) ;

    public synchronized native StringBuffer append(char[] str, int offset, int len);

   
    public native StringBuffer append(boolean b);


    public synchronized native  StringBuffer append(char c) ;

    public native  StringBuffer append(int i) ;   

    public synchronized native  StringBuffer append(long lng) ;


    public native  StringBuffer append(float f);


    public native  StringBuffer append(double d) ;



    /**
     * end is exclusive and is clamped to length(); "abcdef".delete(1, 3) leaves "adef".
     */
    public synchronized native  StringBuffer delete(int start, int end);


    public synchronized native  StringBuffer deleteCharAt(int index);


    public synchronized native StringBuffer insert(int offset, Object obj);
 
 
    //將第二個參數的str插入到StringBuffer的offset下標,第一個下標為0
    public synchronized native StringBuffer insert(int offset, String str);


    public synchronized native StringBuffer insert(int offset, char[] str);


    public native StringBuffer insert(int offset, boolean b);


    public synchronized native StringBuffer insert(int offset, char c);

 
    public native StringBuffer insert(int offset, int i);


    public native StringBuffer insert(int offset, long l);


    public native StringBuffer insert(int offset, float f);


    public native StringBuffer insert(int offset, double d);


    public native StringBuffer reverse() ;

 
    public native String toString() ;
}
