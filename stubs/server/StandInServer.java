// STAND-IN for the application servers, which are not part of this project (see the class comment).
package server;

import com.beltavia.tm.model.Chunk;
import com.beltavia.tm.model.IRConfiguration;
import com.beltavia.tm.model.IRTaxManagerServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import unnamed.FileHashes;

/**
 * STAND-IN for the application servers, which are not part of this project. It serves the module
 * archives of one folder, laid out as {@code <folder>/<year><type>/<name>/<version>.zip}:
 * <ul>
 *   <li>over RMI, an IRTaxManagerServer whose configuration names the newest version and hands out
 *       its archive in chunks (the members the loader calls; all others throw);</li>
 *   <li>over HTTPS, {@code /config/getModuleVersion} and {@code /config/getModule}.</li>
 * </ul>
 * Usage: {@code StandInServer <archives> <rmiPort> [<httpsPort> <keystore.p12> <password>]}, on
 * this machine only.
 */
public final class StandInServer {

  private static final int CHUNK_SIZE = 64 * 1024;

  private final File archives;
  private InputStream openModule;
  private long openOffset;

  public StandInServer(File archives) {
    this.archives = archives;
  }

  public static void main(String[] args) throws Exception {
    StandInServer server = new StandInServer(new File(args[0]));
    server.startRmi(Integer.parseInt(args[1]));
    System.out.println("RMI stand-in on localhost:" + args[1]);
    if (args.length > 4) {
      server.startHttps(Integer.parseInt(args[2]), new File(args[3]), args[4]);
      System.out.println("HTTPS stand-in on localhost:" + args[2]);
    }
  }

  /** creates a registry on the port and binds the server under its registered name */
  public Registry startRmi(int port) throws RemoteException {
    System.setProperty("java.rmi.server.hostname", "localhost");
    Object server = Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {IRTaxManagerServer.class, IRConfiguration.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "getConfiguration":
              return proxy;
            case "getCurrentVersion":
              return currentVersion((String) args[0], (String) args[1], (String) args[2]);
            case "openModule":
              return openModule((String) args[0], (String) args[1], (String) args[2], (String) args[3]);
            case "getChunk":
              return nextChunk();
            case "closeModule":
              closeModule();
              return null;
            default:
              throw new UnsupportedOperationException(method.getName());
          }
        });
    UnicastRemoteObject.exportObject((IRTaxManagerServer) server, 0);
    Registry registry = LocateRegistry.createRegistry(port);
    registry.rebind(IRTaxManagerServer.REGISTERED_NAME, (IRTaxManagerServer) server);
    return registry;
  }

  /** serves the REST calls over TLSv1.2 with the key in the PKCS12 keystore */
  public HttpsServer startHttps(int port, File keystore, String password) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) {
      ks.load(in, password.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, password.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLSv1.2");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    https.createContext("/config/getModuleVersion", exchange -> {
      String version = currentVersion(header(exchange, "moduleName"),
          header(exchange, "moduleType"), header(exchange, "moduleYear"));
      send(exchange, (version + "\n").getBytes(StandardCharsets.UTF_8));
    });
    https.createContext("/config/getModule", exchange -> {
      File zip = archive(header(exchange, "moduleName"), header(exchange, "moduleType"),
          header(exchange, "moduleYear"), header(exchange, "version"));
      byte[] body = Files.readAllBytes(zip.toPath());
      try (InputStream in = new FileInputStream(zip)) {
        exchange.getResponseHeaders().set("sha256", FileHashes.sha256(in));
      } catch (java.security.NoSuchAlgorithmException ex) {
        throw new IOException(ex);
      }
      send(exchange, body);
    });
    https.start();
    return https;
  }

  private static String header(HttpExchange exchange, String name) {
    return exchange.getRequestHeaders().getFirst(name);
  }

  private static void send(HttpExchange exchange, byte[] body) throws IOException {
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private File archive(String name, String type, String year, String version) {
    return new File(new File(new File(archives, year + type), name), version + ".zip");
  }

  /** the newest version of the module's archives, comparing the numeric parts in turn */
  String currentVersion(String name, String type, String year) throws IOException {
    String[] zips = new File(new File(archives, year + type), name).list((dir, f) -> f.endsWith(".zip"));
    if (zips == null || zips.length == 0) {
      throw new IOException("no archive of module " + year + type + "/" + name);
    }
    return Arrays.stream(zips).map(f -> f.substring(0, f.length() - ".zip".length()))
        .max((a, b) -> Arrays.compare(numbers(a), numbers(b))).get();
  }

  private static int[] numbers(String version) {
    return Arrays.stream(version.split("\\D+")).filter(s -> !s.isEmpty())
        .mapToInt(Integer::parseInt).toArray();
  }

  private synchronized long openModule(String name, String type, String year, String version)
      throws IOException {
    closeModule();
    File zip = archive(name, type, year, version);
    openModule = new FileInputStream(zip);
    openOffset = 0;
    return zip.length();
  }

  private synchronized Chunk nextChunk() throws IOException {
    Chunk chunk = new Chunk();
    chunk.offset = openOffset;
    byte[] buf = new byte[CHUNK_SIZE];
    int n = openModule.readNBytes(buf, 0, buf.length);
    chunk.data = Arrays.copyOf(buf, n);
    openOffset += n;
    chunk.haveMoreData = openModule.available() > 0;
    return chunk;
  }

  private synchronized void closeModule() throws IOException {
    if (openModule != null) {
      openModule.close();
      openModule = null;
    }
  }
}
