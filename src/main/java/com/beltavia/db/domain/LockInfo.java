package com.beltavia.db.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Date;

/**
 * A small utility class to contain information about locked check out objects
 */

@SuppressWarnings("serial")
public final class LockInfo implements Serializable
{

	// //// attributes
	private static final long serialVersionUID = 6264586809795349015L;
	/** userName */
	private String m_userName;

	/** /checkOutSession */
	private String m_session;

	/** the checked out date */
	private java.util.Date m_lockedOn;

	/** @return Returns the checkOutBy. */
	public final String getUserName()
	{
		return this.m_userName;
	}

	/** @return Returns the checkOutSession. */
	public final String getSession()
	{
		return this.m_session;
	}

	/** @return Returns the lockedOn. */
	public final java.util.Date getLockedOn()
	{
		return this.m_lockedOn;
	}

	// /////////////////////////////////////////////////
	// the constructor

	/**
	 * the constructor
	 * 
	 * @param userName
	 *            .<br>
	 * @param checkoutSession
	 *            .<br>
	 * @param lockedOn
	 *            .<br>
	 */
	public LockInfo(String userName, String checkoutSession, Date lockedOn)
	{
		this.m_userName = userName;
		this.m_session = checkoutSession;
		this.m_lockedOn = lockedOn;
	}



	@SuppressWarnings("unused")
	private LockInfo()
	{
		this.m_userName = null;
		this.m_session = null;
		this.m_lockedOn = null;
	}

	// ///////////////////////////////////////////////
	//
	// custom serialization methods

	/**
	 * custom writeObject method
	 * 
	 * @param out
	 *            - the ObjectOutputStream that the objects will be written to
	 * @throws java.io.IOException
	 *             - if any IO errors occur
	 */
	private static final int VERSION = 1;

	/**
	 * Fields are written by hand in a fixed order: one version byte, user name, session, then the
	 * lock time in milliseconds. A null string is written as "" and a null date as 0.
	 */
	private void writeObject(java.io.ObjectOutputStream out)
			throws java.io.IOException
	{
		out.write(VERSION);
		out.writeUTF(m_userName != null ? m_userName : "");
		out.writeUTF(m_session != null ? m_session : "");
		out.writeLong(m_lockedOn != null ? m_lockedOn.getTime() : 0);
	}

	private void readObject(java.io.ObjectInputStream in)
			throws java.io.IOException, ClassNotFoundException
	{
		// read() returns a single byte, or -1 at end of stream, so a truncated stream also fails
		// the version check.
		int version = in.read();
		if (version != VERSION) {
			throw new ClassNotFoundException(
					"Invalid version of serialized class, expecting "
							+ VERSION + " got " + version);
		}

		String tmp;
		tmp = in.readUTF();
		// An empty string and a time of 0 both read back as null, so an empty user name or a date
		// at the epoch does not survive a round trip.
		m_userName = tmp.isEmpty() ? null : tmp;

		tmp = in.readUTF();
		m_session = tmp.isEmpty() ? null : tmp;

		long ltmp = in.readLong();
		m_lockedOn = ltmp == 0 ? null : new Date(ltmp);
	}

	/**
	 * Called when the stream holds no data for this class; every field is left null.
	 */
	@SuppressWarnings("unused")
	private void readObjectNoData() throws java.io.ObjectStreamException
	{
		this.m_userName = null;
		this.m_session = null;
		this.m_lockedOn = null;
	}

}
