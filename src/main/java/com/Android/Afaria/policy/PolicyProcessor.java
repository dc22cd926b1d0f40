/*
 * Base for handlers that apply one named policy from an XML element and a version string and clear
 * it again; each carries the PolicyHandler flag given at construction.
 */
package com.Android.Afaria.policy;

import java.io.IOException;

import org.w3c.dom.Element;

public abstract class PolicyProcessor {

	protected String name;
	protected PolicyHandler.PolicyFlag flag;

	public PolicyProcessor(String name, PolicyHandler.PolicyFlag flag) {
		this.name = name;
		this.flag = flag;
	}

	public String getName() {
		return name;
	}

	public abstract void applyPolicy(String version, Element element) throws IOException;

	public abstract void clearPolicy();

	public PolicyHandler.PolicyFlag getFlag() {
		return flag;
	}
}
