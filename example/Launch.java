import com.beltavia.tm.loader.secondary.AppLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * An example host: loads the application module with AppLoader and starts its startup class.
 * Run from the repository root with -Dapp.xml.path=stubs/app.xml; -Dinteractive=false logs errors
 * instead of showing dialogs.
 */
public class Launch {

  public static void main(String[] args) throws Exception {
    AppLoader loader = new AppLoader(Boolean.parseBoolean(System.getProperty("interactive", "true")));
    if (!loader.loadApplication(args)) {
      // AppLoader has already reported the error
      return;
    }
    File jar = loader.getAppMainJarFile();
    URLClassLoader classLoader = new URLClassLoader(new URL[] {jar.toURI().toURL()});
    Class<?> startup = classLoader.loadClass(loader.getStartupClass());
    Method main = startup.getMethod("main", String[].class);
    main.invoke(null, (Object) loader.getAppArguments());
  }
}
