package com.garravel.android.aidl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.Android.Afaria.nitrodesk.NitrodeskConfigurator;
import com.Android.Afaria.nitrodesk.NitrodeskWipeService;
import com.Android.Afaria.tools.ConditionSignalManager;
import com.Android.Afaria.tools.ConditionSignalManager.ResponseCode;
import com.Android.Afaria.tools.DebugLogger;

import java.util.Arrays;
import java.util.NoSuchElementException;

public class AfariaNitrodeskClientService extends Service {

	static volatile RegisterRequest registerRequest;

	public static String configData;
	
	static volatile AgentServiceConnection connection;

	/**
	 * Binder stub implementing the ClientService interface.
	 */
	private final ClientService.ClientServiceStub binder = new ClientService.ClientServiceStub() {

		/**
		 * Called by the agent to register with this client.
		 */
		@Override
		public ServiceResponse register(RegisterRequest request) {
			DebugLogger.logDebug("Nitrodesk",
					"Received Registration service call from :" + request.packageName);
			ConditionSignalManager signalManager = ConditionSignalManager
					.getInstance();
			// verify the calling app
			if (verifyCaller(getApplicationContext(), request.packageName)) {
				ServiceResponse response = new ServiceResponse(0,
						"Registration done");
				// keep the calling application from the provided
				// registerRequest

				registerRequest = request;

				DebugLogger.logDebug("Nitrodesk", "Signature validated");
				if (registerRequest.source == 0) {
					// first registration: register back with the agent as
					// Afaria
					registerRequest.source = 1;
					registerRequest.action = "Afaria";
					AfariaNitrodeskClientService.register(getApplicationContext(), registerRequest);
				} else {
					// already registered: signal a successful validation
					try {
						DebugLogger
								.logDebug("Nitrodesk",
										"Done validating Nitrodesk... SUCCESSFUL");
						DebugLogger
								.logDebug("Nitrodesk",
										"Notifying validation signal");
						signalManager.notifySignalWithMessage(
								"NitrodeskValidation",
								ResponseCode.SUCCESSFUL, "");
					} catch (NoSuchElementException | IllegalArgumentException e) {
						DebugLogger.logError("Nitrodesk", "Exception: ", e);
					}

				}
				return response;
			} else {
				DebugLogger.logDebug("Nitrodesk", "Signature validation failed");
				ServiceResponse response = new ServiceResponse(1,
						"Signature check failed");
				try {
					DebugLogger
							.logDebug("Nitrodesk",
									"Done validating Nitrodesk... FAIL");
					signalManager.notifySignalWithMessage(
							"NitrodeskValidation", ResponseCode.FAILED, "");
				} catch (NoSuchElementException | IllegalArgumentException e) {
					DebugLogger.logError("Nitrodesk", "Exception: ", e);
				}
				return response;
			}
		}

		@Override
		public ServiceResponse getPolicies(String policies) {
			return null;
		}

		@Override
		public ServiceResponse configure(String account) {
			ServiceResponse response = null;
			if (account == null) {
				response = new ServiceResponse(3,
						"Configuration failed request");
				DebugLogger.logDebug("Nitrodesk", "Configuration failed");
				NitrodeskWipeService.deleteAccountConfig();
			} else {
				response = new ServiceResponse(0,
						"Configuration complete request");
				DebugLogger.logDebug("Nitrodesk", "Configuration completed :"
						+ account);
			}

			ConditionSignalManager signalManager = ConditionSignalManager
					.getInstance();
			try {
				DebugLogger
						.logDebug("Nitrodesk",
								"Done configuring Nitrodesk account...");
				DebugLogger.logDebug("Nitrodesk",
						"Notifying account configuration signal");
				signalManager.unlock("NitrodeskAccountConfiguration");
			} catch (NoSuchElementException e) {
				// no configuration signal registered: nothing to notify
			}

			return response;
		}

		@Override
		public ServiceResponse requestConfig() {
			ServiceResponse response = new ServiceResponse(0,
					"Request Configuration request");
			DebugLogger.logDebug("Nitrodesk", "request Config received.");

			/**
			 * Runs the configuration command on a separate thread after
			 * waiting a second.
			 */
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}

					sendCommand(getApplicationContext(),
							configData,
							CommandBase.CommandType.CONFIG);		

				}
			}.start();

			return response;
		}

	};

	/**
	 * Checks whether the calling package may register: it must be the installed mail app, and the
	 * binder call must come from that package.
	 */
	protected boolean verifyCaller(Context context, String callerPackage) {
		String[] callingPackages = context.getPackageManager().getPackagesForUid(Binder.getCallingUid());
		return callingPackages != null && Arrays.asList(callingPackages).contains(callerPackage)
				&& callerPackage.equals(new NitrodeskConfigurator(context).findTouchDownPackage());
	}

	/**
	 * The onBind is called when we receive the intent indicating that we should
	 * bind to this service
	 */
	@Override
	public IBinder onBind(Intent intent) {
		DebugLogger.logDebug("Nitrodesk", "Received Client service BIND request");
		return binder;
	}

	/**
	 *  register uses the service information coming in the
	 *  request parameter to register to the AgentService.
	 */
	public static void register(Context context,
			RegisterRequest request) {
		// Registration against the agent is handled in a RegisterCommand,
		// whose execution is synchronized

		ConditionSignalManager signalManager = ConditionSignalManager
				.getInstance();

		try {
			if (signalManager.hasSignal("NitrodeskRegistration")
					&& signalManager.isLocked("NitrodeskRegistration")) {
				// means we have a registration in progress -- wait for it to
				// finish
				DebugLogger.logDebug("Nitrodesk",
						"Existing registration process is found... waiting");
				signalManager.waitForSignal("NitrodeskRegistration", 30000);
			}
			if (signalManager.hasSignal("NitrodeskRegistration")
					&& signalManager.isLocked("NitrodeskRegistration")) {
				// still locked after waiting 30 seconds: give up
				DebugLogger.logDebug("Nitrodesk",
						"Giving up registration process");
				return;
			}
			// locking the registration process
			DebugLogger.logDebug("Nitrodesk", "Locking registration process");
			signalManager.register("NitrodeskRegistration");
			signalManager.lock("NitrodeskRegistration");
		} catch (NoSuchElementException | InterruptedException e) {
			DebugLogger.logError("Nitrodesk", "Exception: ", e);
		}

		bindAgent(context, new RegisterCommand(request), request);
	}

	/**
	 * Sends a command with the given payload to the agent, waiting up to
	 * 15 seconds for a registration to come in first.
	 */

	public static void sendCommand(Context context, String payload,
			CommandBase.CommandType commandType) {

		int loop = 15;
		while ((registerRequest == null) && loop > 0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			loop--;
		}

		if (registerRequest == null) {
			DebugLogger
					.logDebug("Nitrodesk",
							"MDM Client not yet connected to agent, need a registration to come in");
			return;
		}

		bindAgent(context, new CommandBase(payload, commandType), registerRequest);
	}

	/**
	 * Replaces the connection of an earlier command with one for this command, and binds the agent
	 * service that target names.
	 */
	private static synchronized void bindAgent(Context context, CommandBase command,
			RegisterRequest target) {
		if (AfariaNitrodeskClientService.connection != null) {
			try {
				context.unbindService(AfariaNitrodeskClientService.connection);
			} catch (Exception e) {
				DebugLogger.logDebug("Nitrodesk", "#### Unbind exception: "
						+ e.getMessage());
			}
		}

		AfariaNitrodeskClientService.connection = new AgentServiceConnection(command);
		if (AfariaNitrodeskClientService.connection.isConnected())
			DebugLogger.logDebug("Nitrodesk",
					"AgentServiceConnection is still connected!");

		// intent targeting the registered agent service
		Intent agentIntent = new Intent(target.action);
		agentIntent.setClassName(target.packageName, target.className);
		if (AfariaNitrodeskClientService.connection.binder == null)
			DebugLogger.logDebug("Nitrodesk", "mBinder is null");

		// If binding succeeds, the command runs in onServiceConnected
		if (!context.bindService(agentIntent,
				AfariaNitrodeskClientService.connection,
				Context.BIND_AUTO_CREATE))
			DebugLogger.logDebug("Nitrodesk",
					"MDM Client could not bind to service");
	}

}
