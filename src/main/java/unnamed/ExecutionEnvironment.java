/*
 * Finds where a class was loaded from on disk by asking its class loader for the .class resource
 * URL and turning that URL into a File. getInstallDir builds on this and returns the folder
 * holding the jar or, for loose class files, the classpath root. Lookup failures are logged and
 * reported as null.
 */
package unnamed;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionEnvironment {

    private static final Logger log = LoggerFactory.getLogger(ExecutionEnvironment.class);

    private ExecutionEnvironment() {
        throw new IllegalStateException("Attempt to instantiate utility class ExecutionEnvironment");
    }

    /**
     * For a loose class file, climbs one directory per dot in the class name: a.b.C found at
     * /x/a/b/C.class starts at /x/a/b and climbs twice to /x.
     */
    public static String getInstallDir(Class clazz) {
        File file = ExecutionEnvironment.getClassFile(clazz);

        if(file == null) {
            return null;
        } else {
            boolean isJarFile = file.getName().toLowerCase().endsWith(".jar");
            File parent = file.getParentFile();
            if(isJarFile) {
                return parent.getAbsolutePath();
            } else {
                String clazzName = clazz.getName();

                for(int i = clazzName.indexOf('.')+1; i > 0; i = clazzName.indexOf('.')+1) {
                    parent = parent.getParentFile();
                    clazzName = clazzName.substring(i);
                }

                return parent.getAbsolutePath();
            }
        }
    }

    public static File getClassFile(Class clazz) {
        return locateClassFile(clazz, clazz.getClassLoader());
    }

    public static File locateClassFile(Class clazz, ClassLoader loader) {
        String clazzName = clazz.getName();
        String location = clazzName.replace('.', '/') + ".class";
        URL url = loader.getResource(location);
        String path = null;
        if(url != null) {
            try {
                // Plus signs are escaped first because URLDecoder turns '+' into a space, which
                // would corrupt a path containing a literal plus.
                path = URLDecoder.decode(url.toString().replace("+", "%2B"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                path = url.toString();
            }

            // indexOf returns -1 when the prefix is absent, which gives 5, so any value below 6
            // means "file:/" was not found.
            int beginIndex = path.indexOf("file:/") + 6;

            if(beginIndex < 6) {
                log.error("cannot fine pattern 'file:/' in the path [{}]", path);
                return null;
            }

            int endIndex = path.length();
            if(path.startsWith("jar:")) {
                // For jar: URLs the part after '!' names the entry inside the archive, so only the
                // jar file's own path is kept.
                endIndex = path.indexOf("!");
            }

            path = path.substring(beginIndex, endIndex);
            // Stripping "file:/" also removed the root slash, which is restored here.
            if(Platform.isLinux() || Platform.isMac()) {
                path = "/" + path;
            }

            if(Platform.isWindows() && path.startsWith("/")) {
                path = "/" + path;
            }

            return new File(path);
        } else {
            log.error("Failed to locate URL for resource [{}]", location);
            return null;
        }
    }
}
