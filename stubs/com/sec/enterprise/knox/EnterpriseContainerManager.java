package com.sec.enterprise.knox;

import android.app.enterprise.BrowserPolicy;
import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.EmailPolicy;
import android.app.enterprise.ExchangeAccountPolicy;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.knox.SamsungDeviceStandIn;
import com.samsung.android.knox.StandInPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Samsung's EnterpriseContainerManager (Knox container SDK, not served by any
 * registry). The device keeps its containers (ids from 100 up), each with a status (90 inactive,
 * 91 active, 95 locked, 96 created but not activated) and its own policy objects. Creating a
 * container is refused, as no KLM licence is ever active on the stand-in; a test can add a
 * container (addContainer) or change a status (setStatus). Callback events are posted to the main
 * looper, as a device delivers them later.
 */
public class EnterpriseContainerManager
{
	/** The device's containers. */
	public static class Containers extends StandInPolicy {}

	/** One container: its owner, status and policy objects. */
	public static class Container extends StandInPolicy
	{
		final boolean own;
		int status;

		Container(boolean own, int status)
		{
			this.own = own;
			this.status = status;
		}

		<T> T policy(Class<T> type)
		{
			Object o = this.<Class<?>, Object>map("policies").get(type);
			if (o == null) {
				try {
					o = type.getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				this.<Class<?>, Object>map("policies").put(type, o);
			}
			return type.cast(o);
		}
	}

	private final int containerId;

	EnterpriseContainerManager(int containerId)
	{
		this.containerId = containerId;
	}

	private static Map<Integer, Container> containers()
	{
		return SamsungDeviceStandIn.get(Containers.class).map("containers");
	}

	static Container container(int containerId)
	{
		return containers().get(containerId);
	}

	static void post(final EnterpriseContainerCallback callback, final int status, final Bundle data)
	{
		if (callback == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.updateStatus(status, data);
			}
		});
	}

	/** Test hook: a container on the device, owned by this admin or another, with a status. */
	public static synchronized int addContainer(boolean own, int status)
	{
		int id = 100 + containers().size();
		while (containers().containsKey(id)) id++;
		containers().put(id, new Container(own, status));
		return id;
	}

	/** Test hook: the container's status changes (as the user or the platform would change it). */
	public void setStatus(int status)
	{
		Container c = container(containerId);
		if (c != null) c.status = status;
	}

	/** Creation needs a container (KLM) licence, and the stand-in's licence managers activate none. */
	public static boolean createContainer(EnterpriseContainerCallback callback, int type)
	{
		SamsungDeviceStandIn.require();
		throw new SecurityException("Knox container creation requires an active KLM licence");
	}

	public static EnterpriseContainerObject[] getOwnContainers()
	{
		List<EnterpriseContainerObject> own = new ArrayList<>();
		for (Map.Entry<Integer, Container> e : containers().entrySet())
			if (e.getValue().own) own.add(new EnterpriseContainerObject(e.getKey()));
		return own.toArray(new EnterpriseContainerObject[0]);
	}

	public static boolean doesContainerExists(int containerId)
	{
		return containers().containsKey(containerId);
	}

	public static boolean removeContainer(int containerId, EnterpriseContainerCallback callback)
	{
		Container c = container(containerId);
		if (c == null || !c.own) return false;
		containers().remove(containerId);
		post(callback, 1003, new Bundle());
		return true;
	}

	public int getStatus()
	{
		Container c = container(containerId);
		return c == null ? -1 : c.status;
	}

	private boolean move(int from, int to)
	{
		Container c = container(containerId);
		if (c == null || !c.own || (from != 0 && c.status != from)) return false;
		c.status = to;
		return true;
	}

	public boolean lock() { return move(91, 95); }
	public boolean unlock() { return move(95, 91); }
	public boolean activateContainer() { return move(96, 91) || getStatus() == 91; }

	<T> T policy(Class<T> type)
	{
		Container c = container(containerId);
		if (c == null) throw new IllegalStateException("No container " + containerId);
		return c.policy(type);
	}

	public BrowserPolicy getBrowserPolicy() { return policy(BrowserPolicy.class); }
	public EmailAccountPolicy getEmailAccountPolicy() { return policy(EmailAccountPolicy.class); }
	public EmailPolicy getEmailPolicy() { return policy(EmailPolicy.class); }
	public ExchangeAccountPolicy getExchangeAccountPolicy() { return policy(ExchangeAccountPolicy.class); }
	public ContainerFirewallPolicy getContainerFirewallPolicy() { return policy(ContainerFirewallPolicy.class); }
	public ContainerVpnPolicy getContainerVpnPolicy() { return policy(ContainerVpnPolicy.class); }
	public ContainerPasswordPolicy getPasswordPolicy() { return policy(ContainerPasswordPolicy.class); }
	public ContainerRestrictionPolicy getContainerRestrictionPolicy() { return policy(ContainerRestrictionPolicy.class); }

	public ContainerApplicationPolicy getContainerApplicationPolicy() { return policy(ContainerApplicationPolicy.class); }

	/** The application policy of a container (reached through the Knox 2 container manager). */
	public static android.app.enterprise.ApplicationPolicy applicationPolicyOf(int containerId)
	{
		return new EnterpriseContainerManager(containerId).policy(android.app.enterprise.ApplicationPolicy.class);
	}

	public EnterpriseSSOResponse getEnterpriseSSOPolicy(String packageName)
	{
		Container c = container(containerId);
		if (c == null) return new EnterpriseSSOResponse(null, -1);
		return new EnterpriseSSOResponse(c.policy(EnterpriseSSOPolicy.class), 0);
	}
}
