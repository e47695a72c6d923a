/*
 * Classifies the running platform once, when the class loads, from the os.name and java.vendor
 * system properties. On Android it also reads the SDK level and a Chrome OS hint through
 * reflection on android.os.Build. Results are held in static fields that the public queries only
 * read.
 */
package com.evbetia.util;

import java.lang.reflect.Field;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class OsUtil {

  public enum OsFamily {
    Win,
    Mac,
    Linux,
    Android,
    Unix,
    Solaris,
    Unknown
  }

  private static OsFamily OS_FAMILY;
  private static boolean isChromeOS;
  private static int androidSdkInt;

  static {

    String osName = System.getProperty("os.name");
    if (StringUtils.isEmpty(osName)) {
      osName = "unknown";
    }

    String vendor = System.getProperty("java.vendor");
    if (StringUtils.isEmpty(vendor)) {
      vendor = "unknown";
    }

    // Only os.name is lower-cased; the vendor test below stays case-sensitive.
    osName = osName.toLowerCase();

    // check if Windows
    if (osName.contains("win")) {
      OS_FAMILY = OsFamily.Win;
    }

    // check if MAC
    else if (osName.contains("mac")) {
      OS_FAMILY = OsFamily.Mac;
    }

    // check if ANDROID
    // before "nux" because android has "nux" in the name
    else if (vendor.contains("Android")) {
      OS_FAMILY = OsFamily.Android;
    }

    // check if LINUX
    else if (osName.contains("nux")) {
      // Linux is hell in defining which one it is :)
      if (checkAndroid(vendor)) {
        // Reached only when the vendor lacks "Android"; checkAndroid then decides by whether
        // android.os.Build can be loaded.
        OS_FAMILY = OsFamily.Android;
      } else {
        OS_FAMILY = OsFamily.Linux;
      }
    }

    // check if UNIX ?
    else if (osName.contains("nix") || osName.contains("aix")) {
      OS_FAMILY = OsFamily.Unix;
    }

    // check if Solaris ?
    else if (osName.contains("sunos")) {
      OS_FAMILY = OsFamily.Solaris;
    }

    else {
      OS_FAMILY = OsFamily.Unknown;
    }

    // SDK level and Chrome OS detection need Android classes, so on other platforms they are fixed
    // at 0 and false.
    if (isAndroid()) {
      isChromeOS = checkChromeOS();
      androidSdkInt = checkAndroidSdkInt();
    } else {
      androidSdkInt = 0;
      isChromeOS = false;
    }
  }

  private static boolean checkAndroid(String vendor) {
    if (vendor.contains("Android")) {
      return true;
    }
    try {
      Class.forName("android.os.Build");
      return true;
    } catch (ClassNotFoundException ex) {
      return false;
    }
  }

  public static int checkAndroidSdkInt() {
    try {
      // Any failure, including a missing class or field, is logged and yields 0.
      Class<?> version = Class.forName("android.os.Build$VERSION");
      return (Integer)version.getField("SDK_INT").get(null);
    } catch (Throwable ex) {
      Logger.getLogger(OsUtil.class.getName()).log(Level.WARNING, "can't reflect android version", ex);
    }
    return 0;
  }

  public static int getAndroidSdkInt() {
    return androidSdkInt;
  }

  /**
   * Strictly below: with SDK level 23, isAndroidAndBelow(24) is true and isAndroidAndBelow(23) is
   * false; off Android it is always false.
   */
  public static boolean isAndroidAndBelow(int sdkInt) {
    return isAndroid() && getAndroidSdkInt() < sdkInt;
  }

  private static boolean checkChromeOS() {
    try {
      Class<?> buildClass = Class.forName("android.os.Build");

      Field manufacturerField    = buildClass.getField("MANUFACTURER");
      Field brandField           = buildClass.getField("BRAND");

      String manufacturer = (String) manufacturerField.get(null);
      String brand = (String) brandField.get(null);
      // The match is case-sensitive, and a reflection error or a null field value falls through to
      // false.
      return manufacturer.contains("chromium") || brand.contains("chromium");

    } catch (Exception ex) {
    }

    return false;
  }

  public static boolean isWindows() {
    return OS_FAMILY == OsFamily.Win;
  }

  public static boolean isAndroid() {
    return OS_FAMILY == OsFamily.Android;
  }

  public static boolean isChromeOS() {
    return isChromeOS;
  }

}
