/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a private static
 * constant, and main passes this class to a JReleaseInfoViewer, calling showText when the first
 * argument is exactly "-t" and showInfo otherwise.
 */
package evnetia;

import com.spirit.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

  /**
   * Built once from a fixed epoch-millisecond count; every getBuildDate call returns this same
   * Date instance.
   */
  private static Date       buildDate      = (new Date(1603192390899L));

  @Override
  public Date getBuildDate()
  {
    return buildDate;
  }

  private static String     project        = "EvneTia";

  @Override
  public String getProject()
  {
    return project;
  }

  private static String     buildTimeStamp = "20201020-1313";

  @Override
  public String getBuildTimeStamp()
  {
    return buildTimeStamp;
  }

  private static String     copyright      = "Acme Software GmbH.";

  @Override
  public String getCopyright()
  {
    return copyright;
  }

  private static String     mail           = "office@acme-software.example";

  @Override
  public String getMail()
  {
    return mail;
  }

  private static String     version        = "TS-3.2.0";

  @Override
  public String getVersion()
  {
    return version;
  }

  private static String     buildRevision  = "0";

  @Override
  public String getBuildRevision()
  {
    return buildRevision;
  }

  private static String     company        = "Acme Software GmbH.";

  @Override
  public String getCompany()
  {
    return company;
  }

  private static String     buildHost      = "jenkins.example 10.10.8.68";

  @Override
  public String getBuildHost()
  {
    return buildHost;
  }

  private static String     buildNumber    = "1141";

  @Override
  public String getBuildNumber()
  {
    return buildNumber;
  }

  private static String     home           = "http://www.acme-software.example";

  @Override
  public String getHome()
  {
    return home;
  }

  public static void main( String[] args ) throws Exception
  {
    // No arguments, or any first argument other than exactly "-t", goes to showInfo; the match is
    // case-sensitive and arguments after the first are ignored.
    if (args.length == 0 || (!args[0].equals("-t"))) {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
    else {  // "-t" folgt
      // Both branches give the viewer the class object, not an instance.
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
  }

}
