/*
 * Applies Knox policy keys to the device by running one shared map through an ordered list of
 * KnoxConfigBase handlers, each of which consumes the keys it handles. Entry points are
 * loadVersionOne for a freshly read configuration file, loadVersionTwo for policies persisted in
 * the DAL, and the install, uninstall and start helpers, which build small maps. When a handler
 * throws KnoxContainerNotReadyException, the container status decides the next step: store the map
 * in the DAL for a later replay, activate the container and retry, apply the Samsung ELM licence
 * policy, or post a notification. Removals queued by handlers are flushed to the DAL at the end of
 * every applyPolicies call.
 */
package com.Android.Afaria.samsung.knox;

import android.content.Context;
import android.content.Intent;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.R;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.ConfigFileReader;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.core.request.InventoryScanner;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;
import com.Android.Afaria.tools.StringResolver;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.KnoxContainerPolicies;

public class KnoxConfig extends ConfigFileReader {


    /**
     * Recreated on every applyPolicies call as the first handler in the list.
     */
    protected KnoxSeAndroidPolicyHandler passwordPolicy;
    /**
     * DAL obtained from the container; it stores policies by level, merges maps and collects
     * pending key removals.
     */
    protected KnoxContainerPolicies dal;

    protected KnoxPolicyBase container;

    /**
     * loadVersionOne passes on only keys that start with this prefix.
     */
    final private String knoxPrefix = "Knox.Knox";

    protected Context context;
    
    /**
     * DAL level used to read persisted policies and to set the container status.
     */
    protected int level = KnoxConfig.defaultPriority;
    protected static int defaultPriority = 1;

    private KnoxNotifier notifier;
    
    /**
     * Static, so it is shared by all instances. applyPolicies ORs each run's result into it,
     * keeping it true until loadVersionOne resets it to false.
     */
    static boolean changed = true;
    
    /**
     * Set by the folder constructor or by a "Knox.KnoxDoReconcile" entry in the DAL. While it is
     * set, each handler's onPrepare runs and upsertMap stores the reconcile marker. It is cleared
     * when the map is stored or the container is activated after a not-ready status.
     */
    private boolean reconcilePending = false;

    protected KnoxConfig() {
        // The context must be assigned before init, which uses it for ClientProperties and
        // KnoxNotifier.
        context = AfariaMain.getAppContext();
        init();
    }

    public KnoxConfig(Context context) {
        this.context = context;
        init();
    }
    
    public KnoxConfig(KnoxContainerCallback callback, Context context) {
        this.context = context;
        // Set before init so that init keeps this callback instead of creating a default one.
        configHolder = callback;
        init();
    }
    
    public KnoxConfig( String folder, Context context ) {
        super( folder );
        reconcilePending = true;
        this.context = context;
        init();
    }
    
    protected KnoxContainerCallback configHolder;
    
    /**
     * Every handler runs on the same map in list order, even after one returns true. The result is
     * true when any handler reports a change.
     */
    private boolean runPolicies( ArrayList<KnoxConfigBase> applyables, HashMap<String, ArrayList<String>> hashmap ) throws KnoxContainerNotReadyException {
        boolean result = false;
        for( KnoxConfigBase e : applyables ) {
            if( reconcilePending ) e.onPrepare();
            if( e.run( hashmap ) ) result = true;
        }
        return result;
    }
    
    /**
     * Applies the ELM policy bundle marked isKlms, then stores the map in the DAL for later
     * replay. It always returns true, so the caller's checkELM stops the ELM policy from being
     * cleared afterwards.
     */
    private boolean applySamsungElm( HashMap<String, ArrayList<String>> hashmap ) {
        PolicyBundle bundle = new PolicyBundle( PolicyType.SamsungElm );
        bundle.put( "isKlms", true );
        
        PolicyManager.apply( context, bundle );
        
        // apply now only in the foreground and outside a locked session, otherwise defer
        if( AfariaMain.isAppForeground() ) {
            if( !SessionController.sessionLock.isLocked() ) {
                PolicyManager.applyAll( context );
            }
        } else {
            PolicyManager.applyDeferred( context );
        }
        
        upsertMap( hashmap );
        
        return true;
    }
    
    private void upsertMap( HashMap<String, ArrayList<String> > hashmap ) {
        // The empty-list marker lets loadVersionTwo restore reconcilePending when the stored map
        // is replayed. A failed merge is only logged.
        if( reconcilePending ) hashmap.put( "Knox.KnoxDoReconcile", new ArrayList<String>()); 
        if ( Boolean.valueOf( dal.mergePolicies( hashmap ) ).equals( false )) {
            DebugLogger.logError( "Knox", "upsert into Knox DAL layer failed" );
        }
    }
    
    /**
     * An exception is logged and not rethrown, so construction still completes; any field assigned
     * after the failing step keeps its prior value.
     */
    private void init() {
        try {
        if( configHolder == null )
            configHolder = new KnoxContainerCallback();
        container = new KnoxPolicyBase( configHolder );
        dal = container.getKnoxLicenseHelper();
        if( !ClientProperties.isInitialized() ) ClientProperties.init( context );
        notifier = new KnoxNotifier( context );
        } catch (Exception ex) {
            DebugLogger.logError( "Knox", "Failed to initialize Knox config", ex );
        }
    }
    
    private void startAttestation() {
        Intent job = new Intent( context, KnoxAttestationService.class );
        int use = ClientProperties.getInt( "Knox_Attestation", 0 );

        // Maps the Knox_Attestation property to an action code: 1 becomes 3 and 2 becomes 4, while
        // every other value, including the default 0, passes through unchanged.
        if ( use == 1 ) use = 3; 
        
        use = use == 2 ? 4 : use;
        
        job.putExtra( "Knox.KnoxAttestationService.Extra", 1 );
        job.putExtra( "Knox.KnoxAttestationService.Extra.Action", use );
        KnoxAttestationService.submitAttestation( context, job );
    }
    
    private void logToSession( String preface ) {
        // Null or empty text is neither logged nor written to the session log.
        if( preface != null && preface.length() > 0 ) {
            DebugLogger.logInfo( "Knox", preface  );
            SessionLog.logFailed( preface );
        }
    }
    
    public KnoxPolicyBase loadConfig() {
        return container;
    }
    
    public void upsertInventory( InventoryScanner.InventoryScanType type, boolean mode ) {
        // Stores the scan type and mode in the DAL without applying anything now; for example,
        // mode true is stored as the scan type's integer text followed by "true".
        HashMap<String, ArrayList<String> > hashmap = new HashMap<String, ArrayList<String> >();
        ArrayList<String> params = new ArrayList<String>();
        params.add( Integer.toString( type.toInt() ));
        params.add( Boolean.toString( mode ) );
        hashmap.put( "Knox.KnoxPostContainerCreationOperations.Inventory", params );
        if ( Boolean.valueOf( dal.mergePolicies( hashmap ) ).equals( false )) {
            DebugLogger.logError( "Knox", "upsert into Knox DAL layer failed" );
        }
    }
    
    public void uninstallApp( final String pkgname ) {
        
        try {
        	DebugLogger.logDebug( "Knox", "Uninstalling app " + pkgname);
            // Builds a one-off map with the package and an "enable" value and sends it through the
            // full handler list in applyPolicies.
            HashMap<String, ArrayList<String> > map = new HashMap<String, ArrayList<String> >();
            ArrayList<String> all = new ArrayList<String>();
            all.add( pkgname );
            map.put( KnoxApplicationPolicy.uninstallPackageKey, all );
            all = new ArrayList<String>();
            all.add( "enable" );
            
            map.put( KnoxApplicationPolicy.enableKey, all );

            applyPolicies( map );
            
      } catch (Exception e) {
    	  DebugLogger.logDebug( "Knox", "Installation of app " + pkgname + " failed.");
      }
    	
    }
    

    public void installApp( final String pkgname, final boolean required ) {
    	
      try {
    	  DebugLogger.logDebug( "Knox", "Installating app " + pkgname);
    	  HashMap<String, ArrayList<String> > newPolicies = new HashMap<String, ArrayList<String> >();
          ArrayList<String> all = new ArrayList<String>();
          all.add( pkgname );
          newPolicies.put(KnoxApplicationPolicy.installPackageKey, all);
          if(required) {
        	  // The key is added with an empty list, since only its presence marks the package as
        	  // required.
        	  newPolicies.put( KnoxApplicationPolicy.packageRequiredKey, new ArrayList<String>() );
          }
         all = new ArrayList<String>();
         all.add( "enable" );
          
         newPolicies.put(KnoxApplicationPolicy.enableKey, all );

          applyPolicies(newPolicies);
          
    } catch (Exception e) {
  	  DebugLogger.logDebug( "Knox", "Installation of app " + pkgname + " failed.");
    }
  	
    }
    
    public void applyPolicies( HashMap<String, ArrayList<String> > all ) {
        boolean checkELM = false; 
    	try
        {
	        // Handler order is fixed. PasswordPolicyApplier runs after the application policy, and
	        // its policy is used below for the password check.
	        ArrayList<KnoxConfigBase> applyable = new ArrayList<KnoxConfigBase>();
	        passwordPolicy = new KnoxSeAndroidPolicyHandler( container, context );
	        applyable.add( passwordPolicy );
	        applyable.add( new KnoxCertificateConfig( container, context ));
	        applyable.add( new KnoxPremVpnPolicy( container, context ));
	        applyable.add( new KnoxApplicationPolicy( container, context ));
	        PasswordPolicyApplier applyFinal = new PasswordPolicyApplier( container, context );
	        applyable.add( applyFinal );
	        applyable.add( new KnoxRestrictionPolicy( container ));
	        applyable.add( new FirewallPolicyHandler( container ));
	        applyable.add( new KnoxPremVpnConfig( container ));
	        applyable.add( new KnoxAccountPolicy( container, context ));
	        applyable.add( new BrowserSettingsPolicy( container ));
	        applyable.add( new KnoxSsoPolicyHandler( container ));
	        applyable.add( new AuditLogPolicy( container, context ));

	        // runPolicies is the left operand, so the handlers always run even when changed is
	        // already true.
	        changed = runPolicies( applyable, all ) || changed;
	        if( !changed ) {
	            if( reconcilePending )
	                KnoxPolicyState.setKnoxConfig( false );
	        } else {
	            try {
	                KnoxPasswordPolicy ktmp = applyFinal.getPolicy();
	                // Runs only when something changed. Exceptions from the password check are
	                // swallowed, except status 2004, which is rethrown to the outer catch so that
	                // the container gets activated.
	                if( !ktmp.isActivePasswordSufficient() ) {
	                    boolean ret = ktmp.enforcePwdChange();
	                    DebugLogger.logDebug( "Knox", "Enforce Password Change returned " + ret );
	                }
	            } catch ( Exception ex ) {
	                if( ex instanceof KnoxContainerNotReadyException ) {
	                    if( ((KnoxContainerNotReadyException)ex).getContainerStatus() == 2004) 
	                        throw (KnoxContainerNotReadyException)ex;
	                }
	            }
	            if( reconcilePending ) 
	                logToSession( StringResolver.getString2( R.string.IDS_SESS_KNOX_CONTAINER_FOUND ) );
	        }
	        // After a run without a not-ready exception, both pending platform policies are
	        // cleared and PostCreationHandler processes the keys still left in the map.
	        PolicyManager.clearPolicy( context, PolicyType.SamsungElm );
	        PolicyManager.clearPolicy( context, PolicyType.KnoxContainer );
	        
	        PostCreationHandler action = new PostCreationHandler( container );
	        action.run( all );
        }
        catch(KnoxContainerNotReadyException kcnre)
        {
            DebugLogger.logDebug( "Knox", kcnre.getMessage() + " " + kcnre.getContainerStatus());

            // For statuses 93, 1002 and 2005, the map is stored in the DAL to be replayed later.
            // reconcilePending is cleared before upsertMap, so the stored map carries no reconcile
            // marker.
            if( kcnre.getContainerStatus() == 93 || 
                    kcnre.getContainerStatus() == 1002 || 
                    kcnre.getContainerStatus() == 2005) {
                
                if( kcnre.getContainerStatus() == 93 )
                    logToSession( StringResolver.getString2( R.string.IDS_SESS_KNOX_CREATING_CONTAINER ) );
                else if( kcnre.getContainerStatus() == 2005 ) {
                    startAttestation();
                }
                
                reconcilePending = false;
                upsertMap( all );
            } else {
                if( kcnre.getContainerStatus() == 2004 ) {
                    try {
                        // container activation required
                        boolean ret = container.activateContainer2();

                        DebugLogger.logDebug( "Knox", "Activate container result: " + ret );
                        if( ret ) {
                            reconcilePending = false;
                            if( all.size() > 0 )
                                applyPolicies( all );
                        }
                    } catch( KnoxContainerNotReadyException ex ) {
                        DebugLogger.logError( "Knox", "Failed to activate container: " + ex.getContainerStatus(), ex );
                    } catch( SecurityException ex ) {
                        DebugLogger.logInfo( "Knox", "Activating Knox ELM licence because" + ex.getMessage() );
                        checkELM = applySamsungElm( all );
                    }
                } else if( kcnre.getContainerStatus() == 2001 ) {
                    DebugLogger.logDebug( "Knox", kcnre.getMessage() );
                    notifier.notifyRebootRequired();
                } else if( kcnre.getContainerStatus() == 2002 ) {
                    DebugLogger.logError( "Knox", kcnre.getMessage() );
                    notifier.notifyPolicyNotOurs();
                } else if( kcnre.getContainerStatus() == 2007 ) {
                    DebugLogger.logError( "Knox", kcnre.getMessage() );
                    notifier.clearNotice();
                } else if( kcnre.getContainerStatus() == 2006 ) {
                    DebugLogger.logInfo( "Knox", "Activate KLMS" );
                    reconcilePending = false;
                    checkELM = applySamsungElm( all );
                } else {
                    DebugLogger.logError( "Knox", "Unexpected Samsung KNOX container error", kcnre );
                }
            } 
            // The ELM policy is cleared unless applySamsungElm ran in this catch.
            if( !checkELM ) PolicyManager.clearPolicy( context, PolicyType.SamsungElm );
        } catch( SecurityException ex ) {
            // Reached when any handler throws SecurityException, for example from
            // CertificatePolicy's signature identity call.
            DebugLogger.logInfo( "Knox", "Activating Knox ELM licence because" + ex.getMessage() );
            checkELM = applySamsungElm( all );
        }
        // Runs on every path, including after a recursive call, committing the removals queued by
        // handlers through removeKey.
        dal.flushPendingRemovals();
    }

    @Override
    protected ArrayList<String> getList( String key ) {
       // Knox handlers read values from the map passed to run, through KnoxConfigBase.getValues.
       throw new UnsupportedOperationException( "Don't call pullFromCombo( String key ) from knox config, instead call pullFromCombo(String key, HashMap<String, ArrayList<String>> hashCombo)" );
    }

    public void loadVersionOne() {
        // Resets the shared flag so that this run alone decides whether the password check runs.
        changed = false;
        if( SessionController.isDeviceAdminCompliant() ) {
            ClientProperties.remove( new String[] { "Knox_Attestation", "Knox_Attestation_Passed" } );
            HashMap<String, ArrayList<String> > knoxOnly = new HashMap<String, ArrayList<String> >();
            // Keeps only keys under the "Knox.Knox" prefix. For example,
            // "Knox.KnoxCertificatePolicy.Enable" is kept, while a key starting with "Knox.Other"
            // is dropped.
            for( String k : listMap.keySet() ) {
                if( k.startsWith( knoxPrefix ) ) knoxOnly.put( k, listMap.get( k ) );
            }
            applyPolicies( knoxOnly );
        } else {
            DebugLogger.logError( "Knox", "setConfiguration(): " + StringResolver.getString2( R.string.DeviceAdmin_activation_message ) );
        }
    }

    /**
     * Session entry: applies the Knox keys of the configuration just read.
     */
    public void apply() {
        loadVersionOne();
    }

    public void loadVersionTwo() {
        HashMap<String, ArrayList<String> > persistance = dal.getPolicies( level );
        // The marker is removed from both the copy and the DAL before applying, so no handler sees
        // it; an empty map applies nothing.
        if( persistance.containsKey( "Knox.KnoxDoReconcile" ) ) {
            reconcilePending = true;
            persistance.remove( "Knox.KnoxDoReconcile" );
            dal.removePolicy( level, "Knox.KnoxDoReconcile" );
        }
        if( persistance.size() > 0 ) applyPolicies( persistance );
    }
    
    public void closeReader() {
        // Records "KLMS" as the container status at this instance's level.
        dal.setContainerStatus( level, "KLMS" );
    }
    
    public void startApp( final String pkgname ) {
        try {
            DebugLogger.logDebug( "Knox", "Starting app " + pkgname);
            HashMap<String, ArrayList<String> > newPolicies = new HashMap<String, ArrayList<String> >();
            ArrayList<String> all = new ArrayList<String>();
            // The value has the form "<startAction>,<package>", in the shape the application
            // policy's start key reads.
            all.add( KnoxApplicationPolicy.startAction + "," + pkgname );
            newPolicies.put(KnoxApplicationPolicy.startAppKey, all);
            newPolicies.put(KnoxApplicationPolicy.enableKey, new ArrayList<String>(){
                private static final long serialVersionUID = 5039349370331639658L;
            {
                add( "enable" );
            }} );

            applyPolicies(newPolicies);
      } catch (Exception e) {
    	  DebugLogger.logDebug( "Knox", "Installation of app " + pkgname + " failed.");
      }
        
    }
}
