package com.sec.enterprise.knox;

/**
 * Stand-in for Samsung's EnterpriseContainerObject (Knox container SDK, not served by any
 * registry): one container the caller owns.
 */
public class EnterpriseContainerObject
{
	private final int containerId;

	public EnterpriseContainerObject(int containerId)
	{
		this.containerId = containerId;
	}

	public int getContainerId() { return containerId; }
}
