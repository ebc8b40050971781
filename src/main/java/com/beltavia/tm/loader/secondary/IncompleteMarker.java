package com.beltavia.tm.loader.secondary;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Class responsible for managing file that indicates an incomplete
 * module download. Because modules download may fail in the middle
 * of downloading and unpacking of modules, we cannot rely on module
 * folder existing as an indicator of successfully downloaded.
 * 
 * @see ModuleDirFilter#accept(java.io.File) 
 */
public final class IncompleteMarker {

    /**
     * Create the marker before unpacking starts, so that an interrupted download leaves a folder
     * ModuleDirFilter skips.
     */
    public static void createMarker(File folder)  throws IOException {
        File marker = new File(folder, "module.incomplete");
        if (!marker.exists()) {
            Files.createFile(marker.toPath());
        }
    }
    
      /**
       * Clear the marker only once the module is fully in place. A missing marker is not an error.
       */
      public static void clearMarker(File folder)  throws IOException {
        File marker = new File(folder, "module.incomplete");
        if (marker.exists()) {
            IOTools.deleteRecursivelyOrThrow(marker);
        }
    }
}
