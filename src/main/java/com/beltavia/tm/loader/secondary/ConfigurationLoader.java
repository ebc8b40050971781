/*
 * Reads app.xml to learn which module to run, where to cache it and which numbered configurations
 * exist, then passes the chosen configuration to ConfigurationFactory. The load method fills the
 * fields in order: module settings first, then the cache folder (which depends on the module
 * name), then the active index and the configuration map. It then hands off to
 * selectAndLoadConfiguration. The index comes from an "-active_configuration:" process argument if
 * there is one, otherwise from a dialog when several configurations exist, otherwise from app.xml.
 * Failures return false and leave the text in errorMessage; downloadModule relies on the module
 * fields that load has set.
 */
package com.beltavia.tm.loader.secondary;

import com.beltavia.tm.exceptions.ConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import unnamed.Platform;

/**
 * Class responsible for loading configuration for a tax manager module.
 * It supports two modes:
 * - using configuration from parameters without displaying of any dialog.
 * - using choice list with memorizing last configuration.
 *
 */
class ConfigurationLoader {

    private final static Logger LOGGER = Logger.getLogger(ConfigurationLoader.class.getName());
    private String errorMessage = "";
    private String moduleBase = "1";
    private String moduleType = "S";
    private String moduleName = "DrTax3";
    private String startupClass = "";
    private File cacheFolder;
    /**
     * Maps each Integer index taken from a CONFIGURATION_n key to its path or URL; the TreeMap
     * keeps the dialog's entries in index order.
     */
    private SortedMap configurations;
    private int activeConfiguration = 0;

    /**
     * The temp directory is only a fallback until load replaces it with the app data folder.
     */
    public ConfigurationLoader() {
        configurations = new TreeMap();
        cacheFolder = new File(System.getProperty("java.io.tmpdir"));
    }

    /**
     * When the dialog is used, processArguments must be modifiable, because the chosen index is
     * appended to it; cancelling the dialog surfaces as InterruptedException.
     */
    public boolean load(boolean useLoadDialog, List<String> processArguments) throws InterruptedException {
        String installDir = Messages.getInstallDirectory(this.getClass());
        // Goes two folders above the install directory, where app.xml is expected.
        File baseDir = new File(installDir).getParentFile().getParentFile();

        // the app.xml.path system property overrides the location of app.xml
        String appXml = System.getProperty("app.xml.path");
        if (appXml != null) {
            baseDir = new File(appXml).getParentFile();
        }

        String installFileName = null;

        Properties props = loadAppProperties(baseDir);
        if (props.isEmpty()) {
            errorMessage = Messages.getMessage("missing.app.ini");
            return false;
        }
        try {
            // Missing keys yield empty strings, so values in app.xml replace the field
            // initializers even when absent.
            moduleBase = props.getProperty("MODULE_BASE", "");
            moduleType = props.getProperty("MODULE_TYPE", "");
            moduleName = props.getProperty("MODULE_NAME", "");
            startupClass = props.getProperty("STARTUP_CLASS", "");
            // Must run after MODULE_NAME is read, since the folder path ends in the module name.
            cacheFolder = getAppDataFolder();

            // override cache folder if passed in.
            String cacheFolderPath = props.getProperty("LOCAL_CACHE_FOLDER", "").trim();
            if (cacheFolderPath.length() > 0) {
                File folder = new File(cacheFolderPath);
                folder.mkdirs();
                if (folder.exists() && folder.isDirectory()) {
                    // test the folder
                    try {
                        // Creating and deleting a temp file proves the folder is writable; on any
                        // failure the app data folder is kept.
                        File tempFile = File.createTempFile("cache", ".tmp", folder);
                        Files.delete(tempFile.toPath());
                        cacheFolder = folder;
                    } catch (Throwable ex) {
                    }
                }
            }

            // A non-numeric value throws NumberFormatException, which the surrounding catch turns
            // into a false result.
            activeConfiguration = Integer.parseInt(props.getProperty("ACTIVE_CONFIGURATION", "0"));
            readConfigurations(props);
        } catch (Throwable ex) {
            errorMessage = ex.getMessage();
            return false;
        }
        return selectAndLoadConfiguration(useLoadDialog, processArguments);
    }

    /**
     * Loads the app properties from the app.xml file. Returns the empty instance if none has been
     * located or if encountered an Exception.
     *
     * @param baseDir the folder containing app.xml
     * @return A non-null Properties object
     */
    private Properties loadAppProperties(File baseDir) {
        File appXmlFile = new File(baseDir, "app.xml");
        if (!appXmlFile.exists()) {
            return new Properties();
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(appXmlFile)) {
            props.loadFromXML(in);
        } catch (Throwable ex) {
            ex.printStackTrace(System.err);
        }
        return props;
    }

    private boolean selectAndLoadConfiguration(boolean useLoadDialog, List<String> processArguments) throws InterruptedException {

        // An argument from an earlier run takes precedence, so the dialog is skipped on relaunch.
        if (!findActiveConfiguration(processArguments)) {
            if (useLoadDialog) {
                // the chosen configuration is recorded as an
                // "-active_configuration" argument.
                if (configurations.size() > 1) {
                    // interactive mode
                    activeConfiguration = chooseConfiguration();
                    processArguments.add("-active_configuration:" + activeConfiguration);
                }
            }
        }

        // The int is autoboxed to Integer to match the map keys; e.g. ACTIVE_CONFIGURATION 2 with
        // only CONFIGURATION_1 defined gives "Missing configuration 2".
        String configuration = (String) configurations.get(activeConfiguration);
        if (configuration == null) {
            errorMessage = "Missing configuration " + activeConfiguration;
            return false;
        }
        try {
            ConfigurationFactory.getInstance().configure(configuration, cacheFolder);
            return true;
        } catch (ConfigurationException ex) {
            LOGGER.log(Level.SEVERE, "Error loading configuration", ex);
            errorMessage = ex.getMessage();
            return false;
        }
    }

    /**
     * Keys are upper-cased first, so "configuration_3" also counts; "CONFIGURATION_12" becomes
     * index 12. A non-numeric suffix throws NumberFormatException, which load catches. If two keys
     * differ only in case, the one iterated last wins.
     */
    private void readConfigurations(Properties props) {
        Set<Map.Entry<Object, Object>> entries = props.entrySet();
        for (Map.Entry entry : entries) {
            String key = ((String) entry.getKey()).toUpperCase(Locale.ENGLISH);
            if (key.startsWith("CONFIGURATION_")) {
                String value = (String) entry.getValue();
                Integer configuration = Integer.valueOf(key.substring(CONFIGURATION_PREFIX_LENGTH));
                configurations.put(configuration, value);
            }
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private String getModuleBase() {
        return moduleBase;
    }

    private String getModuleType() {
        return moduleType;
    }

    private String getModuleName() {
        return moduleName;
    }

    final public String getStartupClass() {
        return startupClass;
    }

    /**
     * Uses the module name, type and base read by load, so it is meant to be called after a
     * successful load.
     */
    public File downloadModule() throws ConfigurationException {
        try {
            return ConfigurationFactory.getInstance().findModule(
                getModuleName(), getModuleType(), getModuleBase());
        } catch (RemoteException ex) {
            throw new ConfigurationException("Failed to locate/download Tax Manager module", ex);
        }
    }

    private int chooseConfiguration() throws InterruptedException {
        // The last choice is remembered per startup class and preferred over the app.xml index as
        // the preselected item.
        Preferences prefs = Preferences.userRoot().node("TMLoader").node(getStartupClass());
        int activeIdx = prefs.getInt("LastConfiguration", activeConfiguration);

        ArrayList configItems = new ArrayList();
        String activeItem = null;

        for (Object entry : configurations.entrySet()) {
            Map.Entry cfgEntry = (Map.Entry) entry;
            Integer idx = (Integer) cfgEntry.getKey();
            String configPath = (String) cfgEntry.getValue();
            String item;
            String local = Messages.getMessage("local");
            boolean active = (idx.intValue() == activeIdx);
            // Items read "index: label", e.g. "2: <server> host:port" after dropping the
            // four-character "rmi:" prefix; https URLs are shown whole and local paths by file
            // name only.
            if (configPath.toLowerCase().startsWith("rmi:")) {
                String server = Messages.getMessage("server");
                item = idx.toString() + ": " + server
                    + " " + configPath.substring(4);
            } else if (configPath.toLowerCase().startsWith("https:")) {
                String server = Messages.getMessage("server");
                item = idx.toString() + ": " + server
                    + " " + configPath;
            } else {
                File file = new File(configPath);
                item = idx.toString() + ": " + local + " " + file.getName();
            }
            configItems.add(item);
            if (active) {
                activeItem = item;
            }
        }
        // If no index matches the remembered one, the first entry is preselected.
        if (activeItem == null) {
            activeItem = (String) configItems.get(0);
        }
        String choice = (String) JOptionPane.showInputDialog(null,
            Messages.getMessage("choose.configuration"), Messages.getMessage("multi.config"),
            JOptionPane.QUESTION_MESSAGE, null, configItems.toArray(),
            activeItem);
        if (choice == null) {
            throw new InterruptedException();
        }
        // Only the text before the first colon is parsed, so "3: <local> a.xml" yields 3.
        String[] items = choice.split("\\:");
        activeIdx = Integer.parseInt(items[0]);
        prefs.putInt("LastConfiguration", activeIdx);
        try {
            // A failed flush is ignored; the chosen index is still returned.
            prefs.flush();
        } catch (BackingStoreException ex) {
        }
        return activeIdx;
    }

    /**
     * The first matching argument wins; "-active_configuration:4" sets index 4.
     */
    private boolean findActiveConfiguration(List args) {
        for (Object obj : args) {
            String str = (String) obj;
            if (str.startsWith("-active_configuration:")) {
                activeConfiguration = Integer.parseInt(str.substring(ACTIVE_PREFIX_LENGTH));
                return true;
            }
        }
        return false;
    }

    /**
     * On Windows LOCALAPPDATA, then APPDATA, is used, with the working directory as the last
     * fallback; macOS uses ~/Library and Linux ~/.appdata. The module name is always appended as a
     * subfolder.
     */
    private File getAppDataFolder() {
        // defaults to the working directory
        File folder = new File(System.getProperty("user.dir"));
        if (Platform.isWindows()) {
            String dir = System.getenv("LOCALAPPDATA");
            if (isBlank(dir)) {
                // fall back to APPDATA
                dir = System.getenv("APPDATA");
            }
            if (!isBlank(dir)) {
                folder = new File(dir);
            }
        } else if (Platform.isMac()) {
            folder = new File(System.getProperty("user.home"), "Library");
        } else if (Platform.isLinux()) {
            folder = new File(System.getProperty("user.home"), ".appdata");
        }
        return new File(folder, moduleName);
    }

    /**
     * Null and whitespace-only strings both count as blank.
     */
    private boolean isBlank(String value) {
        if (value != null) {
            return value.trim().length() < 1;
        }
        return true;
    }

    /**
     * Prefix lengths used to cut the numeric index out of arguments and keys.
     */
    private static final int ACTIVE_PREFIX_LENGTH = "-active_configuration:".length();
    private static final int CONFIGURATION_PREFIX_LENGTH = "CONFIGURATION_".length();
}
