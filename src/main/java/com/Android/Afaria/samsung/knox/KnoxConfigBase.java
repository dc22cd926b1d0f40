package com.Android.Afaria.samsung.knox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import unnamed.KnoxContainerPolicies;

/**
 * Base for the Knox policy handlers. run stores the shared map and calls the subclass's apply,
 * which reads values through getValues and isTrueValue. Handled keys are consumed with removeKey
 * or removeAndMark, which drop them from the shared map and queue a pending removal in the DAL;
 * KnoxConfig flushes that queue later.
 */
public abstract class KnoxConfigBase {

    int priority = KnoxConfig.defaultPriority;  

    /**
     * The same map instance passed to run, so removals here are visible to later handlers and to
     * the caller.
     */
    protected HashMap<String, ArrayList<String>> configMap;
    KnoxContainerPolicies dal;
    /**
     * Set once any key is consumed through removeAndMark; the code here never resets it.
     */
    private Boolean marked = false;
    
    protected KnoxConfigBase( KnoxPolicyBase container ) {
        dal = container.getKnoxLicenseHelper();
    }

    protected abstract boolean apply() throws KnoxContainerNotReadyException;

    /**
     * Returns the map's own list when key is present, or a new empty list when key is absent or
     * lacks "Knox"; for example, "Other.Key" gives an empty list even when it is in the map.
     */
    protected static ArrayList<String> getValues(String key, HashMap<String, ArrayList<String>> values) {
        ArrayList<String> result = new ArrayList<String>();
        if (KnoxConfigBase.isKnoxKey(key)) {
            Iterator<Entry<String, ArrayList<String>>> it = values.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<java.lang.String,java.util.ArrayList<java.lang.String>> i = it.next();
                if (key.equals(i.getKey())) {
                    result = i.getValue();
                }
            }
        }
        return result;
    }

    public static boolean isTrueValue(String value) {
        // Word values match regardless of case, but "1" must match exactly; "false", "0" and ""
        // all give false.
        return (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on") || value.equalsIgnoreCase("enable") 
                || value.equalsIgnoreCase("enabled") || value.equals("1"));
    }

    private static boolean isKnoxKey(String key) {
        // Case-sensitive substring test at any position.
        return key.contains("Knox");
    }

    public final boolean run( HashMap<String, ArrayList<String> > configData ) throws KnoxContainerNotReadyException {
        // configMap must be set before apply, because the helpers read it.
        this.configMap = configData;
        return apply();
    }
    
    protected boolean isBlank( String check ) {
        return check == null || check.length() <= 0;
    }
    
    /**
     * Called by KnoxConfig.runPolicies before run, so configMap still holds the previous map, or
     * null, at that point.
     */
    protected void onPrepare() { }

    protected void removeKey( String key ) {
        if( configMap != null ) configMap.remove( key );
        // The removal is queued in the DAL even when configMap is null or does not hold the key.
        dal.addPendingRemoval( key );
    }
    
    protected void removeAndMark( String key ) {
        removeKey( key );
        marked = true;
    }
    
    protected boolean isMarked() {
        return marked;
    }
}
