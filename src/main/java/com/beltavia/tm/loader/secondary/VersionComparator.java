package com.beltavia.tm.loader.secondary;

/**
 * Compare versions in a form: 1.2.3 (a.b.c)
 */
public final class VersionComparator {

    /**
     * @return 0 if equal, -1 if b is newer and a is older, 1 otherwise
     */
    public static int compareVersions(String a, String b) {
        if (a == null) {
            if (b != null) {
                return -1;
            }
            return 0;
        } else if (b == null) {
            return 1;
        }
        String[] aParts = a.split("[^\\d]");
        String[] bParts = b.split("[^\\d]");

        for (int i = 0; i < aParts.length && i < bParts.length; i++) {
            if (Integer.valueOf(aParts[i]) < Integer.valueOf(bParts[i])) {
                return -1;
            } else if (Integer.valueOf(aParts[i]) > Integer.valueOf(bParts[i])) {
                return 1;
            }
        }
        return 0;
    }
}
