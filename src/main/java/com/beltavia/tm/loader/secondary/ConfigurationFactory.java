package com.beltavia.tm.loader.secondary;

import com.beltavia.tm.exceptions.ConfigurationException;
import com.beltavia.tm.model.IRConfiguration;
import com.beltavia.tm.model.IRTaxManagerServer;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.SwingUtilities;

/**
 * a factory locating module jar files, either from a local configuration, an RMI server or a REST
 * server<br>
 * <br>
 * The configuration should be setup through a call to configure. Then the modules can be found by
 * a call to findModule <b>Note:</b> this class is a <B>singleton</B>
 */
public final class ConfigurationFactory {
  /** our logger */
  private static final Logger logger = Logger.getLogger(ConfigurationFactory.class.getName());
  /**
   * Always 4. The prefix is cut from the original argument, so the host keeps its case.
   */
  private static final int rmiPrefixLength = "rmi:".length();
  /** the internally held configuration singleton object */
  private IRConfiguration configuration = null;
  /** the local config file if appropriate */
  private String localPath;
  /** the host to contact when remote configuration */
  private String host;
  /** the port to contact when remote configuration */
  private int port;

  /** the base url of the REST server */
  private String restBaseUrl;

  /**
   * the cache folder where modules will be put
   */
  private File cacheFolder;

  /** the location of the configuration */
  private LoaderMode mode = LoaderMode.LOCAL;

  /** the proxy settings for the rest calls */
  private static ProxySettings proxySettings;

  /**
   * Created lazily in getInstance. The constructor is private, so this is the only instance.
   */
  private static ConfigurationFactory instance;

  private ConfigurationFactory() {
    localPath = "";
    host = "";
    port = 0;
    restBaseUrl = "";
    // Defaults until configure runs: local mode, empty paths and the system temp directory as
    // cache.
    cacheFolder = new File(System.getProperty("java.io.tmpdir"));
  }

  public static synchronized ConfigurationFactory getInstance() {
    if (instance == null) {
      instance = new ConfigurationFactory();
    }
    return instance;
  }

  /**
   * configures the factory.
   *
   * @param arg - this has 3 purposes
   *     <ul>
   *       <li>A configuration can be setup for a local configuration file <br>
   *           In this case the argument should contain the full path to the local configuration
   *           (XML) file
   *       <li>A configuration for a remote instance can be setup by setting the
   *           <code>arg</code> to <b>rmi:</b>&lt;machine&gt;<b>:</b>&lt;port&gt;<br>
   *           where &lt;machine&gt; specifies the name of the machine running the IRTaxManagerServer
   *           object. and &lt;port&gt; specifies the port that the rmi System is listening on.
   *       <li>A configuration for a REST instance can be setup by setting the <code>arg</code> to
   *           <b>https:</b>&lt;machine&gt;<b>:</b>&lt;port&gt;<br>
   *     </ul>
   *
   * @param cacheFolder the folder where remote modules are cached
   * @throws ConfigurationException passes on any exception while setting up this object
   */
  public void configure(String arg, File cacheFolder) throws ConfigurationException {
    if (arg == null) {
      throw new ConfigurationException(Messages.getMessage("configuration.is.null"));
    }
    // Lower case is used only for the prefix checks; the unchanged argument is passed on.
    String lc = arg.toLowerCase(Locale.ENGLISH);
    try {
      // Set before the mode is chosen, so even a local configuration publishes the passed folder.
      // Local mode then searches the lib location from its XML file instead.
      System.setProperty("CLIENT.LOCAL.CACHE.FOLDER", cacheFolder.getCanonicalPath());
      if (lc.startsWith("rmi:")) {
        // we have a remote definition
        cacheFolder.mkdirs();
        configureRmi(arg.substring(rmiPrefixLength), cacheFolder);
      } else if (lc.startsWith("https:")) {
        cacheFolder.mkdirs();
        configureRest(arg, cacheFolder);
      } else {
        // Any argument not starting with rmi: or https: is taken as a local file path.
        configureLocal(arg);
      }
    } catch (IOException ioe) {
      throw new ConfigurationException(
          "Failed to initialize local cache folder '" + cacheFolder.getAbsolutePath() + "'", ioe);
    }
  }

  private void configureLocal(String arg) throws ConfigurationException {
    localPath = arg;
    mode = LoaderMode.LOCAL;
    configuration = new LocalConfiguration(this, localPath);
    cacheFolder = new File(((LocalConfiguration) configuration).getLibRootPath());
  }

  private void configureRmi(String server, File cacheFolder) throws ConfigurationException {
    // split the remoteArg in to host and port
    String[] tokens = server.split("\\:");
    if (tokens.length != 2) {
      throw new ConfigurationException(Messages.getMessage("bad.remote.configuration"));
    }
    try {
      port = Integer.parseInt(tokens[1]);
    } catch (NumberFormatException nfe) {
      throw new ConfigurationException(Messages.getMessage("bad.remote.configuration"), nfe);
    }
    // Mode and host change before the registry is contacted, so a failed lookup leaves mode RMI
    // with a null configuration.
    mode = LoaderMode.RMI;
    host = tokens[0];
    this.cacheFolder = cacheFolder;
    // okay should have a valid host and port
    try {
      Registry registry = LocateRegistry.getRegistry(host, port);
      IRTaxManagerServer taxManagerServer =
          (IRTaxManagerServer) registry.lookup(IRTaxManagerServer.REGISTERED_NAME);

      configuration = taxManagerServer.getConfiguration();
    } catch (Throwable t) {
      configuration = null;
      throw new ConfigurationException(
          Messages.getMessage("server.connection.failed", host, port, t.getMessage()), t);
    }
  }

  private void configureRest(String server, File cacheFolder) throws ConfigurationException {
    try {
      URL url = new URL(server);
      String protocol = url.getProtocol();
      // URL lower-cases the protocol, so this matches the case-insensitive prefix test in
      // configure.
      if (!"https".equals(protocol)) {
        throw new ConfigurationException(Messages.getMessage("bad.remote.configuration"));
      }
    } catch (ConfigurationException ce) {
      throw ce;
    } catch (MalformedURLException murle) {
      throw new ConfigurationException(Messages.getMessage("bad.remote.configuration"));
    }
    mode = LoaderMode.REST;
    // Request paths are appended to this base later, so one trailing slash is removed.
    restBaseUrl = trimTrailingSlash(server);
    this.cacheFolder = cacheFolder;
    // Each REST configuration starts from a fresh ProxySettings instance.
    setProxySettings(new ProxySettings());
  }

  /**
   * Set the proxy settings used for the rest calls.
   *
   * @param settings the proxy settings
   */
  private static void setProxySettings(ProxySettings settings) {
    proxySettings = settings;
  }

  private static String trimTrailingSlash(String path) {
    if (path != null) {
      String s = path.trim();
      if (s.endsWith("/")) {
        s = s.substring(0, s.length() - 1);
      }
      return s;
    }
    return path;
  }

  /**
   * find a specific module
   *
   * @param moduleName the name of the module
   * @param moduleType the type or taxation type of the module (e.g. UST)
   * @param moduleYear the tax year that the module applies to
   * @return a File object that points to the specific jar file of the requested module
   * @throws RemoteException in case of any RMI failures
   */
  public File findModule(String moduleName, String moduleType, String moduleYear)
      throws RemoteException {
    switch (mode) {
      case LOCAL:
        // local mode
        return findLocalModule(moduleName, moduleType, moduleYear);
      case RMI:
        // remote mode
        return findRemoteModule(moduleName, moduleType, moduleYear);
      case REST:
        // REST mode
        return findRestModule(moduleName, moduleType, moduleYear);
      default:
        // this should never occur
        return null;
    }
  }

  /**
   * Debugging is a hook to the common idiom of setting the system property _DEBUGGING in order to
   * write more verbose (usually to debug console) logging.
   *
   * @return true if the system property is set.
   */
  boolean isDebugging() {
    // True only when the system property _DEBUGGING equals "true", ignoring case.
    return Boolean.getBoolean("_DEBUGGING");
  }

  /**
   * Layout: <cache>/<year><type>/<name>/<newest version>/bin/<name>.jar. Returns null when any
   * level is missing.
   */
  private File findLocalModule(String moduleName, String moduleType, String taxYear) {
    File tmod;
    // use the newest version folder of the module
    tmod = findModuleDirectory(moduleName, moduleType, taxYear);
    if (tmod == null) {
      return null;
    }
    File bin = new File(tmod, "bin");
    File jar = new File(bin, jarName(moduleName));
    if (!jar.exists()) {
      return null;
    }
    return jar;
  }

  private File findVersionedModule(
      String moduleName, String moduleType, String taxYear, String version) {
    File tmod;
		/*
		 * when in debugging mode and resources are at, say
		 * c:\eclipse\workspace\dev-frag\bin\resources then avoid the version subfolder
		 * so all the classes in the resources folder are in one place and correspond to
		 * the build directory.
		 */
    tmod = resolveModuleRoot(moduleName, moduleType, taxYear);
    if (tmod == null) {
      return null;
    }
    // Only local mode with _DEBUGGING skips the version folder and looks in <name>/bin directly.
    // RMI and REST always use the version folder.
    if (mode != LoaderMode.LOCAL || !isDebugging()) {
      tmod = new File(tmod, version);
      if (!tmod.exists()) {
        return null;
      }
      if (!tmod.isDirectory()) {
        return null;
      }
      // An install that did not finish left its marker (see IncompleteMarker), so it is missing.
      if (new File(tmod, "module.incomplete").exists()) {
        return null;
      }
    }
    File bin = new File(tmod, "bin");
    File jar = new File(bin, jarName(moduleName));
    if (!jar.exists()) {
      return null;
    }
    return jar;
  }

  File findModuleDirectory(String moduleName, String moduleType, String moduleYear) {
    File tmod = resolveModuleRoot(moduleName, moduleType, moduleYear);
    if (tmod == null) {
      return null;
    }
    return findLatestVersion(tmod);
  }

  /**
   * load based on these information directly
   *
   * @param moduleName the name of the module
   * @param moduleType the type of the module
   * @param moduleYear the year of the module
   * @return the folder holding this module
   */
  File resolveModuleRoot(String moduleName, String moduleType, String moduleYear) {
    // Returns null when the cache folder is missing or is not a directory.
    if (!cacheFolder.exists()) {
      return null;
    }
    if (!cacheFolder.isDirectory()) {
      return null;
    }
    // Year and type are joined without a separator, year first: "19" and "UST" give the folder
    // "19UST".
    String tmy = moduleYear + moduleType;
    File year = new File(cacheFolder, tmy);
    // Missing folders are allowed. Only an existing non-directory rejects the path, so the
    // returned folder may not exist yet.
    if (year.exists() && !year.isDirectory()) {
      return null;
    }
    File mod = new File(year, moduleName);
    if (mod.exists() && !mod.isDirectory()) {
      return null;
    }
    return mod;
  }

  private String jarName(String moduleName) {
    return moduleName + ".jar";
  }

  /**
   * determine the newest version folder
   *
   * @param folder the folder holding the different versions
   * @return the file object holding the newest version
   */
  private File findLatestVersion(File folder) {
    if (folder == null) {
      return null;
    }
    // listFiles gives null when the folder is missing or unreadable, and its order is unspecified.
    // On equal versions the first listed entry is kept. Returns null when no entry passes
    // ModuleDirFilter.
    File[] versions = folder.listFiles(new ModuleDirFilter());
    File ret = null;
    if (versions != null && versions.length > 0) {
      for (File version : versions) {
        if (ret == null) {
          ret = version;
        } else {
          if (compareVersions(ret.getName(), version.getName()) < 0) {
            ret = version;
          }
        }
      }
    }
    return ret;
  }

  /**
   * compare 2 versions<br>
   *
   * @return -1 if version1 is less than version2 <br>
   * 0 if both are equal<br>
   * +1 if version1 is larger than version2
   */
  private int compareVersions(String version1, String version2) {
    // split in parts
    String[] t1 = version1.split("[^\\d]");
    // Splits on every non-digit: "1.10.2" gives 1, 10 and 2, so 1.10 ranks above 1.9.
    String[] t2 = version2.split("[^\\d]");
    // Only the common length is compared, so "1.2" and "1.2.1" are equal. A leading or doubled
    // separator yields an empty token, and parseInt then throws.
    for (int i = 0; i < t1.length && i < t2.length; i++) {
      if (Integer.parseInt(t1[i]) < Integer.parseInt(t2[i])) {
        return -1;
      }
      if (Integer.parseInt(t1[i]) > Integer.parseInt(t2[i])) {
        return 1;
      }
    }
    return 0;
  }

  private File findRemoteModule(String moduleName, String moduleType, String moduleYear)
      throws RemoteException {
    // The server names the current version. The cache is checked first, the module is installed
    // only when that version's jar is missing, and then it is looked up again. Returns null if the
    // install produced no jar.
    String version = configuration.getCurrentVersion(moduleName, moduleType, moduleYear);
    File jar = findVersionedModule(moduleName, moduleType, moduleYear, version);
    if (jar == null) {
      // download it
      installLocalModule(moduleName, moduleType, moduleYear, version);
      // try again
      jar = findVersionedModule(moduleName, moduleType, moduleYear, version);
    }
    return jar;
  }

  private File findRestModule(String moduleName, String moduleType, String moduleYear) {
    File jar = null;
    String version = fetchRemoteVersion(moduleName, moduleType, moduleYear);
    // Without a version from the server, nothing is installed and null is returned.
    if (version != null) {
      jar = findVersionedModule(moduleName, moduleType, moduleYear, version);
      if (jar == null) {
        // download it
        installRestModule(moduleName, moduleType, moduleYear, version);
        // try again
        jar = findVersionedModule(moduleName, moduleType, moduleYear, version);
      }
    }
    return jar;
  }

  private String fetchRemoteVersion(String moduleName, String moduleType, String moduleYear) {
    String version = null;
    try {
      // build the url
      StringBuilder tmp = new StringBuilder(restBaseUrl).append("/config");
      tmp.append("/getModuleVersion");
      URL url = new URL(tmp.toString());
      HttpsURLConnection urlConnection = openTrustedConnection(url);
      // The module coordinates travel as request headers, not as query parameters.
      urlConnection.setRequestProperty("moduleName", moduleName);
      urlConnection.setRequestProperty("moduleType", moduleType);
      urlConnection.setRequestProperty("moduleYear", moduleYear);

      urlConnection.setRequestMethod("GET");
      if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        // read the version from the first line of the response
        try (InputStream is = urlConnection.getInputStream();
             InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(isr)) {
          // Only the first line of the body is read as the version; an empty body gives null.
          version = reader.readLine();
        }
      } else {
        String message = urlConnection.getResponseMessage();
        logger.log(Level.SEVERE, "failed to get version of the bootstrap module from the server: - {0}", message);
      }
    } catch (Throwable t) {
      // Every failure is logged and turns into a null version.
      logger.log(Level.SEVERE, "failed to get version of the bootstrap module from the server", t);
    }
    return version;
  }

  /**
   * Create a connection to the configuration server. The behavior differs from ordinary client
   * connections since this connection and all subsequent jar downloads will use TLSv1.2 with the
   * platform's default certificate and hostname checks, and use the client's proxy server (if known
   * and configured on the client).
   *
   * @param url the url to connect to
   * @return the (not yet connected) connection
   * @throws IOException if the connection cannot be opened
   * @throws KeyManagementException if the SSL context cannot be initialized
   * @throws NoSuchAlgorithmException if TLSv1.2 is not available
   */
  static HttpsURLConnection openTrustedConnection(URL url)
      throws IOException, KeyManagementException, NoSuchAlgorithmException {
    // this is where to set TLS 1.2
    System.setProperty("https.protocols", "TLSv1.2");
    // use the platform's default trust managers
    SSLContext sc = SSLContext.getInstance("TLSv1.2");
    // The https.protocols property set above is JVM-wide and stays set after this call. Only
    // connections opened here get this context's socket factory.
    sc.init(null, null, new SecureRandom());
    // Resolving the proxy may replace the JVM-wide default ProxySelector and Authenticator;
    // resetGlobalSettings removes them again.
    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection(resolveProxy());
    conn.setSSLSocketFactory(sc.getSocketFactory());
    return conn;
  }

  /**
   * Determine the proxy for the rest calls from the known proxy settings and install the matching
   * default proxy selector and authenticator.
   */
  private static Proxy resolveProxy() {
    // Before any REST configuration there are no settings: the connection is direct and the global
    // defaults are left untouched.
    if (proxySettings == null) {
      return Proxy.NO_PROXY;
    }
    // A direct setting clears the default authenticator but leaves the default proxy selector as
    // it was.
    if (proxySettings.isProxyServerDirect()) {
      Authenticator.setDefault(null);
      return Proxy.NO_PROXY;
    }
    Proxy proxy = Proxy.NO_PROXY;
    // A blank host also gives a direct connection and leaves both global defaults untouched.
    if (hasText(proxySettings.getProxyHost())) {
      int port = proxySettings.getProxyPort();
      InetSocketAddress addr = new InetSocketAddress(proxySettings.getProxyHost(), port);
      proxy = new Proxy(Proxy.Type.HTTP, addr);
      ProxySelector.setDefault(new HttpProxySelector(proxy));
      // Credentials are installed only when a user name is given; otherwise any earlier
      // authenticator is removed.
      if (hasText(proxySettings.getProxyUser())) {
        Authenticator.setDefault(
            new ProxyAuthenticator(proxySettings.getProxyUser(), proxySettings.getProxyPassword()));
      } else {
        Authenticator.setDefault(null);
      }
    }
    return proxy;
  }

  /** removes the default proxy selector and authenticator again */
  public static void resetGlobalSettings() {
    // Call this after every load, since the selector and authenticator installed by resolveProxy
    // apply to all connections in the JVM.
    ProxySelector.setDefault(null);
    Authenticator.setDefault(null);
  }

  /**
   * Tests whether the specified text contains anything but whitespace.
   *
   * @param text Text to test.
   * @return false if the text is <code>null</code> or blank, true otherwise.
   */
  private static boolean hasText(String text) {
    if (text != null) {
      return (text.trim().length() > 0);
    }
    return false;
  }

  /**
   * installs a (remote) module locally
   *
   * @param moduleName the name of the module to install
   * @param moduleType the tax software type of the module to install
   * @param taxYear the tax year of the module to install
   * @param version the version of the module to install
   */
  private void installLocalModule(
      String moduleName, String moduleType, String taxYear, String version) {
    // build-up worker object
    final ProgressDialog pd = createProgressDialog();
    final ModuleInfo mi = new ModuleInfo(moduleName, taxYear, moduleType);
    // The version is passed through setLocation.
    mi.setLocation(version);
    final IRConfiguration rc = this.configuration;
    final String cfolder = this.cacheFolder.getAbsolutePath();
    // The install runs on the event dispatch thread. From any other thread the caller blocks in
    // invokeAndWait until it finishes, and a failure is only logged.
    if (SwingUtilities.isEventDispatchThread()) {
      runLocalInstall(pd, mi, rc, cfolder);
    } else {
      try {
        SwingUtilities.invokeAndWait(() -> runLocalInstall(pd, mi, rc, cfolder));
      } catch (Exception ie) {
        logger.log(Level.SEVERE, "Failed to show install module progress dialog", ie);
      }
    }
  }

  private ProgressDialog createProgressDialog() {
    // The dialog is always built on the event dispatch thread. Off it, this method calls itself
    // through invokeAndWait, so the inner call takes the first branch. Returns null if that call
    // fails.
    if (EventQueue.isDispatchThread()) {
      return new ProgressDialog();
    } else {
      // very important
      // (create the dialog in the swing event dispatch thread)
      final ValueHolder val = new SimpleValueHolder(null);
      try {
        EventQueue.invokeAndWait(() -> val.setValue(createProgressDialog()));
      } catch (Throwable t) {
        logger.log(Level.WARNING, "error in createProgressDialog", t);
      }
      return (ProgressDialog) val.getValue();
    }
  }

  private void runLocalInstall(ProgressDialog pd, ModuleInfo mi, IRConfiguration rc, String cf) {
    LocalInstallTask it = new LocalInstallTask(pd, mi, rc, cf);
    // The task starts before showDialog, which blocks while the modal dialog is open. The
    // dialog is disposed once showDialog returns.
    it.execute();
    pd.showDialog();
    pd.dispose();
  }

  private void runRestInstall(ProgressDialog pd, ModuleInfo mi, String cf) {
    // Same sequence as runLocalInstall, with the REST base URL in place of the RMI configuration.
    RestInstallTask it = new RestInstallTask(pd, mi, restBaseUrl, cf);
    it.execute();
    pd.showDialog();
    pd.dispose();
  }

  /**
   * installs a (remote) module locally
   *
   * @param moduleName the name of the module to install
   * @param moduleType the tax software type of the module to install
   * @param taxYear the tax year of the module to install
   * @param version the version of the module to install
   */
  private void installRestModule(
      String moduleName, String moduleType, String taxYear, String version) {
    // build-up worker object
    final ProgressDialog pd = createProgressDialog();
    final ModuleInfo mi = new ModuleInfo(moduleName, taxYear, moduleType);
    mi.setLocation(version);
    final String cf = this.cacheFolder.getAbsolutePath();
    if (SwingUtilities.isEventDispatchThread()) {
      runRestInstall(pd, mi, cf);
    } else {
      try {
        SwingUtilities.invokeAndWait(() -> runRestInstall(pd, mi, cf));
      } catch (Exception ie) {
        logger.log(Level.SEVERE, "Failed to show install module progress dialog", ie);
      }
    }
  }
}
