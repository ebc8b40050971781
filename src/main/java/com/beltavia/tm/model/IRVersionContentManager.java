package com.beltavia.tm.model;

import com.beltavia.dm.core.ContentVersionInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface describes the remote interface of the server - content
 * store
 *
 */
public interface IRVersionContentManager extends Remote {

    /**
     * Opens a content for saving. If one or both of the parameters are
     * null, a NEW item or version is created with a new ID(s).
     * @param itemId String the ID of the item (or null for a new item)
     * @param versionId String the ES ID (or null for a new version)
     * @return long the version handle
     * @throws RemoteException on any error
     */
    long openContentForSave(String itemId, String versionId)
            throws RemoteException;

    /**
     * Send the fields to the remote server
     * @param vHandle long to identify the version upon write
     * @param serializedFields byte[] ByteArrayListWrapper containing all
     * fields as Strings
     * @return boolean
     * @throws RemoteException
     */
    boolean sendFields(long vHandle, byte[] serializedFields)
            throws RemoteException;

    /**
     * Send a chunk of data to the server. If "append" is set to true,
     * this method will throw an exception if data was already send prior to this
     * chunk.
     * @param vHandle long identifying the written version
     * @param data byte[] the raw data
     * @param offset long offset to write the data
     * @param append boolean if set to true, the given data will be
     * appended. If identical chunks ar esend more than once, the
     * server is free to ignore this chunk, as soon as it assumes that
     * this portio of the data has already been received.
     * @return boolean indicating success.
     * @throws RemoteException on any remote error
     */
    boolean sendDataChunk(long vHandle, byte[] data, long offset, boolean append)
            throws RemoteException;

    /**
     * Close the version for saving
     * @param vHandle long the version handle
     * @param completed boolean TRUE if ALL went well, and the new version is
     * now complete FALSE if writing the version had to be canceled. The server
     * will assume that the previous file will still be used / the version is
     * invalid.
     * @return boolean indicating success
     * @throws RemoteException on any error
     */
    boolean closeContentForSave(long vHandle, boolean completed)
            throws RemoteException;

    /**
     * Open a content for reading. if fieldSet is either null, or BUSINESS_FIELDS
     * are send, the version is opened for content retrieval.
     * @param itemId String the ID of the item to load
     * @param versionId String the ID of he version
     * @param fieldSet String id of the wanted field set. If set to either null
     * or BUSINESS_FIELDS, the content is returned too. If set to
     * ALL_FIELDS, no data is being returned. this is typically being used for
     * "pre-checking" if there IS any content, and what size it has
     * @return long the negative size of the field/content in Bytes
     * @throws RemoteException on any error
     */
    long openContentForLoading(String itemId, String versionId, String fieldSet)
            throws RemoteException;

    /**
     * get the "remaining" size of the currently opened version
     * @param handle long The version handle
     * @return int
     * @throws RemoteException
     */
    int getContentSize(long handle) throws RemoteException;

    /**
     * get the next chunk....
     * @param handle long
     * @return Chunk (will be NULL, if there is no open version)
     * @throws RemoteException
     */
    Chunk getChunk(long handle) throws RemoteException;

    /**
     * Closes a content for reading.
     * @param vHandle long the handle
     * @throws RemoteException on any error.
     */
    void closeContentForLoading(long vHandle) throws RemoteException;

    /**
     * This method deletes EITHER a whole item (if only the "itemId"
     * parameter is given, or only one version (if "versionId" is given as well).
     * @param itemId String the ID of the item to delete
     * @param versionId String null or the ID of the specific version to delete
     * @throws RemoteException on any error
     */
    void deleteItem(String itemId, String versionId)
            throws RemoteException;

    /**
     * This method returns a byte array containing all items of all items
     * of the given enspel id.
     * If set (and present), the same applies to the content
     * fields, and to the version content
     * @param id String enspel item id. May NOT be null !!
     * @param filter String never NULL ! field-filter
     * id-filter. To read all, set both to "*".
     * @return ContentVersionInfo[]
     * @throws RemoteException on any error
     */
    ContentVersionInfo[] getItemVersions(String id, String filter)
            throws RemoteException;

    /**
     * This mathod returns a ByteArrayListWrapper as byte array containing all
     * versinoInformation as Strings.
     * @param itemId String
     * @param versionId String
     * @param filter String
     * @return byte[]
     * @throws RemoteException on any error
     */
    byte[] getVersionFields(String itemId, String versionId, String filter)
            throws RemoteException;
}
