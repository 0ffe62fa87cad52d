/*
 * Keeps one shared instance that sums, per SQL string, how many times add was called and the
 * milliseconds given; add is synchronized because callers share the map.
 */
package com.melvitro.dto.db;

import java.util.HashMap;

/**
 * Count and total milliseconds of the searches run, by their SQL.
 */
public class SqlStatistic {

  private static final SqlStatistic instance = new SqlStatistic();

  private final HashMap<String, long[]> mapSql = new HashMap<String, long[]>();

  public static SqlStatistic getInstance() {
    return instance;
  }

  public synchronized void add(String sql, long ms) {
    long[] countAndMs = mapSql.get(sql);
    if (countAndMs == null) {
      countAndMs = new long[2];
      mapSql.put(sql, countAndMs);
    }
    // Slot 0 counts calls and slot 1 sums milliseconds, so adds of 5 and 7 ms for one SQL give {2,
    // 12}.
    countAndMs[0]++;
    countAndMs[1] += ms;
  }
}
