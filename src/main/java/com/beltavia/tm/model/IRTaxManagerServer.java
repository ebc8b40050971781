package com.beltavia.tm.model;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This class is the server side proxy of the application server.
 * 
 */
public interface IRTaxManagerServer extends Remote {

    /**
     * This is the name, the server is bind to.
     */
    String REGISTERED_NAME = "Remote.Tax.Manager";

    /**
     * this returns the server version....
     * 
     * @return String contains a string like "1.2.3.4" ...
     * @throws RemoteException
     *             if something goes wrong...
     */
    String getServerVersion() throws RemoteException;

    /**
     * this method returns the remote interface of the server configuration.
     * 
     * @return IRConfiguration
     * @throws RemoteException
     *             if something goes wrong...
     */
    IRConfiguration getConfiguration() throws RemoteException;

    /**
     * get the server side monitor...
     * 
     * @return IRActivity
     * @throws RemoteException
     *             if something goes wrong...
     */
    IRActivity getActivityMonitor() throws RemoteException;

    /**
     * Get a reference to the license managing component of the given module.
     *
     * @param moduleName name of the module to lookup
     * @return IRLicenseManager interface to the corresponding service
     * @throws RemoteException
     *             if something goes wrong...
     */
    IRLicenseManager getLicenseManager(String moduleName) throws RemoteException;

    /**
     * get the object for bulk handling...
     * 
     * @return IRBulkManager
     * @throws RemoteException
     *             on any error
     */
    IRBulkManager getBulkManager() throws RemoteException;

    /**
     * Server side manager component for task/role based casting
     * 
     * @return IRCastingManager
     * @throws RemoteException on any error
     */
    IRCastingManager getCastingManager() throws RemoteException;

    /**
     * This manager returns the login credentials.
     * 
     * @return IRLoginProvider
     * @throws RemoteException if something breaks.
     */
    IRLoginProvider getLoginManager() throws RemoteException;

    /**
     * Server side update manager
     * 
     * @return IRUpdater
     * @throws RemoteException on any error
     */
    IRUpdater getUpdater() throws RemoteException;

    /**
     * return the server side LockServer component.
     * 
     * @return IRLockServer
     * @throws RemoteException
     *             if something goes wrong
     */
    IRLockServer getLockServer() throws RemoteException;

    /**
     * Returns Signatures from all db. schemas.
     *
     * @return byte[] (ByteArrayListWrapper.class)
     * @throws RemoteException
     * @throws Exception
     */
    byte[] getDbSchemSignatures() throws RemoteException, Exception;

    /**
     * The interface for the in-database content storage.
     * 
     * @return IRVersionContentManager
     * @throws RemoteException
     *             on any Error
     */
    IRVersionContentManager getVersionContentManager() throws RemoteException;

    /**
     * Returns remote bean for database updater.
     *
     * @return IRDbUpdater
     * @throws RemoteException
     */
    IRDbUpdater getDbUpdaterManager() throws RemoteException;
}
