package com.evbetia.player.util.escaper;

/**
 * An object that converts literal text into a format safe for inclusion in a particular context.
 **/

public abstract class Escaper {

  /**
   * Protected, so instances come only from subclasses that implement escape.
   */
  protected Escaper() {
  }

  /**
   * Returns the escaped form of a given literal string.
   * 
   * @param string the literal string to be escaped
   * @return the escaped form of {@code string}
   */
  public abstract String escape(String string);
}
