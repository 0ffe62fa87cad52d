package com.melvitro.dto.base;

/**
 * Receives the messages of a handle in place of its log4j category.
 */
public interface DtoOutputListner {
  void info(String print);

  void fine(String print);

  void finest(String print);

  void warn(String print);

  void error(String print);

  void error(String print, Exception e);
}
