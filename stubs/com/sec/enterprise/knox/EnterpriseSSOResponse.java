package com.sec.enterprise.knox;

/**
 * Stand-in for Samsung's EnterpriseSSOResponse (Knox container SDK, not served by any registry):
 * the container's SSO policy, or an error (0 ok, -1 no container).
 */
public class EnterpriseSSOResponse
{
	private final EnterpriseSSOPolicy policy;
	private final int error;

	EnterpriseSSOResponse(EnterpriseSSOPolicy policy, int error)
	{
		this.policy = policy;
		this.error = error;
	}

	public EnterpriseSSOPolicy GetSSOPolicy() { return policy; }

	public int GetError() { return error; }
}
