package com.beltavia.tm.exceptions;

/**
 * a general super class for all exceptions in this package
 */
public abstract class TMException extends Exception
{

        /**
         * Abstract, so only subclasses are thrown. Each constructor passes its arguments straight
         * to the matching Exception constructor.
         */
        private static final long serialVersionUID = 5050667505222531930L;

        /**
	 * constructs an exception with the given detail <p> The detail String will
	 * usually contain the folderName, the fileName and a avois message
	 * indicating the cause of the exception. E.g. "FTPAclMEthod.getAclNode
	 * failed to open FTP-data connection for folder: test1 and file t1.txt"
	 * 
	 * @param detail -
	 *            <br>
	 * @see TMException
	 */
	public TMException(String detail)
	{
		super(detail);
	}

	/**
	 * constructs an exception wrapping the causing excetion
	 * 
	 * @param cause -
	 *            the wrapped Exception
	 * @see TMException
	 */
	public TMException(Throwable cause)
	{
		// The message becomes the cause's toString(), or null when the cause is null.
		super(cause);
	}

	/**
	 * the long form of the constructor setting both the <B>detailed message</B>
	 * and the <b>cause</b>
	 * 
	 * @param detail -
	 *            see above
	 * @param cause -
	 *            see above
	 * @see TMException
	 */
	public TMException(String detail, Throwable cause)
	{
		super(detail, cause);
	}

} // end <code>TMException</code> class
