package com.beltavia.tm.loader.secondary;

import java.io.File;
import java.io.FileFilter;

/**
 * Filter class for selecting the "fully downloaded" (or attempted to download) modules
 * only. Accepts only folders whose name starts with a digit and
 * rules out module folders with module.incomplete flag file.
 *
 * @see IncompleteMarker
 */
final class ModuleDirFilter implements FileFilter {

    @Override
    public boolean accept(File pathname) {
        // Plain files are never accepted; a directory must start with a digit and have no marker
        // file.
        if (pathname.isDirectory()) {
            char majorVersionChar = pathname.getName().charAt(0);
            if (!Character.isDigit(majorVersionChar)) {
                return false;
            }
            // This must be the same flag file name that IncompleteMarker creates and clears.
            File incompleteFlagFile = new File(pathname, "module.incomplete");
            return !incompleteFlagFile.exists();
        } else {
            return false;
        }
    }
}
