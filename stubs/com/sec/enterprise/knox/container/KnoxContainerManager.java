package com.sec.enterprise.knox.container;

import android.app.enterprise.ApplicationPolicy;

import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseContainerObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Samsung's Knox 2 KnoxContainerManager (Knox SDK, not served by any registry): the
 * ids of this admin's containers, and a container's application policy.
 */
public class KnoxContainerManager
{
	private final int containerId;

	public KnoxContainerManager(int containerId)
	{
		this.containerId = containerId;
	}

	public static List<Integer> getContainers()
	{
		List<Integer> ids = new ArrayList<>();
		for (EnterpriseContainerObject o : EnterpriseContainerManager.getOwnContainers())
			ids.add(o.getContainerId());
		return ids;
	}

	public ApplicationPolicy getApplicationPolicy()
	{
		return EnterpriseContainerManager.applicationPolicyOf(containerId);
	}
}
