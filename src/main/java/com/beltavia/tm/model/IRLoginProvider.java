package com.beltavia.tm.model;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface descibes a server side authentication provider which is an
 * adapter between the generalized, weak typed authentication concept and a
 * specific authentication concept on the server side (such as LDAP, AD,
 * Webservices, Data base tables, ...)
 */
public interface IRLoginProvider extends Remote {

    /**
     * The server side authentication provider returns a credential for an
     * authenticated user. Based on this a generic token is returned which is
     * valid for the client.
     *
     * @param userName the login name of the user
     * @param pwd the login pwd of the user
     * @return byte[] the token
     * @throws RemoteException if the login fails...
     */
    byte[] loginUser(String userName, char[] pwd) throws RemoteException;

    /**
     * returns the default acl for objects on the server side. This ACL will be used for imported documents 
     * and other items created server side.
     * @return the encrypted ACL as byte-stream
     * @throws RemoteException if the retrieval fails... 
     */
    byte[] getDefaultAcl() throws RemoteException;
    
    /**
     * invalidate a token given by the user...
     *
     * @param token a byte-array with the token of the user
     * @throws RemoteException on any error
     */
    void logout(byte[] token) throws RemoteException;

    /**
     * get a list of all known groups from the provider this is used for example
     * when creating documents and filling the ACL
     *
     * @return a list of all known groups
     * @throws RemoteException in errors
     */
    String[] getKnownGroups() throws RemoteException;

    /**
     * get a list of all known users from the provider this is used for example
     * when creating documents and filling the ACL
     *
     * @return a list of all known users
     * @throws RemoteException in errors
     */
    String[] getKnownUsers() throws RemoteException;
}
