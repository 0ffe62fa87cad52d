/*
 * Runs AppReleaseInfo's main in two ways. With -t it prints the release info to standard output;
 * here that output is captured. Without arguments it shows the same eleven entries in a window
 * that holds a table.
 */
package evnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The release info as text (-t) and in a window (needs a display, e.g. Xvfb). */
public class AppReleaseInfoTest {

  @Test
  public void showsText() throws Exception {
    // System.out is redirected to a buffer and restored in finally, even if main throws.
    PrintStream out = System.out;
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    System.setOut(new PrintStream(text, true));
    try {
      AppReleaseInfo.main(new String[] {"-t"});
    }
    finally {
      System.setOut(out);
    }
    String lines = text.toString();
    assertEquals(11, lines.split("\n").length);
    assertTrue(lines, lines.contains("Project: EvneTia\nVersion: TS-3.2.0\nBuild number: 1141\n"));
    assertTrue(lines, lines.contains("Home: http://www.acme-software.example\n"));
  }

  @Test
  public void showsWindow() throws Exception {
    // Swing components are read on the event thread via invokeAndWait. The window is found by its
    // title, and its table is read from the scroll pane that is the first content component. The
    // window is disposed after the table is taken from it.
    AppReleaseInfo.main(new String[0]);
    final JTable[] table = new JTable[1];
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        for (Frame frame : Frame.getFrames()) {
          if (frame.isVisible() && frame.getTitle().equals("EvneTia TS-3.2.0")) {
            table[0] = (JTable) ((JScrollPane) ((JFrame) frame).getContentPane().getComponent(0))
                .getViewport().getView();
            frame.dispose();
          }
        }
      }
    });
    assertEquals(11, table[0].getRowCount());
    // Row 2, column 1 holds the build number, the same value as the third line of the text output.
    assertEquals("1141", table[0].getValueAt(2, 1));
  }
}
