package com.beltavia.tm.loader.secondary;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Class with a set of IO related utility methods.
 * @see #deleteRecursivelyOrThrow(java.io.File)
 *
 */
public class IOTools {

    private static final Logger LOGGER = Logger.getLogger(IOTools.class.getName());

    /**
     * Private constructor because this is a static class.
     */
    private IOTools() {
        // Throws even when the constructor is called by reflection, so no instance can exist.
        throw new InstantiationError("Attempt to instantiate static class IOTools");
    }

    /**
     * Recursively delete files and folders.
     *
     * @param dirHandle The directory(or file) to delete (including sub-folders)
     * @return false if deleting failed, true on success.
     */
    public static boolean deleteRecursively(File dirHandle) {
        // Stops at the first child that cannot be deleted. The remaining children stay, and the
        // directory itself is not removed.
        if (dirHandle.isDirectory()) {
            File files[] = dirHandle.listFiles();
            if (files == null) {
                return false;
            }
            for (int i = 0; i < files.length; i++) {
                File aFile = files[i];
                boolean ok = deleteRecursively(aFile);
                if (!ok) {
                    return false;
                }
            }
        }
        return dirHandle.delete();
    }

    /**
     * Recursively delete files and folders. In case of failure to delete
     * a sub-node, throws an IO Exception to allow for
     * caller to determine what happened.
     *
     * @param dirHandle The directory(or file) to delete (including sub-folders)
     * @throws IOException in case of failure to delete some of the sub nodes
     */
    public static void deleteRecursivelyOrThrow(File dirHandle) throws IOException {
        // A missing path counts as already deleted, not as an error.
        if (!dirHandle.exists()) {
            return;
        }
        if (dirHandle.isDirectory()) {
            File files[] = dirHandle.listFiles();
            if (files == null) {
                throw new IOException("failed to list directory: " + dirHandle.getAbsolutePath());
            }
            for (int i = 0; i < files.length; i++) {
                File aFile = files[i];
                deleteRecursivelyOrThrow(aFile);
            }
        }
        // File.delete only removes an empty directory, so the children are deleted first.
        boolean ok = dirHandle.delete();
        if (!ok) {
            throw new IOException("failed to delete file: " + dirHandle.getAbsolutePath());
        }
    }
}
