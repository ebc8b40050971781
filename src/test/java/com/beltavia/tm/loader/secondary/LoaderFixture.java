/*
 * Builds on-disk fixtures for the loader tests in a given folder: an app.xml properties file that
 * names the demo module and its configurations, local configuration files, installed module jars,
 * and zipped module archives, one of them with damaged data. It also captures the messages that
 * AppLoader logs during an action, and it finds dialogs and components and runs code on the event
 * thread for tests that drive the Swing chooser. appXml changes the JVM-wide app.xml.path
 * property, so every test calls it before creating its AppLoader.
 */
package com.beltavia.tm.loader.secondary;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** Test helper: app.xml, configurations and demo modules in a folder, and Swing look-ups. */
final class LoaderFixture {

  /**
   * This is MODULE_BASE "1" joined with MODULE_TYPE "D", then MODULE_NAME "Demo", as appXml writes
   * them. installJar and archive place their files beneath this path.
   */
  static final String MODULE_ROOT = "1D/Demo";

  private LoaderFixture() {}

  /** writes app.xml for the demo module and points app.xml.path at it */
  static void appXml(File dir, File cache, String... configurations) throws IOException {
    Properties props = new Properties();
    props.setProperty("MODULE_BASE", "1");
    props.setProperty("MODULE_TYPE", "D");
    props.setProperty("MODULE_NAME", "Demo");
    props.setProperty("STARTUP_CLASS", "demo.Demo");
    props.setProperty("LOCAL_CACHE_FOLDER", cache.getAbsolutePath());
    // Configurations are stored as CONFIGURATION_0, CONFIGURATION_1 and so on, in argument order.
    // These indexes are the ones that -active_configuration:n selects in the tests.
    for (int i = 0; i < configurations.length; i++) {
      props.setProperty("CONFIGURATION_" + i, configurations[i]);
    }
    File appXml = new File(dir, "app.xml");
    try (OutputStream out = new FileOutputStream(appXml)) {
      props.storeToXML(out, null);
    }
    System.setProperty("app.xml.path", appXml.getAbsolutePath());
  }

  /** a local configuration file; a null lib location leaves the element out */
  static String localConfig(File dir, String name, File libLocation) throws IOException {
    File file = new File(dir, name);
    // A lib location such as /tmp/lib gives
    // <configuration><lib-location>/tmp/lib</lib-location></configuration>. A null location gives
    // only the empty configuration element.
    String body = libLocation == null ? "" : "<lib-location>" + libLocation.getAbsolutePath() + "</lib-location>";
    Files.writeString(file.toPath(), "<configuration>" + body + "</configuration>");
    return file.getAbsolutePath();
  }

  /** the demo module's jar, holding the compiled stubs/demo/Demo class */
  static byte[] demoJar() throws IOException {
    return zip("demo/Demo.class", classBytes());
  }

  private static byte[] classBytes() throws IOException {
    // The compiled demo class must be on the test class path. Otherwise the stream is null and
    // readAllBytes fails.
    try (InputStream in = LoaderFixture.class.getResourceAsStream("/demo/Demo.class")) {
      return in.readAllBytes();
    }
  }

  /** lays out lib/1D/Demo/version/bin/Demo.jar */
  static File installJar(File lib, String version) throws IOException {
    File jar = new File(lib, MODULE_ROOT + "/" + version + "/bin/Demo.jar");
    // mkdirs creates the version and bin folders. For example, version "1.10.0" gives
    // lib/1D/Demo/1.10.0/bin/Demo.jar.
    jar.getParentFile().mkdirs();
    Files.write(jar.toPath(), demoJar());
    return jar;
  }

  /** a module archive archives/1D/Demo/version.zip holding bin/Demo.jar */
  static File archive(File archives, String version) throws IOException {
    File zip = new File(archives, MODULE_ROOT + "/" + version + ".zip");
    zip.getParentFile().mkdirs();
    Files.write(zip.toPath(), zip("bin/Demo.jar", demoJar()));
    return zip;
  }

  /** archive() with its entry's data made unreadable: an invalid deflate block type after the header */
  static File corruptArchive(File archives, String version) throws IOException {
    File zip = archive(archives, version);
    byte[] bytes = Files.readAllBytes(zip.toPath());
    // A zip local file header is 30 bytes long, and the name and extra field follow it, with their
    // lengths at offsets 26 and 28. This index is therefore the first byte of compressed data: 30
    // + 12 for "bin/Demo.jar" + 0 when there is no extra field gives 42. The value 0x07 sets the
    // final-block bit and block type 3, which deflate reserves. The lengths are read as single
    // bytes, which is enough for short names.
    bytes[30 + bytes[26] + bytes[28]] = 0x07;
    Files.write(zip.toPath(), bytes);
    return zip;
  }

  private static byte[] zip(String entry, byte[] content) throws IOException {
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    // Closing the stream finishes the entry and writes the central directory, so toByteArray must
    // come after the try block.
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      out.putNextEntry(new ZipEntry(entry));
      out.write(content);
    }
    return bytes.toByteArray();
  }

  static int freePort() throws IOException {
    // Port 0 lets the system pick a free port, and its number is returned after the socket is
    // closed.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** the SEVERE messages the AppLoader logs while the action runs */
  static List<String> severeLog(Runnable action) {
    List<String> messages = new ArrayList<>();
    Handler handler = new Handler() {
      @Override
      public void publish(LogRecord record) {
        // The handler keeps every record that reaches it, whatever its level, and stores only the
        // raw message.
        messages.add(record.getMessage());
      }

      @Override
      public void flush() {}

      @Override
      public void close() {}
    };
    Logger logger = Logger.getLogger(AppLoader.class.getName());
    logger.addHandler(handler);
    try {
      action.run();
    } finally {
      // Removing the handler in finally, even when the action fails an assertion, keeps handlers
      // from piling up on the shared logger across tests.
      logger.removeHandler(handler);
    }
    return messages;
  }

  /** waits for a showing dialog with this title */
  static JDialog showingDialog(String title) throws InterruptedException {
    // The loop polls 200 times with 50 ms pauses, about 10 seconds, before it gives up.
    for (int i = 0; i < 200; i++) {
      for (Window window : Window.getWindows()) {
        // isShowing skips dialogs that have been disposed or hidden, such as ones left over from
        // earlier tests with the same title.
        if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
          return (JDialog) window;
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no dialog " + title);
  }

  /** the first component of this type below the container */
  static <T> T find(Container container, Class<T> type) {
    // The search is depth-first in component order, so the first match found in an earlier branch
    // wins. It returns null when nothing matches.
    for (Component c : container.getComponents()) {
      if (type.isInstance(c)) {
        return type.cast(c);
      }
      if (c instanceof Container) {
        T found = find((Container) c, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  static void onEdt(Runnable action) throws Exception {
    // invokeAndWait blocks until the action has run on the event thread and rethrows its
    // exceptions wrapped in InvocationTargetException, so an assertion that fails inside the
    // action still fails the test.
    SwingUtilities.invokeAndWait(action);
  }
}
