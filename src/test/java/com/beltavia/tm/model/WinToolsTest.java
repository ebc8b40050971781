/*
 * Checks that WinTools returns false, null or a fixed message when the system is not Windows. It
 * also checks that, with os.name set to Windows, it reports the native library as not loadable.
 */
package com.beltavia.tm.model;

import static org.junit.jupiter.api.Assertions.*;

import com.beltavia.tm.loader.secondary.Messages;

import org.junit.jupiter.api.Test;

class WinToolsTest {

  @Test
  void doesNothingOffWindows() {
    assertFalse(WinTools.shellExecute("notepad"));
    assertFalse(WinTools.isTerminalServerSession());
    assertFalse(WinTools.isWindowsServer());
    assertNull(WinTools.getRegistryString(WinTools.HKEY_CURRENT_USER, "Software", "x"));
    assertEquals("Shell commands can only be run on Windows.", WinTools.shellExecuteAndWait("dir"));
  }

  @Test
  void reportsTheMissingNativeLibraryOnWindows() {
    String osName = System.getProperty("os.name");
    // os.name is changed only for this call and restored in finally, so later tests see the real
    // system again.
    System.setProperty("os.name", "Windows 10");
    try {
      assertEquals(Messages.getMessage("shellexecute.error.loading.native.library"),
          WinTools.shellExecuteAndWait("dir"));
    } finally {
      System.setProperty("os.name", osName);
    }
  }
}
