package com.beltavia.tm.model;

import com.beltavia.tm.exceptions.ConfigurationException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * This class holds the remote interface to the configuration.
 */
public interface IRConfiguration extends Remote {

    /**
     * Parameter ids for the get*Parameter and saveParameter methods. Client and server both
     * compile against this interface, so once deployed an id's number must stay fixed. The numbers
     * are not contiguous: 5, 6, 12, 13, 17, 19, 24 and 29 are unused. Nothing here ties an id to a
     * value type. The caller picks the boolean, int, String or byte[] getter and setter, and the
     * interface does not stop a getter that does not match the stored value.
     */
    int PARAM_DB_SKIN = 2;
    int PARAM_DB_PASSWORD = 3;
    int PARAM_DB_USER = 4;
    /**
     * Ids are grouped by name, not by number. PARAM_DB_DRIVER_MODULE (33) lies far from the other
     * database ids (2, 3, 4, 7), so code must not assume that a group covers a contiguous range.
     */
    int PARAM_DB_URL = 7;
    int PARAM_PROXY_HOST = 8;
    int PARAM_PROXY_PASSWORD = 9;
    int PARAM_PROXY_PORT = 10;
    int PARAM_PROXY_USER = 11;
    int PARAM_UPDATE_SERVER_URL = 14;
    int PARAM_DIRTY_FLAG = 15;
    int PARAM_AUTH_PROVIDER = 16;
    int PARAM_AUTH_CONFIG_VALUE = 18;
    /**
     * The server description ids are also scattered: version 20, build date 21, Java version 28,
     * bit width 39 and platform 42.
     */
    int PARAM_SERVER_VERSION = 20;
    int PARAM_SERVER_BUILD_DATE = 21;
    int PARAM_FORM_META_SERVER_URL = 22;
    int PARAM_MAX_OPENED_DOCUMENTS = 23;
    int PARAM_AUTOUPDATE_MODE = 25;
    int PARAM_DRLEX_SERVER_URL = 26;
    int PARAM_ID = 27;
    int PARAM_SERVER_JAVA_VERSION = 28;
    /**
     * Allowing mass delete and backing up before it are separate boolean ids, and one can be saved
     * without the other.
     */
    int PARAM_ALLOW_MASS_DELETE = 30;
    int PARAM_BACKUP_BEFORE_MASS_DELETE = 31;
    int PARAM_MARK_COMPLETED_DOCS_READONLY = 32;
    int PARAM_DB_DRIVER_MODULE = 33;
    int PARAM_PAGE_SIZE = 34;
    int PARAM_SHOW_SECURITY_STEP = 35;
    int PARAM_SHOW_COMMENT = 36;
    int PARAM_ENFORCE_SECURITY = 37;
    int PARAM_HIDE_FULL_ACCESS_SECURITY = 38;
    int PARAM_SERVER_JAVA_BIT_WIDTH = 39;
    int PARAM_VERSIONS_TO_KEEP = 40;
    int PARAM_CLIENT_CORE_MODULE_DESCR = 41;
    int PARAM_SERVER_PLATFORM = 42;
    /**
     * The highest id in use is 43.
     */
    int PARAM_COMPARE_CLERKS = 43;


    /**
     * this method returns the lates tversion number available at the update
     * server...
     * @param moduleName String
     * @param moduleType String
     * @param moduleYear String
     * @return String
     * @throws RemoteException if there is a network error...
     */
    String getCurrentVersion(String moduleName, String moduleType, String moduleYear)
            throws RemoteException;

    /**
     * Opens a remote channel...
     * @param moduleName String
     * @param moduleType String
     * @param moduleYear String
     * @param version String
     * @return long the (negative) size of the module in bytes
     * @throws RemoteException if there is a communication problem
     */
    long openModule(String moduleName, String moduleType,
            String moduleYear, String version) throws RemoteException;

    /**
     * Close the remote channel (and free resources)
     * @throws RemoteException if there is a network error...
     */
    void closeModule() throws RemoteException;

    /**
     * Get the current chunk
     * @return chunk object containing chunk-data and chunk-offset
     * @throws RemoteException if there is a network error...
     */
    Chunk getChunk() throws RemoteException;

    /**
     * Get the list of available product years
     * @param product name of the product
     * @param platform name of the platform
     * @return list of available product years (see getCurrentVersion() for version format)
     * @throws RemoteException if there is a network error...
     */
    List getModuleYears(String product, String platform) throws RemoteException;

    /**
     * read a boolean parameter
     * @param id int the configuration id
     * @return boolean the value
     * @throws RemoteException if there is a network error...
     * @throws ConfigurationException if there something wrong in the configuration
     */
    boolean getBooleanParameter(int id) throws RemoteException, ConfigurationException;

    /**
     * read an integer parameter
     * @param id int the configuration id
     * @return integer value
     * @throws RemoteException if there is a network error...
     * @throws ConfigurationException if there something wrong in the configuration
     */
    int getIntegerParameter(int id) throws RemoteException, ConfigurationException;

    /**
     * read an String parameter
     * @param id int the configuration id
     * @return String String value
     * @throws RemoteException if there is a network error...
     * @throws ConfigurationException if there something wrong in the configuration
     */
    String getStringParameter(int id) throws RemoteException, ConfigurationException;

    /**
     * Save the configration.
     * @throws RemoteException if there is a network error...
     * @throws ConfigurationException if there something wrong in the configuration...
     */
    void saveConfiguration() throws RemoteException, ConfigurationException;

    /**
     * save a boolean parameter
     * @param id int the param id
     * @param value boolean value
     * @throws RemoteException if there is a network error...
     * @throws ConfigurationException if there something wrong in the configuration
     */
    void saveParameter(int id, boolean value) throws RemoteException,
            ConfigurationException;

    /**
     * save an integer parameter
     * @param id int the param id
     * @param value int value
     * @throws RemoteException if there is a network error...
     * @throws ConfigurationException if there something wrong in the configuration
     */
    void saveParameter(int id, int value) throws RemoteException,
            ConfigurationException;

    /**
     * save a String parameter
     * @param id int the param id
     * @param value String value
     * @throws RemoteException if there is a network error...
     * @throws ConfigurationException if there something wrong in the configuration
     */
    void saveParameter(int id, String value) throws RemoteException,
            ConfigurationException;

    /**
     * read a byte array parameter
     * @param id int the configuration id
     * @return byte[] value
     * @throws RemoteException if there is a network error...
     * @throws ConfigurationException if there something wrong in the configuration
     */
    byte[] getByteArrayParameter(int id) throws RemoteException, ConfigurationException;

    /**
     * save a byte array parameter
     * @param id int the param id
     * @param value byte[]  value
     * @throws RemoteException if there is a network error...
     * @throws ConfigurationException if there something wrong in the configuration
     */
    void saveParameter(int id, byte[] value) throws RemoteException,
            ConfigurationException;

    /**
     * read a byte array parameter from one of the "moduled" parameter-tables.
     *
     * @param id int the param id
     * @param key key for single array
     * @return byte[] value
     * @throws RemoteException if there is a communication problem
     * @throws ConfigurationException if there is a problem with the
     * configuration
     */
    byte[] getByteArrayParameter(int id, String key) throws RemoteException,
            ConfigurationException;

    /**
     * save a byte array parameter to one of the modules.
     *
     * @param id int the param id
     * @param key key for single array
     * @param value byte[] value
     * @throws RemoteException if there is a communication problem
     * @throws ConfigurationException if there is a problem with the
     * configuration
     */
    void saveParameter(int id, String key, byte[] value)
            throws RemoteException, ConfigurationException;
}
