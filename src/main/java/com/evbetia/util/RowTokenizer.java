/*
 * Splits character input that arrives in arbitrary CharBuffer pieces into rows, then columns; by
 * default rows end on '\n' and columns on ';'. nextRow must return true before nextColumn and its
 * typed variants are called, and they walk the current row through rowLinePos. Rows spanning
 * several buffers collect in lineBuf. lineBuf is swapped with oldLineBuf so the returned row stays
 * intact while the next one is gathered.
 */
package com.evbetia.util;

import java.nio.Buffer;
import java.nio.CharBuffer;

public class RowTokenizer {
  final char rowDelimitier;
  final char columnDelimitier;

  CharSequence rowLine;

  /**
   * Holds the start of a row whose delimiter has not arrived yet.
   */
  StringBuilder lineBuf = new StringBuilder(512);
  StringBuilder oldLineBuf = new StringBuilder(512);

  Segment rowSegment = new Segment();

  int rowLinePos = 0;

  public RowTokenizer() {
    this('\n', ';');
  }

  public RowTokenizer(char rowDelimitier, char columnDelimitier) {
    this.rowDelimitier = rowDelimitier;
    this.columnDelimitier = columnDelimitier;
  }

  public static long parseLong(CharSequence s) throws NumberFormatException {
    return parseLong(s, 10);
  }

  /**
   * Parses without converting the sequence to a String. Digits accumulate as a negative number
   * against limit, and multmin catches a multiply that would overflow. For "-12", result goes 0,
   * -1, -12 and is returned as is; for "12" the sign is flipped at the end.
   */
  public static long parseLong(CharSequence s, int radix) throws NumberFormatException {
    if (s == null) {
      throw new NumberFormatException("null");
    }

    if (radix < Character.MIN_RADIX) {
      throw new NumberFormatException("radix " + radix +
          " less than Character.MIN_RADIX");
    }

    if (radix > Character.MAX_RADIX) {
      throw new NumberFormatException("radix " + radix +
          " greater than Character.MAX_RADIX");
    }

    long result = 0;
    boolean negative = false;
    int i = 0, len = s.length();
    long limit = -Long.MAX_VALUE;
    long multmin;
    int digit;

    if (len > 0) {
      char firstChar = s.charAt(0);
      if (firstChar < '0') { // Possible leading "+" or "-"
        if (firstChar == '-') {
          negative = true;
          limit = Long.MIN_VALUE;
        } else if (firstChar != '+') {
          throw new NumberFormatException(s.toString());
        }

        if (len == 1) { // Cannot have lone "+" or "-"
          throw new NumberFormatException(s.toString());
        }
        i++;
      }
      multmin = limit / radix;
      while (i < len) {
        // Accumulating negatively avoids surprises near MAX_VALUE
        digit = Character.digit(s.charAt(i++),radix);
        if (digit < 0) {
          throw new NumberFormatException(s.toString());
        }
        if (result < multmin) {
          throw new NumberFormatException(s.toString());
        }
        result *= radix;
        if (result < limit + digit) {
          throw new NumberFormatException(s.toString());
        }
        result -= digit;
      }
    } else {
      throw new NumberFormatException(s.toString());
    }
    return negative ? result : -result;
  }

  /**
   * Consume rows from input
   * @param input null should be passed as eof
   * @return true if a complete row is available
   */
  public boolean nextRow(CharBuffer input) {

    // Null marks end of input: a leftover partial row with no trailing delimiter is returned as
    // the last row.
    if (input == null) {
      if (lineBuf.length() > 0) {
        rowLinePos = 0;
        rowLine = lineBuf;
        StringBuilder tmp = lineBuf;
        lineBuf = oldLineBuf;
        oldLineBuf = tmp;
        lineBuf.setLength(0);
        return true;
      } else {
        return false;
      }
    }

    int remain = input.remaining();
    if (remain == 0) return false;

    int pos = 0;

    // With a backing array the delimiter is searched directly in it; in either branch, pos is the
    // distance from the buffer's position.
    if (input.hasArray()) {
      char[] ar = input.array();
      int off = input.arrayOffset();
      int limit = off + input.limit();
      int curpos = off + input.position();

      int i;
      for (i = curpos; i < limit; i++) {
        if (ar[i] == this.rowDelimitier) break;
      }
      pos = i - curpos;
    } else {
      while(pos < remain) {
        if (input.charAt(pos) == this.rowDelimitier) break;
        pos++;
      }
    }


    //at root level line contains full row

    if (pos == remain) {
      // No delimiter: the rest is kept and the buffer is fully consumed. For "ab\ncd", the first
      // call yields row "ab" and keeps "cd", which is returned with the next delimiter or by
      // nextRow(null).
      lineBuf.append(input.toString());
      ((Buffer) input).position(input.limit());
      return false;
    } else {

      if (input.hasArray()) {
        // The row excludes the delimiter, which the position update below skips.
        rowSegment.array = input.array();
        rowSegment.offset = input.arrayOffset() + input.position();
        rowSegment.count = pos;
        rowLine = rowSegment;
      } else {
        //TODO: it's better to implement wrapper to avoid unneeded heap allocation
        rowLine = input.subSequence(0, pos);
      }

      //consume buffer to parse rows
      ((Buffer) input).position(input.position() + pos + 1);
      // A carried-over start is joined with this piece, and the swap lets rowLine keep the joined
      // text while lineBuf is emptied for the next row.
      if (lineBuf.length() > 0) {
        lineBuf.append(rowLine);

        rowLine = lineBuf;
        StringBuilder tmp = lineBuf;
        lineBuf = oldLineBuf;
        oldLineBuf = tmp;
        lineBuf.setLength(0);
      }

      rowLinePos = 0;
      return true;
    }
  }

  /**
   *
   * @return chunk of CharSequence limited by end of row only
   * @throws RuntimeException
   */
  public CharSequence nextColumn() throws RuntimeException {
    // No column remains once rowLinePos reaches the row end, so "a;" yields only "a" and an empty
    // row yields none; "a;;b" yields "a", "" and "b".
    if (rowLine == null || rowLinePos>=rowLine.length()) {
      throw new RuntimeException("column not available");
    }
    int pos = rowLinePos;
    while (pos < rowLine.length() && rowLine.charAt(pos) != this.columnDelimitier) pos++;

    //at root level line contains full row
    CharSequence result = rowLine.subSequence(rowLinePos, pos);

    //position after column delim
    pos++;
    rowLinePos = pos;

    return result;
  }

  public String nextStringColumn() {
    return nextColumn().toString();
  }

  public long nextLongColumn() throws RuntimeException {
    CharSequence cs = nextColumn();
    return parseLong(cs);
  }

  public int nextIntColumn() throws RuntimeException {
    CharSequence cs = nextColumn();
    return Integer.parseInt(cs.toString());
  }

  public char nextCharColumn() throws RuntimeException {
    CharSequence cs = nextColumn();
    // Any column not exactly one character long, including an empty one, reads as a space.
    if (cs.length() == 1)
      return cs.charAt(0);
    else
      return ' ';
  }
}
