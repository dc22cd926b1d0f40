/*
 * Applies restriction entries from the inherited configMap to the owner's cached
 * KnoxContainerRestrictions. For each of the three keys present, apply parses the first value,
 * calls the matching setter, logs its result and then calls removeAndMark on the key. A
 * KnoxContainerNotReadyException from a setter leaves that key and any later ones in the map.
 */
package com.Android.Afaria.samsung.knox;

import com.Android.Afaria.tools.DebugLogger;

public class KnoxRestrictionPolicy extends KnoxConfigBase
{
    private static String allowShareKey = "Knox.KnoxRestrictionPolicy.AllowShare";
    private static String setCameraKey = "Knox.KnoxRestrictionPolicy.SetCamera";
    private static String setKeypadKey = "Knox.KnoxRestrictionPolicy.SetKeypad";
    private final KnoxContainerRestrictions restriction;

    public KnoxRestrictionPolicy( KnoxPolicyBase inOwner )
    {
        super( inOwner );
        // Reuses the owner's cached restriction wrapper, so it carries the owner's callback.
        restriction = inOwner.getRestrictionPolicy();
    }

    @Override
    protected boolean apply() throws KnoxContainerNotReadyException
    {
        boolean allowList;
        boolean enabled;

        if ( configMap.containsKey( allowShareKey ) )
        {
            // Only the trimmed first value counts: "0" (or " 0 ") gives true, any other integer
            // false, and non-numeric text throws NumberFormatException.
            allowList = Integer.parseInt( getValues( allowShareKey, configMap ).get( 0 ).trim() ) == 0;

            DebugLogger.logDebug( "Knox", "Calling allowShareList with: " + allowList + " returned " +
                                          restriction.setShareListAllowed( allowList ) );

            removeAndMark( allowShareKey );
        }

        if ( configMap.containsKey( setCameraKey ) )
        {
            enabled = Integer.parseInt( getValues( setCameraKey, configMap ).get( 0 ).trim() ) == 0;

            DebugLogger.logDebug( "Knox", "Calling setPasswordVisibilityEnabled with: " + enabled + " returned " + restriction.setCameraEnabled( enabled ) );

            removeAndMark( setCameraKey );
        }

        if ( configMap.containsKey( setKeypadKey ) )
        {
            // Unlike the two keys above, this one goes through isTrueValue rather than comparing
            // with 0.
            enabled = isTrueValue( getValues( setKeypadKey, configMap ).get( 0 ).trim() );

            DebugLogger.logDebug( "Knox", "Calling setPasswordVisibilityEnabled with: " + enabled + " returned " + restriction.setSecureKeypadEnabled( enabled ) );

            removeAndMark( setKeypadKey );
        }

        // The result comes from isMarked(), not from the setters' return values, which are only
        // logged.
        return isMarked();
    }
}
