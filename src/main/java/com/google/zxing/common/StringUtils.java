package com.google.zxing.common;

import java.util.Hashtable;

/**
 * Common string-related functions.
 *
 */
final public class StringUtils {

  /**
   * Shift_JIS under its short alias SJIS; pass this exact string wherever a charset name is
   * expected.
   */
  public static final String SHIFT_JIS = "SJIS";//MIDP JIS

  /**
   * @param bytes bytes encoding a string, whose encoding should be guessed
   * @param hints decode hints if applicable
   * @return name of guessed encoding
   */
  
  //檢查byte array 所代表的string encoding
  public native static String guessEncoding(byte[] bytes, Hashtable hints);

}
