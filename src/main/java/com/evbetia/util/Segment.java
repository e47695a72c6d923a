package com.evbetia.util;

/**
 * A window on a char array, read as a CharSequence without copying: count chars of array from
 * offset. The array is shared, so the content changes if the array does.
 */
public class Segment implements CharSequence {
  public char[] array;
  public int offset;
  public int count;

  public Segment() {
  }

  public Segment(char[] array, int offset, int count) {
    this.array = array;
    this.offset = offset;
    this.count = count;
  }

  @Override
  public int length() {
    return count;
  }

  @Override
  public char charAt(int index) {
    if (index < 0 || index >= count) {
      throw new StringIndexOutOfBoundsException(index);
    }
    return array[offset + index];
  }

  /**
   * A new Segment on the same array.
   */
  @Override
  public CharSequence subSequence(int start, int end) {
    if (start < 0 || end > count || start > end) {
      throw new StringIndexOutOfBoundsException("start " + start + ", end " + end + ", length " + count);
    }
    return new Segment(array, offset + start, end - start);
  }

  @Override
  public String toString() {
    return array != null ? new String(array, offset, count) : "";
  }
}
