package com.samsung.android.knox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Samsung's enterprise SDK: base of the stand-in policy classes. It keeps each value
 * it is told under a name and answers the matching getter from it (or from the default a fresh
 * device would give).
 */
public class StandInPolicy
{
	private final Map<String, Object> values = new HashMap<>();

	public synchronized boolean put(String name, Object value)
	{
		values.put(name, value);
		return true;
	}

	public synchronized Object value(String name)
	{
		return values.get(name);
	}

	public synchronized boolean bool(String name, boolean dflt)
	{
		Object o = values.get(name);
		return o == null ? dflt : (Boolean) o;
	}

	public synchronized int integer(String name, int dflt)
	{
		Object o = values.get(name);
		return o == null ? dflt : (Integer) o;
	}

	public synchronized String string(String name)
	{
		Object o = values.get(name);
		return o == null ? null : o.toString();
	}

	/** The live list kept under the name (made empty on first use). */
	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> list(String name)
	{
		Object o = values.get(name);
		if (o == null) {
			o = new ArrayList<T>();
			values.put(name, o);
		}
		return (List<T>) o;
	}

	/** The live map kept under the name (made empty on first use). */
	@SuppressWarnings("unchecked")
	public synchronized <K, V> Map<K, V> map(String name)
	{
		Object o = values.get(name);
		if (o == null) {
			o = new HashMap<K, V>();
			values.put(name, o);
		}
		return (Map<K, V>) o;
	}

	public synchronized boolean addAll(String name, List<String> items)
	{
		if (items == null)
			return false;
		List<String> l = list(name);
		for (String s : items)
			if (!l.contains(s))
				l.add(s);
		return true;
	}

	public synchronized boolean removeAll(String name, List<String> items)
	{
		return items != null && list(name).removeAll(items);
	}
}
