package com.beltavia.tm.model;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface for task/role based casting. A mapping is identified by the pair (roleId,
 * recepientId): addMapping and removeMapping take the same pair, so removal must use exactly the
 * values given when the mapping was added. Every read returns a plain String, and every call can
 * fail with RemoteException.
 */
public interface IRCastingManager extends Remote {

    /**
     * Server side "stub" for task/role based casting
     * @param data   byte array may contain any kind of vector encoded Business metadata 
     * @return  byte array may contain any kind of vector encoded Business metadata 
     * @throws RemoteException
     */
    public String getIdentityRoles(byte[] data)
            throws RemoteException;

    /**
     * Server Task/Role based casting - Read mapped Principals based on metadata from corresponding Business side casting table.
     * @param roleId
     * @return
     * @throws RemoteException
     */
    public String getMappedPrincipals(int roleId)
            throws RemoteException;

    /**
     * Server Task/Role based casting - Add new mapping
     * @param roleId
     * @param recepientId
     * @throws RemoteException
     */
    public void addMapping(int roleId, String recepientId)
            throws RemoteException;

    /**
     * Server Task/Role based casting - Remove existing mapping
     * @param roleId
     * @param recepientId
     * @throws RemoteException
     */
    public void removeMapping(int roleId, String recepientId)
            throws RemoteException;

    /**
     * Server side Task/Role - based casting - Read existing corresponding mappings from all affected Business side casting tables
     * @param nameToJoin
     * @return
     * @throws RemoteException
     */
    public String getPrincipalRoles(String nameToJoin)
            throws RemoteException;

    /**
     * Server side Task/Role based casting - Read existing corresponding mappings from all affected Business side casting tables
     * @param nameToJoin
     * @return
     * @throws RemoteException
     */
    public String getUserRoles(String nameToJoin)
            throws RemoteException;
}
