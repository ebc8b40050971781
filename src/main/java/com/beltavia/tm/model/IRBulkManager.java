package com.beltavia.tm.model;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * This interface descibes a server side manager component as a "black box", which provides metadata only
 */
public interface IRBulkManager extends Remote {
    /**
     * @return list of printers
     * @throws RemoteException
     */
    List getPrinters() throws RemoteException;

    /**
     * @throws RemoteException
     */
    String getServerHostName() throws RemoteException;

}
