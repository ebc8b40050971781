package com.beltavia.tm.loader.secondary;

import static com.beltavia.tm.loader.secondary.LoaderFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import server.StandInServer;

class RestLoadTest {

  @TempDir
  static File archives;
  static File keystore;
  static HttpsServer https;
  static String configuration;

  @TempDir
  File dir;

  @BeforeAll
  static void startServer() throws Exception {
    archive(archives, "2.0.0");
    keystore = new File(archives, "server.p12");
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
        "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit")
        .inheritIO().start();
    assertEquals(0, keytool.waitFor());
    // The same keystore also serves as trust store, so the client accepts the self-signed
    // certificate. These JVM-wide properties only take effect if the default SSL context has not
    // been created yet.
    System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    int port = freePort();
    https = new StandInServer(archives).startHttps(port, keystore, "changeit");
    // The configuration is only the base URL. The /login test shows that request paths are
    // appended to it.
    configuration = "https://localhost:" + port;
  }

  @AfterAll
  static void stopServer() {
    https.stop(0);
  }

  private File load(String configuration, boolean expected) throws Exception {
    appXml(dir, new File(dir, "cache"), configuration);
    AppLoader loader = new AppLoader(false);
    assertEquals(expected, loader.loadApplication(new String[0]));
    // The jar is returned only when the load is expected to succeed.
    return expected ? loader.getAppMainJarFile() : null;
  }

  @Test
  void downloadsVerifiesAndUnpacksTheModule() throws Exception {
    File jar = load(configuration, true);
    // The archive's bin/Demo.jar is unpacked under cache/1D/Demo/2.0.0.
    assertEquals(new File(dir, "cache/" + MODULE_ROOT + "/2.0.0/bin/Demo.jar").getCanonicalFile(), jar.getCanonicalFile());
    assertTrue(jar.isFile());
  }

  @Test
  void aChecksumMismatchInstallsNothing() throws Exception {
    int port = freePort();
    // A separate server on its own port sends the real archive, but with a sha256 header of 64
    // zeros, which cannot match the data.
    HttpsServer wrong = new StandInServer(archives).startHttps(port, keystore, "changeit");
    wrong.removeContext("/config/getModule");
    wrong.createContext("/config/getModule", exchange -> {
      byte[] body = Files.readAllBytes(new File(archives, MODULE_ROOT + "/2.0.0.zip").toPath());
      exchange.getResponseHeaders().set("sha256", "0".repeat(64));
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    try {
      load("https://localhost:" + port, false);
      // After the mismatch, not even the version folder may be left in the cache.
      assertFalse(new File(dir, "cache/" + MODULE_ROOT + "/2.0.0").exists());
    } finally {
      wrong.stop(0);
    }
  }

  @Test
  void aCorruptArchiveInstallsNothing() throws Exception {
    // Version 3.0.0 becomes the newest on the shared server, so the loader fetches it. The archive
    // is deleted in finally so that 2.0.0 is the newest again for other tests.
    File zip = corruptArchive(archives, "3.0.0");
    try {
      load(configuration, false);
      assertTrue(new File(dir, "cache/" + MODULE_ROOT + "/3.0.0/module.incomplete").exists());
    } finally {
      zip.delete();
    }
  }

  @Test
  void downloadsThroughTheProxyOfThePreferences() throws Exception {
    List<String> requests = new CopyOnWriteArrayList<>();
    List<String> logins = new CopyOnWriteArrayList<>();
    // Requests under /login get a 401 with a Basic challenge. Each request records its
    // Authorization header, or "null" when there is none.
    https.createContext("/login/config/getModuleVersion", exchange -> {
      logins.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
      exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"modules\"");
      exchange.sendResponseHeaders(401, -1);
      exchange.close();
    });
    // The user's own proxy settings are saved here and put back by restore afterwards.
    Preferences prefs = Preferences.userRoot().node("DrTax");
    String host = prefs.get("key.proxy.host", null);
    String port = prefs.get("key.proxy.port", null);
    String user = prefs.get("key.proxy.user", null);
    try (ServerSocket proxy = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
      Thread relay = new Thread(() -> relay(proxy, requests));
      // The thread is a daemon so that a blocked accept does not keep the JVM running. Closing the
      // proxy socket ends the relay loop through its exception.
      relay.setDaemon(true);
      relay.start();
      prefs.put("key.proxy.host", "localhost");
      prefs.putInt("key.proxy.port", proxy.getLocalPort());
      prefs.put("key.proxy.user", "proxy-user");
      assertTrue(load(configuration, true).exists());
      // a server that asks for a login is not handed the proxy's credentials
      load(configuration + "/login", false);
    } finally {
      restore(prefs, "key.proxy.host", host);
      restore(prefs, "key.proxy.port", port);
      restore(prefs, "key.proxy.user", user);
      https.removeContext("/login/config/getModuleVersion");
    }
    // Every request to /login arrived without an Authorization header.
    assertEquals(List.of("null"), logins.stream().distinct().toList());
    String target = configuration.substring("https://".length());
    // the version requests and the download all tunnel through the proxy
    assertTrue(requests.size() >= 3, requests.toString());
    // Every request line was a CONNECT to the server's host:port, for example "CONNECT
    // localhost:50123".
    assertEquals(List.of("CONNECT " + target), requests.stream().distinct().toList());
  }

  private static void restore(Preferences prefs, String key, String value) {
    // A null value means the key was absent before the test, so it is removed rather than stored.
    if (value == null) {
      prefs.remove(key);
    } else {
      prefs.put(key, value);
    }
  }

  /** a plain HTTP CONNECT proxy: records each request line, then relays bytes both ways */
  private static void relay(ServerSocket proxy, List<String> requests) {
    // Connections are accepted one after another. The pump threads carry the data, so the loop
    // goes back to accept at once.
    try {
      while (true) {
        Socket client = proxy.accept();
        InputStream in = client.getInputStream();
        StringBuilder head = new StringBuilder();
        // The request head is read byte by byte up to the blank line, so no byte of the tunnel is
        // consumed.
        while (!head.toString().endsWith("\r\n\r\n")) {
          head.append((char) in.read());
        }
        // A line such as "CONNECT localhost:50123 HTTP/1.1" gives the method and the target.
        String[] line = head.toString().split(" ");
        requests.add(line[0] + " " + line[1]);
        String[] target = line[1].split(":");
        Socket server = new Socket(target[0], Integer.parseInt(target[1]));
        // The 200 reply tells the client that the tunnel is open. After it, the TLS bytes are
        // copied in both directions unchanged.
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        pump(in, server.getOutputStream());
        pump(server.getInputStream(), client.getOutputStream());
      }
    } catch (Exception closed) {
      // the test closed the proxy
    }
  }

  private static void pump(InputStream from, OutputStream to) {
    Thread t = new Thread(() -> {
      // Both streams close when copying ends or fails, which also ends the other direction once
      // its socket is closed.
      try (from; to) {
        from.transferTo(to);
      } catch (Exception ignore) {
      }
    });
    t.setDaemon(true);
    t.start();
  }
}
