package com.melvitro.cldto.base.shared;

public class DtoUtil {

  /**
   * A boolean stored as 0/1, read as a number, a text or a Boolean. Null stays null; any value but
   * 0 (or "0") is true.
   */
  public static Boolean getBigBoolean01(Object value) {
    if (value == null || value instanceof Boolean) {
      return (Boolean) value;
    }
    if (value instanceof Number) {
      return Boolean.valueOf(((Number) value).intValue() != 0);
    }
    return Boolean.valueOf(!value.toString().trim().equals("0"));
  }
}
