package com.beltavia.tm.loader.secondary;

import static com.beltavia.tm.loader.secondary.LoaderFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import server.StandInServer;

class RmiLoadTest {

  @TempDir
  static File archives;
  static Registry registry;
  static String configuration;

  @TempDir
  File dir;

  @BeforeAll
  static void startServer() throws Exception {
    archive(archives, "1.9.0");
    archive(archives, "2.0.0");
    int port = freePort();
    registry = new StandInServer(archives).startRmi(port);
    configuration = "rmi:localhost:" + port;
  }

  @AfterAll
  static void stopServer() throws Exception {
    // Force-unexporting the registry releases its port even while calls are pending.
    UnicastRemoteObject.unexportObject(registry, true);
  }

  @Test
  void downloadsTheNewestVersionOnceWithAProgressDialog() throws Exception {
    File cache = new File(dir, "cache");
    appXml(dir, cache, configuration);
    List<Dimension> shown = new ArrayList<>();
    // The listener sees window events of every window. It runs on the event thread, so a failed
    // assertion there does not reach the test directly, but the dialog is then left out of shown.
    AWTEventListener listener = event -> {
      if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof ProgressDialog) {
        ProgressDialog pd = (ProgressDialog) event.getSource();
        assertNotNull(find(pd, JProgressBar.class));
        shown.add(pd.getSize());
      }
    };
    Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.WINDOW_EVENT_MASK);
    AppLoader loader = new AppLoader(false);
    try {
      assertTrue(loader.loadApplication(new String[0]));
    } finally {
      Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
    }
    File version = new File(cache, MODULE_ROOT + "/2.0.0");
    assertEquals(new File(version, "bin/Demo.jar").getCanonicalFile(), loader.getAppMainJarFile().getCanonicalFile());
    assertFalse(new File(version, "module.incomplete").exists());
    // Exactly one progress dialog opens, with a real size, even though the loader is not
    // interactive.
    assertEquals(1, shown.size());
    assertTrue(shown.get(0).width > 0 && shown.get(0).height > 0);

    // a reinstall would prune this file with the old folder
    File kept = new File(version, "kept");
    assertTrue(kept.createNewFile());
    // The second loader uses the same app.xml and cache.
    assertTrue(new AppLoader(false).loadApplication(new String[0]));
    assertTrue(kept.exists());
  }

  @Test
  void keepsOnlyTheNewestTwoVersions() throws Exception {
    File cache = new File(dir, "cache");
    // Together with the downloaded 2.0.0 the cache holds three versions, so 1.0.0 is expected to
    // go.
    installJar(cache, "1.0.0");
    installJar(cache, "1.1.0");
    appXml(dir, cache, configuration);
    assertTrue(new AppLoader(false).loadApplication(new String[0]));
    assertEquals(Set.of("1.1.0", "2.0.0"), Set.of(new File(cache, MODULE_ROOT).list()));
  }

  @Test
  void aCorruptArchiveInstallsNothing() throws Exception {
    // Version 3.0.0 is newer than 2.0.0, so the loader fetches it. The archive is deleted in
    // finally because the archive folder is shared.
    File zip = corruptArchive(archives, "3.0.0");
    File cache = new File(dir, "cache");
    appXml(dir, cache, configuration);
    try {
      assertFalse(new AppLoader(false).loadApplication(new String[0]));
      assertTrue(new File(cache, MODULE_ROOT + "/3.0.0/module.incomplete").exists());
    } finally {
      zip.delete();
    }
  }

  @Test
  void reportsAServerThatDoesNotAnswerOrABadPort() throws Exception {
    int port = freePort();
    // Nothing listens on the free port, and the second configuration has a port that is not a
    // number.
    appXml(dir, new File(dir, "cache"), "rmi:localhost:" + port, "rmi:localhost:port");
    List<String> log = severeLog(() -> assertFalse(new AppLoader(false).loadApplication(new String[0])));
    assertEquals(1, log.size());
    // Only the start of the message is compared, with the third value left empty, so the test does
    // not depend on that value.
    String expected = Messages.getMessage("server.connection.failed", "localhost", port, "");
    assertTrue(log.get(0).startsWith(Messages.getMessage("fatal.error") + " - " + expected), log.get(0));

    log = severeLog(() -> assertFalse(new AppLoader(false).loadApplication(new String[] {"-active_configuration:1"})));
    assertEquals(List.of(Messages.getMessage("fatal.error") + " - " + Messages.getMessage("bad.remote.configuration")), log);
  }
}
