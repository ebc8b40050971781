package com.beltavia.tm.model;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * This interface describes the remote interface of the server license manager
 * 
 */
public interface IRLicenseManager extends Remote {

    /**
     * Get number of currently active licenses, i.e., currently running sessions
     * @return int
     * @throws RemoteException on any error
     */
    int getActiveLicenseCount() throws RemoteException;

    /**
     * activate a license
     * @param key String
     * @param coyNr String
     * @param rfp String
     * @param user String
     * @return boolean
     * @throws IOException from RMI, or on errors
	 * @throws RemoteException 
     */
    boolean activateLicense(String key, String coyNr, String rfp, String user)
			throws RemoteException, IOException;

    /**
     * Activates a license offline.
     * @param tokenId byte[]
     * @param key String
     * @param user String
     * @throws RemoteException
     */
    void activateLicenseOffline(byte[] tokenId, String key, String user) throws RemoteException;

    /**
     * Deletes the License with the given tokenId
     * @param data byte[]
     * @throws RemoteException from RMI, or on errors
     * @throws IOException
     */
    void deleteLicense(byte[] data)
            throws RemoteException, IOException;

    /**
     * get all licenses for licence export utility
     * @return byte[] is the serialized list of tokens
     * @throws RemoteException from RMI, or on errors
     * @throws IOException
     */
    byte[] getAllLicenses()
			throws RemoteException, IOException;

    /**
     * Get a license property.
     * @param key String Property
     * @return property value, or null
     * @throws RemoteException on any error
     */
    String getLicenseProperty(String key) throws RemoteException;

    /**
     * return all License properties/values in a Map
     * @return Map containing all licensed properties
     * @throws RemoteException from RMI, or on errors
     */
    Map getLicensedProperties() throws RemoteException;

    /**
     * Import data from byte array and update the existing license
     * @param data byte[]
     * @throws RemoteException  from RMI, or on errors
     * @throws IOException
     */
    void importLicense(byte[] data)
            throws RemoteException, IOException;

    /**
     * return the hostname of the current server
     * @return String
     * @throws RemoteException
     */
    String getHostName() throws RemoteException;

    /**
     * Notify all connected clients, that Database-Schema has been changed 
     * @throws RemoteException
     */
    void updateConfiguration() throws RemoteException;
}
