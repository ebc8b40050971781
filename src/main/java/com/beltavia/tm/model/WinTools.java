package com.beltavia.tm.model;

import com.beltavia.tm.loader.secondary.Messages;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.ExecutionEnvironment;
import unnamed.Platform;
import unnamed.StreamUtils;

/**
 * This clas descibes a native interface to a dll implementing some native
 * windows functionality (called via JNI)
 * <p>
 * Note that this class will do nothing on any other platform than Windows.
 *
 * @see unnamed.Platform#isWindows()
 */
public class WinTools {
    private static final String ERROR_IN_NATIVE_CODE = "Error in Native code";
    private static final Logger LOGGER = LoggerFactory.getLogger(WinTools.class);

    /**
     * Kept as a system property, not a static field, so the loaded flag is shared by every class
     * loader in the JVM.
     */
    private static final String PROP_NAME_IS_LOADED = "IsWinToolsLibraryLoaded";

    /**
     * Registry root keys for {@link #getRegistryString(int, String, String)}
     */
    public static final int HKEY_CLASSES_ROOT = 1;
    /**
     * These root key numbers are interpreted only by the native queryRegistryValue0 and must match
     * its mapping.
     */
    public static final int HKEY_CURRENT_USER = 2;
    public static final int HKEY_LOCAL_MACHINE = 3;
    public static final int HKEY_USERS = 4;

    /**
     * Directly start a program via the native shell
     *
     * @param cmd the command (first "parameter") to start
     * @return boolean true if the command was executed without error.
     */
    private static native boolean shellExecute0(String cmd);

    /**
     * Just like {@link #shellExecute0(String)} but wait for the program
     * the finish, and return the value, it terminates with.
     *
     * @param cmd the command to start.
     * @return String the return value of the program.
     */
    private static native String shellExecuteandWait0(String cmd);

    /**
     * this retrieves any string value from the windows registry.
     *
     * @param rootKey int the root key to use.
     * @param key     String the key path to use
     * @param value   String the name of the wanted entry
     * @return String return the wanted value
     * @throws IllegalArgumentException if the given "value" is not found.
     */
    private static native String queryRegistryValue0(int rootKey, String key,
                                                     String value) throws IllegalArgumentException;

    /**
     * Return true if this Tax Manager is running in a terminal server session
     *
     * @return boolean
     */
    private static native boolean isTerminalServerSession0();

    /**
     * Return true if the current machine is a Windows Server
     *
     * @return true if the current machine is a Windows Server
     */
    private static native boolean isWindowsServer0();

    // NOT INSTANTIABLE
    private WinTools() {
        // Throwing here stops instances even when the constructor is reached through reflection.
        throw new IllegalStateException("Attempt to instantiate Utility class "
                + WinTools.class.getSimpleName());
    }

    /**
     * try to directly start any command. this command can be used to open
     * webpages
     *
     * @param str String
     * @return boolean true on success
     */
    public static boolean shellExecute(String str) {
        // Checked before loading, so the DLL is never searched for or extracted on other
        // platforms.
        if (!Platform.isWindows()) {
            return false;
        }
        if (loadNativeLibrary()) {
            try {
                // Throwable is caught because native failures such as UnsatisfiedLinkError are
                // Errors, not Exceptions.
                return shellExecute0(str);
            } catch (Throwable th) {
                LOGGER.error(ERROR_IN_NATIVE_CODE, th);
                return false;
            }
        }
        return false;
    }

    /**
     * try to start any command and wait for the program termination. NOTE. that
     * the return value must be nothing or a string.
     *
     * @param str String the command to start.
     * @return String containing the error message or indicating a successful
     * shell command
     */
    public static String shellExecuteAndWait(String str) {
        if (!Platform.isWindows()) {
            return Messages.getMessage("shellexecute.not.on.windows");
        }
        if (loadNativeLibrary()) {
            try {
                return shellExecuteandWait0(str);
            } catch (Throwable th) {
                LOGGER.error(ERROR_IN_NATIVE_CODE, th);
            }
        }
        // Reached both when the library could not be loaded and when the native call threw.
        return Messages.getMessage("shellexecute.error.loading.native.library");
    }

    /**
     * This returns you a string value from a registry entry.
     *
     * @param root int the key to use.
     * @param key  String this is the key path
     * @param val  String This is the value name you are looking for
     * @return the value read from the registry
     */
    public static String getRegistryString(int root, String key, String val) throws IllegalArgumentException {
        if (!Platform.isWindows()) {
            return null;
        }
        if (loadNativeLibrary()) {
            // Not wrapped in a try block, so an IllegalArgumentException for a missing value
            // reaches the caller. A null result means only "not Windows" or "library not loaded".
            return queryRegistryValue0(root, key, val);
        }
        return null;
    }

    /**
     * @return true if the method is called under a Windows Terminal Server client
     * session
     */
    public static boolean isTerminalServerSession() {
        if (!Platform.isWindows()) {
            return false;
        }
        if (loadNativeLibrary()) {
            try {
                return isTerminalServerSession0();
            } catch (Throwable th) {
                LOGGER.error(ERROR_IN_NATIVE_CODE, th);
                return false;
            }
        }
        return false;
    }

    /**
     * @return true if the current machine is a Windows Server
     */
    public static boolean isWindowsServer() {
        if (!Platform.isWindows()) {
            return false;
        }
        if (loadNativeLibrary()) {
            try {
                return isWindowsServer0();
            } catch (Throwable th) {
                LOGGER.error(ERROR_IN_NATIVE_CODE, th);
                return false;
            }
        }
        return false;
    }

    /**
     * Synchronized so that two threads cannot both extract and load the DLL.
     */
    private static synchronized boolean loadNativeLibrary() {
        // Cleanup runs only before this JVM has loaded a copy, so it never deletes the file
        // currently in use.
        if (!Boolean.getBoolean(PROP_NAME_IS_LOADED)) {
            // do some clean up now
            cleanUp();
            // The architecture is part of the name, e.g. "WinToolsTM_x86.dll" on a 32-bit JVM and
            // "WinToolsTM_amd64.dll" on a 64-bit one, so both builds can sit side by side.
            String dllName = "WinToolsTM_" + System.getProperty("os.arch") + ".dll";

            String binDir = ExecutionEnvironment.getInstallDir(WinTools.class);
            if (binDir != null) {
                File file = new File(binDir, dllName);
                if (file.exists() && file.isFile()) {
                    try {
                    	// System.load needs an absolute path, hence the canonical path.
                    	System.load(file.getCanonicalPath());
                    	System.setProperty(PROP_NAME_IS_LOADED, "true");
                        return true;
                    } catch (Throwable th) {
                        LOGGER.warn("Failed to load native library from file [{}]", file.getAbsolutePath(), th);
                    }
                }
            }

            // Fallback when the install directory is unknown, has no DLL, or its DLL fails to
            // load.
            String path = "/resources/" + dllName;
            InputStream is = WinTools.class.getResourceAsStream(path);
            if (is == null) {
                LOGGER.error("Library {} not found", dllName);
                return false;
            }
            try {
            	// if not found in lib folder of app, deploy to temp
                File nativelibfile = File.createTempFile("WinTools", ".dll");
                StreamUtils.copyToFile(is, nativelibfile);
                System.load(nativelibfile.getCanonicalPath()); // load the dll
                // Leftovers from a run that did not end normally are removed by cleanUp on a later
                // start.
                nativelibfile.deleteOnExit(); // only if jvm ends correctly
                System.setProperty(PROP_NAME_IS_LOADED, "true");

            } catch (Throwable th) { // catch everything
                LOGGER.error("Failed to load native library", th);
                return false;
            }
        }
        // Also returned when the flag was already set, without touching the file system.
        return true;
    }

    /**
     * Deletes every file in the temp directory whose name starts with "WinTools" and ends with
     * ".dll".
     */
    private static void cleanUp() {
        // remove temporary copies of the library left over from earlier runs
        File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles(
                (File dir, String name) -> name.startsWith("WinTools") && name.endsWith(".dll"));
        for (int i = 0; i < files.length; i++) {
            try {
                // A copy still held by another process cannot be deleted. The failure is ignored
                // so loading goes on.
                Files.delete(files[i].toPath());
            } catch (Exception deleteException) {
                // Failed to delete a generated temporary library; ignored.
            }
        }
    }

}
