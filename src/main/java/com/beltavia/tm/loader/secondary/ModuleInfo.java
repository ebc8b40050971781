package com.beltavia.tm.loader.secondary;

import java.io.File;
import java.io.Serializable;

/**
 * Main responsibility of this class that it holds information about a specific (version) of code module.
 * The version information is used to keep version information inside the class. This will ensure
 * that based on properties of such instance, the class loader can make selection of program module
 * required.
 *
 */
public final class ModuleInfo implements Serializable {

    private String name;
    private int majorVersion;
    private String platform;
    private String location;
    private String label;
    private long size;

    public ModuleInfo(String name, String version, String platform) {
        this.name = name;
        // The version must be an integer string, otherwise NumberFormatException is thrown.
        this.majorVersion = Integer.parseInt(version);
        this.platform = platform;
    }

    /**
     * Name of the module. Will be used together with platform and version for
     * identification of the module instance.
     * @return The name of the module. E.g. "DrTax3".
     */
    public String getName() {
        return name;
    }

    /**
     * The platform of a module instance.
     * @return the name/keyword/string for a platform.
     */
    public String getPlatform() {
        return platform;
    }

    /**
     * The major version of the module. The only purpose this value has is in combination with name and platform.
     * @return the major version number
     */
    public int getMajorVersion() {
        return majorVersion;
    }

    public String getLabel() {
        return label;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * The module size in bytes.
     * @return the size of the module in bytes.
     */
    public long getSize() {
        // A size of zero or less is reported as 1, so callers can divide by it.
        return size <= 0 ? 1 : size;
    }

    public String getKey() {
        // For example, DrTax3_2_win for name DrTax3, version 2 and platform win.
        return getName() + "_" + Integer.toString(getMajorVersion()) + "_" + getPlatform();
    }

    public File resolveIn(String rootFolder) {
        return resolvePath(rootFolder, getLocation());
    }

    public File resolvePath(String rootFolder, String location) {
        // The layout is <version><platform>/<name>/<location>, e.g. root/2win/DrTax3/lib.jar. The
        // leading digit is what ModuleDirFilter checks.
        String templated = Integer.toString(getMajorVersion()) + getPlatform() + File.separator + getName() + File.separator + location;
        return new File(rootFolder, templated);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof ModuleInfo)) {
            return false;
        }
        ModuleInfo other = (ModuleInfo) o;
        // Identity is name, major version and platform only; location, label and size are ignored,
        // in line with hashCode and getKey.
        return getName().equals(other.getName())
            && getMajorVersion() == other.getMajorVersion()
            && getPlatform().equals(other.getPlatform());
    }

    @Override
    public int hashCode() {
        return (getName() + getPlatform() + getMajorVersion()).hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getKey());
        builder.append(", V: ");
        builder.append(getLocation());
        // The size is shown only together with a label.
        if (getLabel() != null) {
            builder.append(" (");
            builder.append(getLabel());
            builder.append(", Size=");
            // Integer division, so sizes under 1024 bytes show as 0Kb.
            builder.append((getSize() / 1024)); //kilo bytes
            builder.append("Kb.)");
        }
        return builder.toString();
    }
}
