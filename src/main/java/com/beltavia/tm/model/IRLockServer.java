package com.beltavia.tm.model;

import com.beltavia.db.domain.LockInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface destribes a server side lock manager
 * 
 */
public interface IRLockServer extends Remote {

    /**
     * remote name of the lock server...
     */
    String REGISTERED_NAME = "Remote.Lock.Server";

    /**
     * @return the shortest interval for lock update poling
     * 
     * @throws RemoteException
     *             if something goes wrong
     */
    long getLockUpdateInterval() throws RemoteException;

    /**
     * @param id the id of the item, we want to check
     * @return the lock of an item.
     * @throws RemoteException
     *             if something goes wrong
     */
    LockInfo getLockInfo(String id) throws RemoteException;

    /**
     * locks a new item, if the item is already locked the call returns without
     * action!
     * 
     * @param id
     *            of the item to lock
     * @param token
     *            the lock-token of the user
     * @param owner
     *            String
     * @throws RemoteException
     *             on any errors
     */
    void lockItem(String id, String token, String owner) throws RemoteException;

    /**
     * unlocks an item...
     * 
     * @param id
     *            of the item to unlock
     * @param token
     *            the lock token of the user
     * @param owner
     *            String
     * @throws RemoteException
     *             on any errors
     */
    void unLockItem(String id, String token, String owner)
            throws RemoteException;

    /**
     * @param id String
     * @param token String the id of the lock/operator
     * @param owner String
     * @throws RemoteException on any errors
     */
    void updateLock(String id, String token, String owner)
            throws RemoteException;

}
