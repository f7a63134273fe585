/*
 * Each write starts a helper thread before MaterialFileWriter.writeToFile blocks on its modal
 * dialogs. Every 100 ms the thread finds each showing JDialog and, on the event thread, walks its
 * components. It approves a file chooser with the target file, or sets a JOptionPane to its last
 * option. Once writeToFile returns, the thread is interrupted and MaterialFileReader parses the
 * file, and assertSame compares it field by field. A last test feeds the reader plain text and
 * expects a FileReadException.
 */
package lordano.utils.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import lordano.core.Ellipsometry.Cauchy;
import lordano.core.Ellipsometry.CompoundBinaryMaterial;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.Wavelength;

/**
 * Material files written by MaterialFileWriter read back through MaterialFileReader. The writer's
 * save dialog gets the target file and its units dialog the defaults, as a user would answer.
 */
public class MaterialFileTest {

  /**
   * Three points at 400, 633 and 800 in wavelength unit 1, so the comparison covers more than one
   * row.
   */
  private static Tabular material() {
    Tabular mat = new Tabular();
    mat.add(new Wavelength(1, 400.0), new OptCnst(OptCnst.RI_O, 5.57, 0.387));
    mat.add(new Wavelength(1, 633.0), new OptCnst(OptCnst.RI_O, 3.88, 0.019));
    mat.add(new Wavelength(1, 800.0), new OptCnst(OptCnst.RI_O, 3.69, 0.007));
    mat.setName("Probe.mat");
    mat.setComment("probe");
    return mat;
  }

  /**
   * Depth first; a return inside a nested call ends only that level, so the outer loop goes on to
   * the remaining sibling components.
   */
  private static void answer(Container c, File target) {
    Component[] children = c.getComponents();
    for (int i = 0; i < children.length; i++) {
      if (children[i] instanceof JFileChooser) {
        ((JFileChooser) children[i]).setSelectedFile(target);
        ((JFileChooser) children[i]).approveSelection();
        return;
      }
      if (children[i] instanceof JOptionPane) {
        Object[] options = ((JOptionPane) children[i]).getOptions();
        ((JOptionPane) children[i]).setValue(options[options.length - 1]);
        return;
      }
      if (children[i] instanceof Container) {
        answer((Container) children[i], target);
      }
    }
  }

  /**
   * Writes through the writer's dialogs, answering them from a helper thread.
   */
  private static void write(Material mat, final int format, final File target) throws Exception {
    // Runs until interrupted; an interrupt during the 100 ms sleep, or an exception from
    // invokeAndWait, also ends it.
    Thread answering = new Thread() {
      public void run() {
        while (!isInterrupted()) {
          Window[] windows = Window.getWindows();
          for (int i = 0; i < windows.length; i++) {
            if (windows[i] instanceof JDialog && windows[i].isShowing()) {
              final JDialog d = (JDialog) windows[i];
              try {
                // Swing components must be touched on the event thread, so the search and the
                // answer run there, and this thread waits until they finish.
                SwingUtilities.invokeAndWait(new Runnable() {
                  public void run() {
                    answer(d.getContentPane(), target);
                  }
                });
              }
              catch (Exception e) {
                return;
              }
            }
          }
          try {
            Thread.sleep(100);
          }
          catch (InterruptedException e) {
            return;
          }
        }
      }
    };
    answering.start();
    try {
      // writeToFile blocks until the helper has answered every dialog it opens.
      assertTrue(new MaterialFileWriter(mat).writeToFile(format));
    }
    finally {
      // Interrupting in finally stops the helper even when the assertion fails, so it cannot
      // answer dialogs shown later in the run.
      answering.interrupt();
    }
  }

  /**
   * Compares the name, the point count, and each point's wavelength and both optical-constant
   * values within 1e-6.
   */
  private static void assertSame(Tabular expected, Tabular read) {
    assertEquals(expected.getName(), read.getName());
    assertEquals(expected.size(), read.size());
    for (int i = 0; i < expected.size(); i++) {
      assertEquals(expected.getWavelength(i).getValue(1), read.getWavelength(i).getValue(1), 1e-6);
      assertEquals(expected.getOC(i).getValue1(3), read.getOC(i).getValue1(3), 1e-6);
      assertEquals(expected.getOC(i).getValue2(3), read.getOC(i).getValue2(3), 1e-6);
    }
  }

  @Test
  public void tabularTextAndXmlReadBackEqual() throws Exception {
    Tabular mat = material();
    // createTempFile adds random characters to the prefix, so the material read back from the text
    // file gets a name that the test only learns at run time.
    File text = File.createTempFile("Probe", ".mat");
    File xml = File.createTempFile("Probe", ".xml");
    try {
      write(mat, MaterialFileWriter.TFC_OUTPUT, text);
      Tabular read = (Tabular) new MaterialFileReader().readMaterialFile(text);
      // the tabular text has no name of its own: the material is named after the file
      mat.setName(text.getName());
      assertSame(mat, read);

      // The name is restored before the XML write because the XML keeps the material's own name,
      // unlike the text form.
      mat.setName("Probe.mat");
      write(mat, MaterialFileWriter.XML_OUTPUT, xml);
      assertSame(mat, (Tabular) new MaterialFileReader().readMaterialFile(xml));
    }
    finally {
      text.delete();
      xml.delete();
    }
  }

  @Test
  public void compoundBinaryXmlKeepsConstituents() throws Exception {
    // Void at composition 0 and a Cauchy with N0 = 2 at 100, mixed half and half
    CompoundBinaryMaterial mat = new CompoundBinaryMaterial();
    mat.addPoint(new Cauchy(1, 2.0, 0.0, 0.0), 100.0);
    mat.setVf(50.0);
    mat.setName("Binary.xml");
    File xml = File.createTempFile("Binary", ".xml");
    try {
      write(mat, MaterialFileWriter.XML_OUTPUT, xml);
      CompoundBinaryMaterial read = (CompoundBinaryMaterial) new MaterialFileReader().readMaterialFile(xml);
      Wavelength wl = new Wavelength(1, 633.0);
      // At volume fraction 50 of 100, the expected 1.5 lies midway between void's 1 and the
      // Cauchy's 2.
      assertEquals(1.5, read.calOC(wl).getValue1(3), 1e-6);
    }
    finally {
      xml.delete();
    }
  }

  @Test
  public void unknownFileIsUnsupportedFormat() throws Exception {
    File f = File.createTempFile("unknown", ".txt");
    try {
      // The writer is closed before reading, so the text is flushed to disk.
      FileWriter w = new FileWriter(f);
      w.write("some notes\nnothing like a material\n");
      w.close();
      new MaterialFileReader().readMaterialFile(f);
      // fail throws an AssertionError, which the FileReadException catch below does not catch, so
      // a file that reads as a material fails the test.
      fail("an unknown file must not read as a material");
    }
    catch (FileReadException e) {
      assertTrue(e.getInfo().startsWith("Unsupported Format"));
    }
    finally {
      f.delete();
    }
  }
}
