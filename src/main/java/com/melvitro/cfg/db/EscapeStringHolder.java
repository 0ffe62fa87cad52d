/*
 * A ConfigProps escapeShitChars reads the original value and writes the escaped value and the done
 * flag back here. The escaped value stays as constructed when that method leaves it unchanged.
 */
package com.melvitro.cfg.db;

import java.io.Serializable;

/**
 * A filter value as typed and as escaped, and whether escaping changed it.
 */
public class EscapeStringHolder implements Serializable {

  private String origValue;
  private String escapedValue;
  /**
   * Stays false until an escape routine sets it.
   */
  private boolean escapeDone = false;

  public EscapeStringHolder(String origValue, String escapedValue) {
    this.origValue = origValue;
    this.escapedValue = escapedValue;
  }

  public String getOrigValue() {
    return origValue;
  }

  public String getEscapedValue() {
    return escapedValue;
  }

  public void setEscapedValue(String escapedValue) {
    this.escapedValue = escapedValue;
  }

  public boolean isEscapeDone() {
    return escapeDone;
  }

  public void setEscapeDone(boolean escapeDone) {
    this.escapeDone = escapeDone;
  }
}
