package com.beltavia.tm.loader.secondary;

/**
 * Enumerates different possible modes of launch.
 */
enum LoaderMode {
    LOCAL,
    RMI,
    REST;

    /**
     * Returns a copy, so callers may change the array without affecting later calls.
     */
    public static LoaderMode[] copyValues() {
        return LoaderMode.values().clone();
    }
}
