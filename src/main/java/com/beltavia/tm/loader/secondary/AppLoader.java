package com.beltavia.tm.loader.secondary;

import com.beltavia.tm.exceptions.ConfigurationException;

import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Class used by main server application and webstart application to load a jar
 * which should then be passed to a class loader. Technically after a successful
 * call to load application there should be one of the methods use to get the
 * jar file and then start up class to start the application. Then there should
 * be a call to getAppArguments to pass the arguments to the startup class which
 * can then start the application.
 */
public class AppLoader {
  private static final Logger LOGGER = Logger.getLogger(AppLoader.class.getName());

  /** is the app running in a interactive or non interactive env */
  private final boolean m_isInteractive;
  /** arguments for the application that will be returned by getAppArguments. */
  private ArrayList m_pgm_args;
  /** helper class for loading configuration */
  ConfigurationLoader m_conf;

  /**
   * setup the app loader
   *
   * @param isInteractive true if running interactively
   */
  public AppLoader(boolean isInteractive) {
    m_isInteractive = isInteractive;
    // init the arguments array
    m_pgm_args = new ArrayList();
    m_conf = null;
  }

  /** Method to get the processed arguments for the application to start up. */
  public String[] getAppArguments() {
    // Empty until loadApplication has run. Each call to loadApplication appends its arguments
    // again, because the list is never cleared.
    return (String[]) m_pgm_args.toArray(new String[m_pgm_args.size()]);
  }

  /**
   * the load application will have downloaded a jar file which will have a main class that must be
   * loaded within a class loader. This class will download this jar and return it as a file to be
   * added to a class loader (if the web start jar will not be available since it will be part of a
   * class loader then null will be returned).
   *
   * @return the file for the main jar (which should contain the startup class) <br>
   */
  public File getAppMainJarFile() {
    // Downloads again on every call. Returns null when loadApplication never ran, or when the
    // download failed after the failure was reported.
    if (m_conf != null) {
      try {
        return m_conf.downloadModule();
      } catch (ConfigurationException ex) {
        fatalError(ex.getMessage(), Messages.getMessage("fatal.error"));
      } finally {
        // Removes the default proxy selector and authenticator installed for the download, on
        // success and on failure alike.
        ConfigurationFactory.resetGlobalSettings();
      }
    }
    return null;
  }

  /**
   * get the name of the class that starts the application inside the main jar.
   *
   * @return the name of the startup class, or null if no application was loaded <br>
   */
  public String getStartupClass() {
    if (m_conf != null) {
      return m_conf.getStartupClass();
    }
    return null;
  }

  /**
   * Load the application jar from the versioning system.
   *
   * <p>After this call is make there should be a call made to getAppArguments to get a list of
   * arguments to within the startup class of the jar and get a class loader set up to run the
   * startup jar or a temorary folder where it is now stored. The startup class should be retrieved
   * with a call to the method getStartupClass
   *
   * @param args the program arguments
   * @return true if the application jar was found, false if an error occurred.
   */
  public boolean loadApplication(String[] args) {
    try {
      // A new loader replaces any earlier one, so the later getters use this call's configuration.
      m_conf = new ConfigurationLoader();
      File ret = null;
      // process command line arguments
      for (String arg : args) {
        m_pgm_args.add(arg);
      }
      try {
        // The loader receives the argument list itself, not a copy.
        if (!m_conf.load(m_isInteractive, m_pgm_args)) {
          // error while trying to process arguments
          fatalError(m_conf.getErrorMessage(), Messages.getMessage("fatal.error"));
          return false;
        }
      } catch (InterruptedException e) {
        // An interrupt ends loading quietly, with nothing shown or logged.
        return false;
      }
      try {
        ret = m_conf.downloadModule();
        // A null file and a missing file are both reported through fatalError and both give false.
        if (ret == null) {
          throw new Exception(Messages.getMessage("no.server.connection"));
        }
        // if file was not found show error
        if (!ret.exists()) {
          throw new Exception("Application jar file was not found: " + ret.getAbsolutePath());
        }
      } catch (Exception ev) {
        fatalError(ev.getMessage(), Messages.getMessage("fatal.error"));
        return false;
      }
    } finally {
      ConfigurationFactory.resetGlobalSettings();
    }
    return true;
  }

  /**
   * A fatal error handler
   *
   * @param errorMessage - the message to show
   * @param title - the title of the message
   */
  private void fatalError(String errorMessage, String title) {
    // In interactive mode the message is shown in a dialog. Off the event thread the call reposts
    // itself, so the dialog is always built on the event dispatch thread. In non-interactive mode
    // the message is only logged.
    if (m_isInteractive) {
      if (EventQueue.isDispatchThread()) {
        JOptionPane.showMessageDialog(null, errorMessage, title, JOptionPane.ERROR_MESSAGE);
      } else {
        EventQueue.invokeLater(() -> fatalError(errorMessage, title));
      }
    } else {
      LOGGER.severe(title + " - " + errorMessage);
    }
  }
}
