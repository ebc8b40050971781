package com.beltavia.tm.model;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface encapsulates server side user activity management
 * 
 */
public interface IRActivity extends Remote {

    /**
     * 
     * @param loginData
     *            byte[] authentification data
     * @param clientInfo
     *            String for the client version
     * @return String
     * @throws RemoteException
     *             on any error.
     */
    String login(byte[] loginData, String clientInfo)
            throws RemoteException;

    /**
     * @return long (milli-seconds interval)
     * @throws RemoteException throws in case of any error
     */
    long getHeartbeatInterval() throws RemoteException;

    /**
     * @param token String
     * @throws RemoteException throws in case of any error
     */
    void logout(String token) throws RemoteException;

    /**
     * @param token String
     * @param time long
     * @return long
     * @throws RemoteException throws in case of any error
     */
    long heartbeat(String token, long time) throws RemoteException;

    /**
     * Signal the Server when an activity stops
     * @param activity String
     * @param token String
     * @throws RemoteException on any error
     */
    void stopActivity(String activity, String token) throws RemoteException;

    /**
     * @param activity String
     * @param token String
     * @param linesCount is an info to show how many lines were imported
     * @throws RemoteException on any error
     * @throws NotLoggedInException if not logged in
     */
    String startActivity(String activity, String token, int linesCount)
            throws NotLoggedInException, RemoteException;

    /**
     * @param token String
     * @return boolean true = yes there is only 1 user in the system false there
     *         is more than 1 user
     * @throws RemoteException on any error
     */
    boolean amIAlone(String token) throws RemoteException;

    /**
     * Switch loginf for clients on and off.
     * @param enable boolean
     * @param token String
     * @return boolean
     * @throws RemoteException exception from RMI
     */
    boolean enableLogins(String token, boolean enable) throws RemoteException;

    /**
     * Request a restart of all connected clients
     * @param token String
     * @return boolean return true if there is no other user on the system
     * @throws RemoteException on any error
     */
    boolean requestRestart(String token) throws RemoteException;

    /**
     * @return String Filename
     * @throws RemoteException on any error
     */
    String activeUsers() throws RemoteException;

    /**
     * Functionality:
     * Check whether Login-provider or his settings have been changed
     * 
     * @return boolean true = login provider changes (client needs re-login from new login provider)
     * @throws RemoteException on any error
     */
    boolean loginProviderChanged() throws RemoteException;
}
