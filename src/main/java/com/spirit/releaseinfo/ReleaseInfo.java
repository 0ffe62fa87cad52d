/*
 * Declares abstract getters for a program's build and vendor details, which a subclass supplies;
 * JReleaseInfoViewer creates such a subclass by reflection and shows each value, and the build
 * date alone is a Date.
 */
package com.spirit.releaseinfo;

import java.util.Date;

/**
 * The build metadata of a program; a subclass returns its values.
 */
public abstract class ReleaseInfo {

  public abstract Date getBuildDate();

  public abstract String getProject();

  public abstract String getBuildTimeStamp();

  public abstract String getCopyright();

  public abstract String getMail();

  public abstract String getVersion();

  public abstract String getBuildRevision();

  public abstract String getCompany();

  public abstract String getBuildHost();

  public abstract String getBuildNumber();

  public abstract String getHome();
}
