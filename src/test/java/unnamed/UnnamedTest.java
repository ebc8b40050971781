/*
 * Checks Base64 padding and round trips, and where ExecutionEnvironment.getInstallDir places a
 * class: at its classes folder, or at the folder that holds its jar.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnnamedTest {

  @Test
  void base64RoundTripPadsShortBlocks() {
    // One input byte gives two characters and "==", two bytes give one "=", and three bytes need
    // no padding.
    assertEquals("AQ==", Base64.encode(new byte[] {1}));
    assertEquals("AQI=", Base64.encode(new byte[] {1, 2}));
    assertEquals("AQID", Base64.encode(new byte[] {1, 2, 3}));
    // Inputs with -1 check that bytes with the high bit set come back unchanged.
    for (byte[] input : new byte[][] {{-1}, {-1, 0}, {-1, 0, 127}}) {
      assertArrayEquals(input, Base64.decode(Base64.encode(input)));
    }
  }

  @Test
  void installDirOfAClassesFolderIsItsRoot() {
    File classes = new File(ExecutionEnvironment.class.getProtectionDomain().getCodeSource().getLocation().getPath());
    assertEquals(classes.getAbsolutePath(), ExecutionEnvironment.getInstallDir(ExecutionEnvironment.class));
  }

  @Test
  void installDirOfAJarIsItsFolder(@TempDir File dir) throws Exception {
    File jar = new File(dir, "demo.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
         InputStream in = getClass().getResourceAsStream("/demo/Demo.class")) {
      out.putNextEntry(new ZipEntry("demo/Demo.class"));
      out.write(in.readAllBytes());
    }
    // A null parent makes Demo load from the jar, not from the test class path, so its code source
    // is the jar file.
    try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
      assertEquals(dir.getAbsolutePath(), ExecutionEnvironment.getInstallDir(loader.loadClass("demo.Demo")));
    }
  }
}
