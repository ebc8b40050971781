package com.beltavia.dm.core;

import java.io.Serializable;
import java.util.Date;

/**
 * Immutable value holder whose fields are set only by the constructor. The date is kept and
 * returned as the same reference that was passed in.
 */
@SuppressWarnings("serial")
public class ContentVersionInfo implements Serializable {

	private final Date m_savedOn;
	private final String m_savedBy;
	private final int m_size;
	private final String m_versionId;
	private static final long serialVersionUID = 1L;
	/**
	 * instantiate an object of this class
	 * 
	 * @param savedOn
	 *            the time content version that this version was saved
	 * @param savedBy
	 *            the name of the user that saved the version of the content
	 * @param size
	 *            the size in bytes of the binary content
	 * @param versionId
	 *            the actual id of this content version
	 */
	public ContentVersionInfo(Date savedOn, String savedBy, int size,
			String versionId) {
		this.m_savedOn = savedOn;
		this.m_savedBy = savedBy;
		// The size is an int, so content of 2 GiB or more cannot be represented.
		this.m_size = size;
		this.m_versionId = versionId;
	}

	/** @return Returns the date/time this version record was saved */
	public final Date getSavedOn() {
		return this.m_savedOn;
	}

	/** @return Returns the name of the user that saved this version */
	public final String getSavedBy() {
		return this.m_savedBy;
	}

	/**
	 * @return the size of the stored content when it was saved
	 */
	public final int getSize() {
		return this.m_size;
	}

	/**
	 * @return Returns the version id of this version that must be used to later
	 *         retrieve this content
	 */
	public final String getVersionId() {
		return this.m_versionId;
	}
}
