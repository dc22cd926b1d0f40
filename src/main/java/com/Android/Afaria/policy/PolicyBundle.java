/*
 * Holds one policy as an id, a PolicyType and a string-keyed map of loosely typed values, and
 * moves it to and from PolicyDatabase. Writers put boxed primitives, strings, lists, sets, arrays
 * or parcelables into the single map. Each typed reader checks the stored value's runtime class
 * and, when the key is missing or the class differs, returns null or a caller default instead of
 * casting blindly. Certificates are kept as their string form and parsed back on read. reload,
 * save and delete each open a new PolicyDatabase and key the row by the bundle's type, and delete
 * also uses its id.
 */
package com.Android.Afaria.policy;

import android.os.Parcelable;

import com.Android.Afaria.tools.DebugLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

import unnamed.CertificateData;
import unnamed.PolicyDatabase;

public class PolicyBundle implements Serializable{

	/**
	 * Changing this value makes bundles serialized under the old value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 2224392995141838899L;
	/**
	 * Both constructors assign id, so this -1 initializer never survives construction.
	 */
	private int id = -1;
	private PolicyType type = PolicyType.Unknown;
    /**
     * Serializing a bundle writes this map with all its values, so each stored value must itself
     * be Serializable for that to succeed. Every put replaces any earlier value under the same
     * key, whatever its type.
     */
    private HashMap<String, Object> data = new HashMap<String, Object>();
    
    public PolicyBundle(int id, PolicyType type) {
    	this.id = id;
    	this.type = type;
    }
    
    public PolicyBundle(PolicyType type)
    {
    	// Id 0 is the id that PolicyManager.getPolicy and PolicyManager.queuePolicyType use, so
    	// type-only bundles meet there.
    	this(0, type);
    }
    
    public int getId() {
    	return id;
    }
    
    public Object getData(String key)
    {
    	// Gives null both when the key is absent and when it was stored with a null value;
    	// hasData(String) tells these apart.
    	if (data.containsKey(key))
    		return data.get(key);
    	else
    		return null;
    }
    
    public void putParcelable(String key, Parcelable value)
    {
    	data.put(key, value);
    }
    
    public void putData(String key, Object value)
    {
    	data.put(key, value);
    }
    
    public Parcelable getParcelableData(String key)
    {
    	if (data.containsKey(key))
    	{
    		Object val = data.get(key);
    		if (val instanceof Parcelable)
    			return (Parcelable)val;
    		else
    			return null;
    	}
    	else
    		return null;
    }
    
    public void putBoolean(String key, boolean value)
    {
    	putData(key, Boolean.valueOf(value));
    }
    
    public Boolean getBooleanData(String key, Boolean defaultValue)
    {
        // A stored value of another class is logged with its class name and text, and then the
        // default is returned. For example, a key holding Integer 1 gives defaultValue, not true.
        if (data.containsKey(key))
        {
            Object val = data.get(key);
            if (val instanceof Boolean)
                return (Boolean)val;
            else
                DebugLogger.logError("Policy", "Retrieved data for key, " + 
            		key + ". Expected " + (new Boolean(false)).getClass().getName() +
            		" object. Instead found object of type " + val.getClass().getName() + 
            		", with value \"" + val.toString() + "\"."
                );

            return defaultValue;
        }
        else
            return defaultValue;
    }

    public void addData(String key, int value)
    {
    	putData(key, Integer.valueOf(value));
    }
    
    public Integer getIntegerData(String key)
    {
    	if (data.containsKey(key))
    	{
    		Object val = data.get(key);
    		if (val instanceof Integer)
    			return (Integer)val;
    		else
    			return null;
    	}
    	else
    		return null;
    }

    public Integer getIntData(String key, int defaultValue)
    {
        // The int default is boxed, so the result is never null; getInt(String) and
        // getIntData(String) pass 0 here.
        if (data.containsKey(key))
        {
            Object val = data.get(key);
            if (val instanceof Integer)
                return (Integer)val;
            else
                return defaultValue;
        }
        else
            return defaultValue;
    }

    public void addData(String key, float value)
    {
    	putData(key, Float.valueOf(value));
    }
    
    public Float getFloatData(String key)
    {
    	if (data.containsKey(key))
    	{
    		Object val = data.get(key);
    		if (val instanceof Float)
    			return (Float)val;
    		else
    			return null;
    	}
    	else
    		return null;
    }
    
    public void putString(String key, String value) {
    	data.put(key, value);
    }
    
    public String getStringData(String key, String defaultValue)
    {
        // Unlike getStringOrNull, the caller picks the fallback for a missing or non-String value.
        if (data.containsKey(key))
        {
            Object val = data.get(key);
            if (val instanceof String)
                return (String)val;
            else
                return defaultValue;
        }
        else
            return defaultValue;
    }
    
    /**
     * Return String value.  If not found or not a String, will return NULL instead of exception.
     * @param key
     * @return String or NULL.
     */
    public String getStringOrNull(String key)
    {
        if (data.containsKey(key))
        {
            Object val = data.get(key);
            if (val instanceof String)
                return (String)val;
            else
                return null;
        }
        else
            return null;
    }
    
    public void addData(String key, CertificateData value)
    {
    	// Only the certificate's string form from getValue() is stored, not the object, so
    	// getSapCertData must parse it back. A null value stores nothing and keeps any earlier
    	// entry, and a getValue() failure is logged with the map unchanged.
    	if (value != null)
    	{
    		try
    		{
    			data.put(key, value.getValue());
    		}
    		catch (Exception e)
    		{
    			DebugLogger.logError("Certificate", "addData: ", e);
    		}
    	}
    }
    
    public CertificateData getSapCertData(String key)
    {
    	if (data.containsKey(key))
    	{
    		// Reverses addData(String, CertificateData) by parsing the stored string again on
    		// every call.
    		Object val = data.get(key);
    		if (val instanceof String)
    			return CertificateData.parseCertificateData((String)val);
    		else
    			return null;
    	}
    	else
    		return null;
    }
    
    public void addData(String key, ArrayList<String> stringArray)
    {
    	data.put(key, stringArray);
    }
    
    public void addData(String key, HashMap<String, CertificateData> sapCertHashMap)
    {
    	// The map's keys are dropped, and only each certificate's string form goes into a list, in
    	// the map's iteration order. The list is put only after every value has been converted, so
    	// a null map or a failing getValue leaves the earlier entry in place.
    	try
    	{
    		// This local shadows the field, which is why the put below uses this.data.
    		ArrayList<String> data = new ArrayList<String>();
	    	Collection<CertificateData> values = sapCertHashMap.values();
	    	for (CertificateData cert : values)
	    		data.add(cert.getValue());
	    	this.data.put(key, data);
    	}
    	catch (Exception e)
    	{
    		DebugLogger.logError("Certificate", "addData: ", e);
    	}
    }
    
    
    public ArrayList<?> getArrayListData(String key)
    {
    	if (data.containsKey(key))
    	{
    		Object val = data.get(key);
    		if (val instanceof ArrayList)
    			return (ArrayList<?>) val;
    		else
    			return null;
    	}
    	else
    		return null;
    }
    
    public String[] getStringArrayData(String key)
    {
    	// Matches only a value stored as a String[] array, such as one put with putData. A list
    	// stored by addData(String, ArrayList) reads back as null here and has to be read with
    	// getArrayListData.
    	if (data.containsKey(key))
    	{
    		Object val = data.get(key);
    		if (val instanceof String[])
    			return (String[]) val;
    		else
    			return null;
    	}
    	else
    		return null;
    }    
 	    
    public HashMap<String, CertificateData> getSapCertDataHashMap(String key)
    {
    	// Rebuilds the map from the list stored by addData(String, HashMap) and keys each parsed
    	// certificate by its alias rather than by the original key. When two certificates share an
    	// alias, only the later one is kept. A map is always returned, empty when the key is
    	// missing or does not hold a list. If any step throws, for example on a non-String item,
    	// the error is logged and the entries read so far are returned.
    	HashMap<String, CertificateData> data = new HashMap<String, CertificateData>();
    	try
    	{
	    	if (this.data.containsKey(key))
	    	{
	    		Object val = this.data.get(key);
	    		if (val instanceof ArrayList)
	    		{
	    			ArrayList arrayList = (ArrayList)val;
	    			for (Object listItem : arrayList)
	    			{
	    				CertificateData cert = CertificateData.parseCertificateData((String)listItem);
	    				data.put(cert.getAlias(), cert);
	    			}
	    		}
	    	}
    	}
    	catch (Exception e)
    	{
    		DebugLogger.logError("Certificate", "getSapCertDataHashMap: ", e);
    	}
    	return data;
    }
    
    public void addData(String key, Set<?> data)
    {
    	this.data.put(key, data);
    }
    
    public Set<?> getSetData(String key)
    {
    	if (data.containsKey(key))
    	{
    		Object val = data.get(key);
    		if (val instanceof Set)
    			return (Set<?>) val;
    		else
    			return null;
    	}
    	else
    		return null;
    }    
    
    public PolicyType getType() {
	    	return type;
	    }
    
    public boolean hasData(String key) {
    	return data.containsKey(key);
    }
    
    /**
     * Sync with PolicyDatabase 
     * @return true if successful, otherwise false (not found in db)
     */
    public boolean reload() {
    	// A new PolicyDatabase is created on each call, and the lookup uses only the type.
    	PolicyDatabase pdb = new PolicyDatabase();
    	PolicyBundle bundle = pdb.getPolicy2(type);
    	if (bundle != null) {
    		// Takes over the loaded bundle's id, type and the map object itself, so every value
    		// held here is replaced, including puts not yet saved. On false nothing changes.
    		id = bundle.id;
    		type = bundle.type;
    		data = bundle.data;
    		return true;
    	}
    	else
    		return false;
    }
    
    /**
     * Save to PolicyDatabase
     * @return true if successful, otherwise false
     */
    public boolean save() {
    	PolicyDatabase pdb = new PolicyDatabase();
    	// Writes this whole bundle, so puts made since the last reload reach the database through
    	// this call.
    	return pdb.savePolicy2(this);
    }
    
    /**
     * Delete the DB item if it exists.
     * @return true if successful, otherwise false
     */
    public boolean delete() {
    	PolicyDatabase pdb = new PolicyDatabase();
    	// Uses the bundle's current id, so a bundle built with the type-only constructor targets
    	// id 0.
    	return pdb.deletePolicy(id, type);
    }

    // Other names the callers use for the members above.

    @SuppressWarnings("unchecked")
    public <T> T getValue(String key) {
    	// The cast is unchecked, so a wrong T is not caught here; it throws ClassCastException
    	// where the caller assigns the result.
    	return (T) getData(key);
    }

    public <T> T get(String key) {
    	return getValue(key);
    }

    public <T> T getObject(String key) {
    	return getValue(key);
    }

    public <T> T getObjectData(String key) {
    	return getValue(key);
    }

    public <T> T getCharsData(String key) {
    	return getValue(key);
    }

    public void put(String key, Object value) {
    	putData(key, value);
    }

    public void putValue(String key, Object value) {
    	putData(key, value);
    }

    public void putExtra(String key, Object value) {
    	putData(key, value);
    }

    public void setValue(String key, Object value) {
    	putData(key, value);
    }

    public void setStringData(String key, String value) {
    	putData(key, value);
    }

    public void setObjectData(String key, Object value) {
    	putData(key, value);
    }

    public void setCharsData(String key, char[] value) {
    	// The array itself is stored as is; getCharsData hands back the same reference.
    	putData(key, value);
    }

    public void setBytes(String key, byte[] value) {
    	putData(key, value);
    }

    public void setSetting(String key, String value) {
    	putData(key, value);
    }

    public void putInt(String key, int value) {
    	addData(key, value);
    }

    public void setInt(String key, int value) {
    	addData(key, value);
    }

    public void setIntData(String key, int value) {
    	addData(key, value);
    }

    public void setBooleanData(String key, boolean value) {
    	putBoolean(key, value);
    }

    public String getString(String key) {
    	return getStringOrNull(key);
    }

    public String getStringData(String key) {
    	return getStringOrNull(key);
    }

    public String getSetting(String key) {
    	return getStringOrNull(key);
    }

    public int getInt(String key) {
    	// A missing or non-Integer value gives 0.
    	return getIntData(key, 0);
    }

    public int getInt(String key, int defaultValue) {
    	return getIntData(key, defaultValue);
    }

    public int getIntData(String key) {
    	return getIntData(key, 0);
    }

    public String[] getStringArray(String key) {
    	return getStringArrayData(key);
    }

    public ArrayList<?> getList(String key) {
    	return getArrayListData(key);
    }

    /**
     * These load the stored row (id 0) of this type from PolicyDatabase, as reload does.
     */
    public boolean load() {
    	return reload();
    }

    public boolean isValid() {
    	return reload();
    }

    public boolean hasPolicy() {
    	return reload();
    }

    public boolean hasData() {
    	// Unlike hasData(String), this overload reloads from the database and so replaces the
    	// current contents.
    	return reload();
    }

    /**
     * True when a stored policy of this type exists and was saved with Enabled set.
     */
    public boolean isEnabled() {
    	// reload runs first and short-circuits: when no stored policy exists, Enabled is never
    	// read. Otherwise Enabled comes from the freshly loaded map and defaults to false.
    	return reload() && getBooleanData("Enabled", false);
    }

    @Override
    public String toString() {
    	// Produces the id, the type name, then one key,value; pair per entry. For example, id 0,
    	// type Password and map {Enabled=true} give "0:Password:Enabled,true;". Key order follows
    	// HashMap iteration and is not fixed.
    	String out = id + ":" + type.name() + ":";
    	for (String key: data.keySet()) {
    		out += key + "," + data.get(key) + ";";
    	}
    	return out;
    }
}
