/*
 * Drives AppLoader against local configurations in temporary folders. The tests cover choosing the
 * newest installed version that has no module.incomplete marker and starting its startup class
 * with the given arguments, selecting a configuration with -active_configuration, the interactive
 * chooser with its remembered choice and cancel, and error reporting through the log or a dialog.
 */
package com.beltavia.tm.loader.secondary;

import static com.beltavia.tm.loader.secondary.LoaderFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalLoadTest {

  @TempDir
  File dir;

  @Test
  void newestCompleteVersionIsLoadedAndStarts() throws Exception {
    File lib = new File(dir, "lib");
    installJar(lib, "1.9.0");
    File expected = installJar(lib, "1.10.0");
    installJar(lib, "1.11.0");
    // The marker makes 1.11.0 count as unfinished, so 1.10.0 is expected. It ranks above 1.9.0
    // only when versions are compared by number, because as text "1.9.0" sorts after "1.10.0".
    new File(lib, MODULE_ROOT + "/1.11.0/module.incomplete").createNewFile();
    appXml(dir, new File(dir, "cache"), localConfig(dir, "local.xml", lib));

    AppLoader loader = new AppLoader(false);
    assertTrue(loader.loadApplication(new String[] {"a", "b"}));
    File jar = loader.getAppMainJarFile();
    assertEquals(expected.getCanonicalFile(), jar.getCanonicalFile());
    assertEquals("demo.Demo", loader.getStartupClass());
    assertArrayEquals(new String[] {"a", "b"}, loader.getAppArguments());

    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // The platform loader is used as parent so that Demo is loaded from the jar and not from the
    // test class path, which also holds demo/Demo.class.
    try (URLClassLoader cl = new URLClassLoader(new URL[] {jar.toURI().toURL()}, ClassLoader.getPlatformClassLoader())) {
      System.setOut(new PrintStream(printed, true));
      cl.loadClass(loader.getStartupClass()).getMethod("main", String[].class)
          .invoke(null, (Object) loader.getAppArguments());
    } finally {
      // System.out is restored even if the invoke fails, so later tests print normally again.
      System.setOut(out);
    }
    // trim removes the line separator that println adds.
    assertEquals("Demo started with [a, b]", printed.toString().trim());
  }

  @Test
  void activeConfigurationArgumentSkipsTheChooser() throws Exception {
    File lib = new File(dir, "lib");
    File expected = installJar(lib, "1.0.0");
    // The first configuration points at a lib folder that does not exist, and index 1 selects the
    // second. An interactive loader that showed the chooser would block until the 20-second
    // timeout, so passing shows that the chooser was skipped.
    appXml(dir, new File(dir, "cache"), localConfig(dir, "empty.xml", new File(dir, "none")),
        localConfig(dir, "local.xml", lib));

    AppLoader loader = new AppLoader(true);
    assertTimeoutPreemptively(Duration.ofSeconds(20),
        () -> assertTrue(loader.loadApplication(new String[] {"-active_configuration:1"})));
    assertEquals(expected.getCanonicalFile(), loader.getAppMainJarFile().getCanonicalFile());
  }

  @Test
  void chooserListsRemembersAndCancels() throws Exception {
    File lib = new File(dir, "lib");
    installJar(lib, "1.0.0");
    // The server entry is only listed. Neither run of the chooser loads it, because the first
    // picks index 1 and the second is cancelled.
    appXml(dir, new File(dir, "cache"), localConfig(dir, "a.xml", lib), localConfig(dir, "b.xml", lib),
        "rmi:localhost:1099");
    // The chooser remembers its choice per startup class under TMLoader. The node is removed first
    // so nothing remembered from an earlier run affects the preselection.
    Preferences prefs = Preferences.userRoot().node("TMLoader").node("demo.Demo");
    try {
      prefs.removeNode();
      AppLoader loader = new AppLoader(true);
      // loadApplication blocks until the chooser is answered, so it runs on another thread while
      // this thread operates the dialog.
      CompletableFuture<Boolean> loaded = CompletableFuture.supplyAsync(() -> loader.loadApplication(new String[0]));
      JDialog dialog = showingDialog(Messages.getMessage("multi.config"));
      JComboBox<?> choices = find(dialog, JComboBox.class);
      onEdt(() -> {
        assertEquals(List.of("0: Local a.xml", "1: Local b.xml", "2: Server localhost:1099"),
            Arrays.asList(((JOptionPane) find(dialog, JOptionPane.class)).getSelectionValues()));
        // With no remembered choice, the first entry is preselected.
        assertEquals("0: Local a.xml", choices.getSelectedItem());
        choices.setSelectedItem("1: Local b.xml");
        button(dialog, "OptionPane.okButtonText").doClick();
      });
      assertTrue(loaded.get());
      assertEquals(List.of("-active_configuration:1"), Arrays.asList(loader.getAppArguments()));
      // The node is fetched again because the one removed above can no longer be used.
      prefs = Preferences.userRoot().node("TMLoader").node("demo.Demo");
      assertEquals(1, prefs.getInt("LastConfiguration", -1));

      AppLoader again = new AppLoader(true);
      loaded = CompletableFuture.supplyAsync(() -> again.loadApplication(new String[0]));
      JDialog second = showingDialog(Messages.getMessage("multi.config"));
      onEdt(() -> {
        // The second chooser preselects the index stored from the first run.
        assertEquals("1: Local b.xml", find(second, JComboBox.class).getSelectedItem());
        button(second, "OptionPane.cancelButtonText").doClick();
      });
      // Cancelling the chooser makes loadApplication return false.
      assertFalse(loaded.get());
    } finally {
      prefs.removeNode();
    }
  }

  private static JButton button(java.awt.Container container, String textKey) {
    for (java.awt.Component c : container.getComponents()) {
      // Buttons are matched by the look-and-feel text for the key, so the search works in any
      // locale.
      if (c instanceof JButton && UIManager.getString(textKey).equals(((JButton) c).getText())) {
        return (JButton) c;
      }
      if (c instanceof java.awt.Container && button((java.awt.Container) c, textKey) != null) {
        return button((java.awt.Container) c, textKey);
      }
    }
    return null;
  }

  @Test
  void errorsAreLoggedWhenNotInteractive() throws Exception {
    File missing = new File(dir, "missing.xml");
    File noLib = new File(localConfig(dir, "nolib.xml", null));
    // Each row pairs an argument with the detail that should follow the fatal-error text. The
    // empty argument uses an app.xml path that does not exist. The other rows select index 5 of
    // three configurations, a missing file, and a file without a lib location.
    String[][] cases = {
      {"", Messages.getMessage("missing.app.ini")},
      {"-active_configuration:5", "Missing configuration 5"},
      {"-active_configuration:1", Messages.getMessage("missing.config.file", missing.getPath())},
      {"-active_configuration:2", Messages.getMessage("config.file.format.error")},
    };
    for (String[] c : cases) {
      if (c[0].isEmpty()) {
        System.setProperty("app.xml.path", new File(dir, "nowhere/app.xml").getPath());
      } else {
        appXml(dir, new File(dir, "cache"), "unused.xml", missing.getPath(), noLib.getPath());
      }
      AppLoader loader = new AppLoader(false);
      List<String> log = severeLog(() -> assertFalse(loader.loadApplication(new String[] {c[0]})));
      // Each failure is expected to log exactly one message, made of the fatal-error text, " - "
      // and the detail.
      assertEquals(List.of(Messages.getMessage("fatal.error") + " - " + c[1]), log);
    }
  }

  @Test
  void errorIsShownInADialogWhenInteractive() throws Exception {
    System.setProperty("app.xml.path", new File(dir, "nowhere/app.xml").getPath());
    // loadApplication returns false here before the dialog is found, so the error dialog does not
    // keep the call waiting.
    assertFalse(new AppLoader(true).loadApplication(new String[0]));
    JDialog dialog = showingDialog(Messages.getMessage("fatal.error"));
    onEdt(() -> {
      assertEquals(Messages.getMessage("missing.app.ini"), find(dialog, JOptionPane.class).getMessage());
      // The dialog is disposed so it does not match showingDialog in later tests.
      dialog.dispose();
    });
  }
}
