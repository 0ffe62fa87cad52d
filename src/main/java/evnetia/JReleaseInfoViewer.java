/*
 * Creates one instance of a ReleaseInfo subclass, then shows the same eleven name and value pairs
 * either as lines on standard output or as a read-only table in a window.
 */
package evnetia;

import com.spirit.releaseinfo.ReleaseInfo;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Shows the items of a ReleaseInfo class as text or in a window.
 */
public class JReleaseInfoViewer {

  private ReleaseInfo info;

  public JReleaseInfoViewer(Class releaseInfoClass) throws Exception {
    // The class needs an accessible no-argument constructor and must extend ReleaseInfo, otherwise
    // reflection or the cast throws.
    info = (ReleaseInfo) releaseInfoClass.getDeclaredConstructor().newInstance();
  }

  private String[][] getItems() {
    // String.valueOf turns a null build date into "null".
    return new String[][] {
        {"Project", info.getProject()},
        {"Version", info.getVersion()},
        {"Build number", info.getBuildNumber()},
        {"Build revision", info.getBuildRevision()},
        {"Build date", String.valueOf(info.getBuildDate())},
        {"Build time stamp", info.getBuildTimeStamp()},
        {"Build host", info.getBuildHost()},
        {"Company", info.getCompany()},
        {"Copyright", info.getCopyright()},
        {"Mail", info.getMail()},
        {"Home", info.getHome()}};
  }

  /**
   * Prints one "name: value" line per item to standard output.
   */
  public void showText() {
    String[][] items = getItems();
    for (int i = 0; i < items.length; i++) {
      System.out.println(items[i][0] + ": " + items[i][1]);
    }
  }

  /**
   * Opens a window that lists the items.
   */
  public void showInfo() {
    // Swing components are built on the event dispatch thread, so showInfo returns before the
    // window appears.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        JTable table = new JTable(getItems(), new String[] {"Name", "Value"});
        table.setEnabled(false);
        JFrame frame = new JFrame(info.getProject() + " " + info.getVersion());
        // Closing the window disposes it without ending the JVM.
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.add(new JScrollPane(table));
        frame.setSize(520, 260);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
      }
    });
  }
}
