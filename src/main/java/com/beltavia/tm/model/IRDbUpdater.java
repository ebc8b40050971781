package com.beltavia.tm.model;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of the server side database schema updater.
 *
 */
public interface IRDbUpdater extends Remote {

    /**
     * Verify prerequisites before switching db. schemas
     *
     * @return message
     * @throws RemoteException
     */
    String verifyPrerequisites()
            throws RemoteException;

    /**
     * @return boolean is in progress
     * @throws RemoteException
     */
    Boolean isWorking()
            throws RemoteException;


    /**
     * @return String
     * @throws RemoteException
     */
    String getStep()
            throws RemoteException;

    /**
     * @return Double
     * @throws RemoteException
     */
    Double getProgress()
            throws RemoteException;

    /**
     * Backup data before switching schema
     *
     * @throws RemoteException
     * @throws Exception
     */
    void backupDatabase()
            throws RemoteException, Exception;

    /**
     * Convert database schema
     *
     * @throws RemoteException
     * @throws Exception
     */
    void convertDatabase()
            throws RemoteException, Exception;

    /**
     * Convert tenant configuration parameters
     *
     * @throws RemoteException
     * @throws Exception
     */
    void convertConfiguration()
            throws RemoteException, Exception;

    /**
     * Convert app.xml configuration
     *
     * @throws RemoteException
     * @throws Exception
     */
    void convertAppXml()
            throws RemoteException, Exception;
}
