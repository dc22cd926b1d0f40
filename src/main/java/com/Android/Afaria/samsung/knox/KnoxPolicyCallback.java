/*
 * Declares one callback that receives two maps, each from a string key to a list of strings.
 */
package com.Android.Afaria.samsung.knox;

import java.util.ArrayList;
import java.util.HashMap;

public interface KnoxPolicyCallback
{
    public void applyRestrictionMaps( HashMap<String, ArrayList<String>> keyValMap, HashMap<String, ArrayList<String>> keyDetailMap );
}
