package com.beltavia.tm.model;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Upload channel for modules. openModule must come first. Each sendChunk then repeats the module
 * name so the server can check it against the open module, passes the offset of its block, and
 * sets last on the final block. If sendChunk returns true, the module should end after that
 * offset. closeModule ends the channel; pass uncomplete=true after any error so that all data
 * written so far is deleted. Several reads return one formatted String instead of a list. For
 * example, getInstalledModulesList joins entries of the form module#version@timestamp#label with
 * '!'. getProducts is deprecated.
 */
public interface IRUpdater extends Remote {

	/**
	 * @param platform String
	 *            the teget platform
	 * @return List<String> of installed services
	 * @throws RemoteException
	 *             if somehting breaks
	 */
	public String getModules(String platform, String revision) throws RemoteException;

	/**
	 * @param product
	 *            String
	 * @param recepientId
	 *            String
	 * @throws RemoteException
	 *             if something breaks
	 * @return the product modules that should be installed for user
	 */
	@Deprecated
	public String getProducts(String product, String recepientId) throws RemoteException;

	/**
	 * @param platform String
	 *            the target platform
	 * @param revision
	 *            String
	 * @param configId int
	 * @return List<String> of installed services
	 * @throws RemoteException
	 *             if somehting breaks
	 */
	public String getSingleModule(String platform, String revision, int configId) throws RemoteException;

	/**
	 * gets a list of modulnames that are loaded up to now.
	 * 
	 * @return List<String>
	 * @throws RemoteException
	 *             if somehting breaks
	 */
	public List getSupportedModuleList() throws RemoteException;

	/**
	 * get the current list from the installed products the string will have the
	 * following format...
	 * "product:license-serial.license-company.license-department!
	 * testProduct1:22222.ibb.rfp1!testproduct2:33333.ibb.rfp2"
	 * 
	 * @return String the formated product list
	 * @throws RemoteException
	 *             if something goes wrong...
	 */
	public String getInstalledProductsList() throws RemoteException;

	/**
	 * get the current list from the installed products the string will have the
	 * following format...
	 * "module#version@timestamp#label!module#version@timestamp#label"
	 * 
	 * @return String
	 * @throws RemoteException
	 *             if something goes wrong
	 */
	public String getInstalledModulesList() throws RemoteException;

	/**
	 * Remove a single module from the configuration (not physically but in the
	 * DB)
	 * 
	 * @param name
	 *            String
	 * @return true if module was removed
	 * @throws RemoteException
	 *             if somehting goes wrong...
	 */
	public boolean removeModule(String name) throws RemoteException;

	/**
	 * this opens a channel to receive a module from a client...
	 * 
	 * @param moduleName
	 *            String
	 * @param lang
	 *            String
	 * @throws RemoteException
	 *             if somehting goes breaks...
	 * @return boolean
	 */
	public boolean openModule(String moduleName, String lang) throws RemoteException;

	/**
	 * this sends a "chunk" of the module to the server. the server will
	 * append/insert the sent data to the current module...
	 * 
	 * @param moduleName
	 *            String for validation.
	 * @param data
	 *            byte[] the current data block.
	 * @param offset
	 *            long
	 * @param last
	 *            boolean
	 * @return true will be returned if the module should end after this very
	 *         transfer offset
	 * @throws RemoteException
	 *             if something goes wrong...
	 */
	public boolean sendChunk(String moduleName, byte[] data, long offset, boolean last) throws RemoteException;

	/**
	 * this closes the channel from client to module.
	 * 
	 * @param uncomplete
	 *            boolean if yes, the write action was canceld (due to some
	 *            error) and all written data should be deleted!
	 * @param moduleName
	 *            String
	 * @throws RemoteException
	 *             if somehting goes wrong...
	 * @return true if closing ok.
	 */
	public boolean closeModule(boolean uncomplete, String moduleName) throws RemoteException;

	/**
	 * get the name of the file and cache to the cachel for physcial update at
	 * next "host start".
	 * 
	 * @throws RemoteException if something breaks.
	 */
	public void reload() throws RemoteException;

	/**
	 * Gives the URL of Active Mirror server
	 *
	 * @return String
	 * @throws RemoteException
	 */
	public String getMirrorServerUrl() throws RemoteException;

}
