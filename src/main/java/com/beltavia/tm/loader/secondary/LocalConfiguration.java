package com.beltavia.tm.loader.secondary;

import com.beltavia.tm.exceptions.ConfigurationException;
import com.beltavia.tm.model.Chunk;
import com.beltavia.tm.model.IRConfiguration;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * this class implements the configuration interface for a local configuration file
 */
final class LocalConfiguration implements IRConfiguration
{
  /**
   * Used by getCurrentVersion to scan the module folders, so version lookup follows the factory's
   * current cache folder.
   */
  final ConfigurationFactory factory;

  /**
   * the tag that holds the toplevel lib folder
   */
  private static final String TAG_LIBROOT = "lib-location";
  /**
   * the private name of the xml file
   */
  private String m_configFile;
  /**
   * the root path of the lib folder tree
   */
  private String m_libRootPath;
  /**
   * constructor setting up the configuration from a xml file
   * @param factory the factory that created this class
   * @param filename the name of a configuration file
   * @exception ConfigurationException thrown if any
   * parsing errors occur
   */
  LocalConfiguration(ConfigurationFactory factory, String filename) throws ConfigurationException
  {
    // construct fields
    this.factory = factory;
    m_configFile = filename;

    // get the xml data
    loadXmlConfiguration();
  }

  /**
   * this methd parses the configuration file
   * @exception ConfigurationException thrown if any exceptions occur
   */
  private void loadXmlConfiguration() throws ConfigurationException
  {
    File cf = new File(m_configFile);
    Document document;

    // A missing file fails with its path in the message; the file is not created.
    if ( cf.exists() )
    {
      try
      {
        // use factory to get a suitable parser
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try {
          // Asks the parser to reject any DOCTYPE. If the parser does not know this feature, the
          // exception is ignored and parsing goes on without it.
          factory.setFeature(
                            "http://apache.org/xml/features/disallow-doctype-decl",
                            true);
        } catch (Exception e) {
          // Ignored
        }

        DocumentBuilder parser = factory.newDocumentBuilder();
        // get the xml document
        document = parser.parse(cf);
      }
      // ok --> parse to ConfigurationException
      catch( Throwable e )
      {
        // Any parse failure, including errors, becomes a ConfigurationException with the original
        // as its cause.
        throw new ConfigurationException(Messages.getMessage("error.parsing.config.file"), e);
      }
    }
    else
    {
      throw new ConfigurationException(Messages.getMessage("missing.config.file", m_configFile));
    }
    // now get the parameters
    Element child;
    Element root = document.getDocumentElement();
    // traverse all parameter tags and get all children
    child = getChildParameter(root,TAG_LIBROOT);
    // we should have at least these children
    if ( child == null )
    {
      // lib-location is required. An empty element is accepted and gives an empty path.
      throw new ConfigurationException(Messages.getMessage("config.file.format.error"));
    }
    else
    {
      m_libRootPath = getTextValue(child);
    }
  }

  /**
   * Helper method used to get the first (!)
   * parameter element  with a specific tag name from an Element
   * @param rootElement the parent Element to traverse
   * @param tagName the name of the tag we search for
   * @return the first found parameter Element or null
   */
  private Element getChildParameter( Element rootElement, String tagName)
  {
    NodeList children;
    // Searches all descendants, not only direct children, in document order; the first match wins.
    children = rootElement.getElementsByTagName(tagName);
    if ( children.getLength() < 1 )
      return null;
    else
    {
      return(Element)children.item(0);
    }
  }
  /**
   * tries to extract the character data form a xml element
   * @param e the xml element
   * @return the character data between the opening and the closing tag. this
   * method just returns the first textnode in the element
   */
  private String getTextValue(Element e)
  {
    NodeList children;
    children = e.getChildNodes();
    Text txt = null;
    // Only the first text node counts, and it is not trimmed. CDATA sections count as text, and
    // text after an embedded comment or child element is lost. With no text at all the result is
    // "".
    for ( int i = 0; i<children.getLength(); i++)
    {
      Node n = children.item(i);
      if ( n instanceof Text)
      {
        txt = (Text)n;
        break; // select the first Textnode only.
      }
    }
    if ( txt != null )
    {
      return txt.getNodeValue();
    }
    else
    {
      return "";
    }
  }
  /**
   * @return the path to the lib directory
   */
  String getLibRootPath()
  {
    return(m_libRootPath);
  }
  /** @return Returns the currentVersion of this module */
  public String getCurrentVersion(String moduleName, String moduleType, String moduleYear)
  {
    // Name of the newest version folder, or "" when the module has no folder or no version folder.
    File versionFolder = factory.findModuleDirectory(moduleName, moduleType, moduleYear);
    if (versionFolder == null)
      return "";
    return versionFolder.getName();
  }
  /**
   * closes a module, nothing to do for a local configuration
   */
  public void closeModule()
  {}
  /**
   * get the next chunk of a module
   * @return always an empty chunk without more data for a local configuration
   */
  public Chunk getChunk()
  {
    // Returns a new empty chunk on every call with haveMoreData false, so a reader stops after one
    // call.
    Chunk ch = new Chunk();
    ch.data = new byte[0];
    ch.offset = 0;
    ch.haveMoreData = false;
    return ch;
  }
  /**
   * open a module
   * @return always 0 for a local configuration
   */
  public long openModule(String moduleName, String moduleType, String moduleYear, String version)
  {
    // Like the methods below, this returns a fixed value: reads give 0, false, "" or empty arrays,
    // and saves do nothing.
    return 0;
  }
  /**
   * gets the parameter.
   * @param parameterId the id of the parameter (use the TAG_XXX static values)
   * @return always an empty string for a local configuration
   */
  public String getStringParameter(int parameterId)
  {
      return "";
  }
  /**
   * gets boolean parameter.
   * @param parameterId the id of the parameter (use TAG_XXX)
   * @return always false for a local configuration
   */
  public boolean getBooleanParameter(int parameterId)
  {
      return false;
  }
  /**
   * gets the integer parameter.
   * @param parameterId the id of the parameter (use the TAG_XXX)
   * @return always 0 for a local configuration
   */
  public int getIntegerParameter(int parameterId)
  {
    return 0;
  }
  
  /**
   * get the module years in which these files are available to download
   * @param moduleName the name of the module
   * @param moduleType the software type (e.g. UST)
   * @return always an empty list for a local configuration
   */
  public List getModuleYears(String moduleName, String moduleType)
  {
      return new ArrayList();
  }
  

  /**
   * applies the current configuration, nothing to do for a local configuration
   */
  public void saveConfiguration()
  {}
  /** save a parameter, ignored for a local configuration
   * @param parameterId the id of the parameter
   * @param value the string value to set
   */
  public void saveParameter(int parameterId, String value)
  {}
  /** save a parameter, ignored for a local configuration
   * @param parameterId the id of the parameter
   * @param value the boolean value to set
   */
  public void saveParameter(int parameterId, boolean value)
  {}
  /** save a parameter, ignored for a local configuration
   * @param parameterId the id of the parameter
   * @param value the integer value to set
   */
  public void saveParameter(int parameterId, int value)
  {}

@Override
public byte[] getByteArrayParameter(int parmId) throws RemoteException, ConfigurationException {
    return new byte[]{};
}

@Override
public void saveParameter(int parmId, byte[] value) throws RemoteException, ConfigurationException {
}

@Override
public byte[] getByteArrayParameter(int parmId, String moduleType) throws RemoteException, ConfigurationException {
    return new byte[]{};
}

@Override
public void saveParameter(int parmId, String moduleType, byte[] value) throws RemoteException, ConfigurationException {
}

}
