package com.beltavia.tm.exceptions;

/**
 * thrown when a configuration cannot be read, located or set up
 */
public class ConfigurationException extends TMException
{

	private static final long serialVersionUID = 1L;

	/**
	 * @param detail the message describing the configuration problem
	 */
	public ConfigurationException(String detail)
	{
		super(detail);
	}

	/**
	 * @param detail the message describing the configuration problem
	 * @param cause the wrapped Exception
	 */
	public ConfigurationException(String detail, Throwable cause)
	{
		super(detail, cause);
	}

}
