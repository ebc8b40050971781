package com.beltavia.tm.loader.secondary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.InvalidPropertiesFormatException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import unnamed.Platform;

/**
 * Static class for loading localized resources and getting
 * the file paths for class module locations.
 * The locale specific messages file will e.g. be named "messages_de.xml".
 *
 */
public class Messages {

    static private final Logger LOGGER = Logger.getLogger(Messages.class.getName());
    private static Properties properties = null;

    /**
     * Attempt to get into the folder where the class lays.
     * Assume that the classloader URL path reflects the folder structure of
     * the class packaging name. If the class entry is inside a jar, the
     * folder of the jar is returned.
     *
     * @param classType
     * @return Local folder for the passed in class or null if the code was unable to determine the location
     */
    public static String getInstallDirectory(Class classType) {
        File base = getClassFile(classType);
        if (base == null) {
            return null;
        }

        // A class inside a jar resolves to the jar file itself, so its parent is already the
        // install folder.
        boolean isJar = base.getName().toLowerCase().endsWith(".jar");

        File locationDir = base.getParentFile();
        // in case it came from jar, we are already inside the install dir
        if (isJar) {
            return locationDir.getAbsolutePath();
        }
        // Each '.' in the class name moves one folder up. For
        // com.beltavia.tm.loader.secondary.Messages, the five dots take locationDir from secondary up
        // to the classpath root.
        String className = classType.getName();
        // indexOf gives -1 when there is no dot, so the +1 makes 0 the stop value of the loop.
        int packageSeparator = className.indexOf('.') + 1;
        // go through all levels of packaging
        while (packageSeparator > 0) {
            locationDir = locationDir.getParentFile();
            className = className.substring(packageSeparator);
            packageSeparator = className.indexOf('.') + 1;
        }
        return locationDir.getAbsolutePath();
    }

    /**
     * Returns the fully qualified or jar file path that the
     * class is located in.
     * @param classType
     * @return  File for the passed class or null if the system failed to determine it.
     */
    public static File getClassFile(Class classType) {
        return findClassFile(classType, classType.getClassLoader());
    }

    /**
     * Returns the fully qualified or jar file path that the
     * class is located in relative to the passed in class loader instance.
     * This method is very similar to {@link #getClassFile(java.lang.Class)}
     * except that it is more generic, allowing not just the default class loader
     * but any user-provided class loader.
     *
     * @param classType
     * @param loader
     * @return  File for the passes class or null if the system failed to determine it.
     */
    public static File findClassFile(Class classType, ClassLoader loader) {
        String name = classType.getName().replace('.', '/') + ".class";
        URL url = loader.getResource(name);
        if (url != null) {
            String text = null;
            try {
                // '+' is escaped to %2B first so that URLDecoder keeps literal plus signs instead
                // of turning them into spaces.
                text = URLDecoder.decode(url.toString().replaceAll("\\+", "%2B"), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                text = url.toString();
            }
            int basePos = text.indexOf("file:/");
            // indexOf returns -1 when the prefix is absent, which leaves basePos at 5, below the
            // prefix length of 6; only that case fails the check below.
            basePos += "file:/".length();
            if (basePos < "file:/".length()) {
                LOGGER.severe("cannot fine pattern 'file:/' in the path [" + text + "]");
                return null;
            }
            int endPos = text.length();
            boolean isJar = text.startsWith("jar:");
            if (isJar) {
                // For a URL like jar:file:/a/b.jar!/x/Y.class, the path ends before '!', giving
                // the jar path.
                endPos = text.indexOf("!");
            }
            // The slash of 'file:/' is cut off here and is added back below on Linux and Mac.
            String location = text.substring(basePos, endPos);
            if (Platform.isLinux() || Platform.isMac()) {
                location = "/" + location;
            }
            if (Platform.isWindows()) {
                if (location.startsWith("/")) {
                    location = "/" + location;
                }
            }
            return new File(location);
        }
        LOGGER.severe("Failed to locate URL for resource [" + name + "]");
        return null;
    }

    /**
     * Loads the properties from designated locale xml file selecting
     * "messages.xml" or "messages_{language_code}.xml".
     *
     * @param key property key/label
     * @param args optional properties. They will be used in the {@link java.text.MessageFormat#format(java.lang.Object[]) format() } method of the <code>MessageFormat</code> class.
     * @return the properties value for the <code>key</code>. If no property is defined for the key, it will return the value of 'key'.
     */
    public static String getMessage(String key, Object... args) {
        // The messages are loaded once, on the first call. Later calls reuse this table even if
        // loading failed and left it empty.
        if (properties == null) {
            properties = new Properties();
            String language = Locale.getDefault().getLanguage();
            String fileName = "/resources/messages.xml";
            // Any language code of two or more letters selects messages_<lang>.xml, e.g.
            // messages_de.xml.
            if (language != null && language.length() > 1) {
                fileName = "/resources/messages_" + language + ".xml";
            }
            InputStream stream = null;
            try {
                stream = Messages.class.getResourceAsStream(fileName);
                if (stream != null) {
                    properties.loadFromXML(stream);
                } else {
                    // Falls back to the default messages.xml when no file exists for the language.
                    stream = Messages.class.getResourceAsStream("/resources/messages.xml");
                    if (stream != null) {
                        properties.loadFromXML(stream);
                    }
                }
            } catch (InvalidPropertiesFormatException ex) {
                ex.printStackTrace(System.err);
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException ex) {
                }
            }
        }
        // returns the key itself when no property is defined for it.
        if (!properties.containsKey(key)) {
            return key;
        }
        String pattern = properties.getProperty(key);
        // Without arguments the pattern is returned raw, so MessageFormat never processes its
        // quotes or braces.
        if (args.length == 0) {
            return pattern;
        }
        MessageFormat format = null;
        try {
            // An invalid pattern is printed and the text is returned unformatted instead of
            // throwing.
            format = new MessageFormat(pattern);
        } catch (Throwable ex) {
            ex.printStackTrace(System.err);
        }
        return format == null ? pattern : format.format(args);
    }
}
