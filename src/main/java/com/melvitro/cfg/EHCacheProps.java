/*
 * Each call reads the setting again through ConfigProps.getSetting, so a system property wins.
 * Defaults are 1000 entries, 600 s to live, 300 s idle, no disk overflow and not eternal.
 * Unparsable values throw.
 */
package com.melvitro.cfg;

/**
 * The settings of the result cache, from dto.properties.
 */
public class EHCacheProps {

  public static int getCacheMaximumSize() {
    return Integer.parseInt(ConfigProps.getSetting("cache.maximumSize", "1000"));
  }

  public static boolean isCacheOverflowToDisk() {
    return Boolean.parseBoolean(ConfigProps.getSetting("cache.overflowToDisk", "false"));
  }

  public static boolean isCacheEternal() {
    return Boolean.parseBoolean(ConfigProps.getSetting("cache.eternal", "false"));
  }

  public static long getCacheTimeToLiveSeconds() {
    return Long.parseLong(ConfigProps.getSetting("cache.timeToLiveSeconds", "600"));
  }

  public static long getCacheTimeToIdleSeconds() {
    return Long.parseLong(ConfigProps.getSetting("cache.timeToIdleSeconds", "300"));
  }
}
