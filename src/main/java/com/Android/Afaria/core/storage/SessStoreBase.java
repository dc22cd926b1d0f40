package com.Android.Afaria.core.storage;

import java.io.Serializable;

public abstract class SessStoreBase implements Serializable
{
	private static final long serialVersionUID = 1L;
	protected long m_timestamp;

	/**
	 * Constructor Initializes the timestamp to current time
	 */	
	public SessStoreBase()
	{
		// Serialization restores this field without running the constructor, so a stored object
		// keeps its original age.
		m_timestamp = System.currentTimeMillis();
	}

	public void dump()
	{
		return;
	}

	/**
	 * @return the creation time stamp of stored object
	 */
	protected long getCreateTimeStamp()
	{
		return m_timestamp;
	}

	public abstract boolean isEqual(String strLhs);
	public abstract boolean isExpired();
	public abstract int type();
}
