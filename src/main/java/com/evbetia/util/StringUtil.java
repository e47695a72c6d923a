/*
 * Compares two character sequences by content: two nulls count as equal, lengths are checked
 * first, and otherwise characters are matched from the last one back.
 */
package com.evbetia.util;

public class StringUtil {




  public static boolean equal(CharSequence a, CharSequence b) {
    if (a == null || b == null) return a == b;

    if (a.length() != b.length()) return false;

    if (a instanceof String) return ((String)a).contentEquals(b);
    if (b instanceof String) return ((String)b).contentEquals(a);

    // compare in backward order
    for (int i = a.length() - 1; i >= 0; i--) {
      if (a.charAt(i) != b.charAt(i)) return false;
    }

    return true;
  }
}
