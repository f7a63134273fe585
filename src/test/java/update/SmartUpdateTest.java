/*
 * Builds a temporary update source holding update.zip and version.txt, and runs
 * SmartUpdate.processUpdate against it with headless mode on. When the source version equals the
 * running one, nothing is installed. A version of 99.0 counts as newer, and the zip entry is then
 * extracted into the working directory. A zip whose entry path starts with ../ must raise
 * LordaNoException and create no file in the parent directory.
 */
package update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.Version;

import org.junit.Test;

/** An update check against a local update source. */
public class SmartUpdateTest {

  @Test
  public void installsOnlyANewerVersion() throws Exception {
    Handler.instance().setHeadlessMode(true);
    File source = Files.createTempDirectory("updates").toFile();
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(source, "update.zip")));
    zip.putNextEntry(new ZipEntry("update-marker.txt"));
    zip.write("new".getBytes());
    zip.close();
    UpdateSettings settings = new UpdateSettings();
    settings.setSource(source.getPath());
    SmartUpdate update = new SmartUpdate(false);
    update.setSettings(settings);
    // The extracted entry is expected at the top of the working directory.
    File marker = new File(System.getProperty("user.dir"), "update-marker.txt");
    File escape = new File(new File(System.getProperty("user.dir")).getParentFile(), "update-escape.txt");
    try {
      Files.write(new File(source, "version.txt").toPath(), Version.getVersion().getBytes());
      assertFalse(update.processUpdate());
      assertFalse(marker.exists());
      // Only version.txt changes; the same zip is now installed.
      Files.write(new File(source, "version.txt").toPath(), "99.0".getBytes());
      assertTrue(update.processUpdate());
      assertTrue(marker.exists());

      // an entry that climbs out of the working directory is refused
      zip = new ZipOutputStream(new FileOutputStream(new File(source, "update.zip")));
      zip.putNextEntry(new ZipEntry("../update-escape.txt"));
      zip.write("new".getBytes());
      zip.close();
      // fail throws an AssertionError, which the LordaNoException catch does not catch, so an
      // update that succeeds fails the test.
      try {
        update.processUpdate();
        fail("installed");
      }
      catch (LordaNoException e) {
        assertFalse(escape.exists());
      }
    }
    finally {
      // Removes the files written into the working directory and its parent, so a later run starts
      // without them.
      escape.delete();
      marker.delete();
      Handler.instance().setHeadlessMode(false);
    }
  }
}
