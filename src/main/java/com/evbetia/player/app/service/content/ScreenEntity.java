package com.evbetia.player.app.service.content;

import com.google.gson.annotations.Expose;

public class ScreenEntity {
  @Expose
  public String key;

  @Expose
  public String name;

  /**
   * Keys of five or more characters keep the first two and last three, e.g. "abcdefg" gives
   * "ab..efg"; shorter keys are returned unchanged.
   */
  public static String getKeyLabel(String key) {
    return (key.length() >= 5 ? key.substring(0, 2) + ".." + key.substring(key.length() - 3, key.length()) : key);
  }

  public String getLabel() {
    return name+" ("+getKeyLabel()+")";
  }
  public String getKeyLabel() {
    return getKeyLabel(key);
  }

  @Override public String toString() {
    return getLabel();
  }
}
