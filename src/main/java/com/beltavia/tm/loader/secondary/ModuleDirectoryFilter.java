/*
 * Accepts only directories whose names begin with three dot-separated numbers, such as 1.4.2 or
 * 1.4.2-rc, for version pruning.
 */
package com.beltavia.tm.loader.secondary;

import java.io.File;
import java.io.FileFilter;

public class ModuleDirectoryFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            String fileName = file.getName();
            if (fileName.matches("\\d+\\.\\d+\\.\\d+.*")) {
                return true;
            }
        }
        return false;
    }
}
