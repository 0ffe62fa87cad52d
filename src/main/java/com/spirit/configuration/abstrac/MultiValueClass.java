package com.spirit.configuration.abstrac;

/**
 * A configuration parameter whose value is chosen from a list. Each entry is "label,value".
 */
public abstract class MultiValueClass {

  public abstract String[] getMultiValues();

  public abstract String[] getMultiValues(String paramName);

  public abstract String[][] getLabeledMultiValues();

  public abstract String[][] getLabeledMultiValues(String paramName);

  /**
   * Splits each "label,value" entry at its first comma into {label, value}; an entry without a
   * comma is both.
   */
  protected String[][] toLabeledMultiValues(String[] values) {
    String[][] labeled = new String[values.length][];
    for (int i = 0; i < values.length; i++) {
      int comma = values[i].indexOf(',');
      labeled[i] = comma < 0 ? new String[] {values[i], values[i]}
          : new String[] {values[i].substring(0, comma), values[i].substring(comma + 1)};
    }
    return labeled;
  }
}
