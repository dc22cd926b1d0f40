package com.Android.Afaria.samsung.knox;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.KnoxContainerPolicies;

/**
 * The container policy values kept for a later pass (shortcuts that could not be added yet), in
 * the stored container policies.
 */
public class PolicyStateStore
{
    private static KnoxContainerPolicies store()
    {
        return new KnoxPolicyBase().getKnoxLicenseHelper();
    }

    public static HashMap<String, ArrayList<String>> loadState( int containerId )
    {
        return store().getPolicies( containerId );
    }

    public static void removeValue( int containerId, String key, String value )
    {
        store().removePolicyItem( containerId, key, value );
    }

    public static void clearKey( int containerId, String key )
    {
        store().removePolicy( containerId, key );
    }

    public static void saveValues( String key, ArrayList<String> values )
    {
        store().putPolicyEntry( key, values );
    }
}
