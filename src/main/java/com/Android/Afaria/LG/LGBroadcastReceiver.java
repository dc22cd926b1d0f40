/*
 * Handles an LG MDM broadcast whose action is EMAIL_EAS_CONFIG_ERROR by turning its integer extras
 * into enum values and reacting to the result. handleConfigResult decides from the result what
 * happens to the locally stored account records. Most failures drop the matching entry from the
 * saved POP/IMAP list and the saved Exchange list. An account-not-found result instead passes the
 * address to each helper's applyAccountByEmail. Every result is logged with its config mode and
 * account type, and any result other than success or timeout raises a notification whose request
 * code comes from a static counter shared by all instances.
 */
package com.Android.Afaria.LG;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.R;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StatusNotification.NotificationBuilder;

import java.util.ArrayList;

public class LGBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * Static, so every notification raised while the process lives draws from one sequence
	 * starting at 0.
	 */
	private static int requestCounter;

    /**
     * Post-increment, so successive calls return 642, 643, 644 and so on.
     */
    public static int nextRequestCode() {
        // Request codes handed out here start at 642.
        return requestCounter++ + 642;
    }
	
	/**
	 * Constants are matched by ordinal in toStatusCode, so the order here fixes how the
	 * broadcast's integer is read; for example 0 is Success and 9 is Timeout.
	 */
	public enum StatusCode {
		Success,
		Fail,
		Cancelled,
		MemoryError,
		NetworkError,
		AccountError,
		AccountSettingError,
		ServerError,
		ServiceError,
		Timeout,
		AccountExistsError,
		AccountNotFoundError,
		AccountMaxCountError,
		AccountFormatError,
		USIMChangedError,
		BadRequestError,
		ECMax,
	}
	
	public enum ConfigCode {
		None,
		Add,
		Modify,
		Delete,
	}
	
	public enum AccountType {
		None,
		POP,
		IMAP,
		Exchange,
	}
	
	/**
	 * Indexes values() by ordinal: 3 gives MemoryError, while 17 or more (values.length is 17)
	 * falls back to Fail.
	 */
	private StatusCode toStatusCode(int value) {
		StatusCode[] values = StatusCode.values();
		StatusCode defValue = StatusCode.Fail;
		return (values.length > value) ? values[value] : defValue;
	}
	
	/**
	 * Ordinals 0 to 3 map directly; 4 or more gives None.
	 */
	private ConfigCode toConfigCode(int value) {
		ConfigCode[] values = ConfigCode.values();
		ConfigCode defValue = ConfigCode.None;
		return (values.length > value) ? values[value] : defValue;
	}
	
	/**
	 * Ordinals 0 to 3 map directly; 4 or more gives None.
	 */
	private AccountType toAccountType(int value) {
		AccountType[] values = AccountType.values();
		AccountType defValue = AccountType.None;
		return (values.length > value) ? values[value] : defValue;
	}
	
	/*
	 * Removes the stored POP/IMAP and Exchange account information for the given address
	 * when the result is a failure other than an existing account, a timeout, a network error
	 * or a missing account, logs the result and shows a notification unless the result
	 * is a success or a timeout.
	 */
	private void handleConfigResult(Context context, StatusCode result, ConfigCode configCode, AccountType accountType, String emailAddress){
		
		String strResult;
		// AccountNotFoundError is left out here because its switch case below calls the helpers'
		// applyAccountByEmail instead of editing the lists.
		if (result != StatusCode.Success &&
			result != StatusCode.AccountExistsError && result != StatusCode.Timeout &&
			result != StatusCode.NetworkError && result != StatusCode.AccountNotFoundError) 
		{
			removePopAccountInfo(context, emailAddress);
			
			// Remove Exchange account information.
			removeExchangeAccountInfo(context, emailAddress);
		}
		
		switch(result) {
		case Success:
			strResult = result + ": Email Sync Success";
			break;
		case Fail:
			strResult = result + ": MDM_EC_FAIL";
			break;
		case Cancelled:
			strResult = result + ": MDM_EC_CANCELLED";
			break;
		case MemoryError:
			strResult = result + ": MDM_EC_MEMORY_ERROR";
			break;
		case NetworkError:
			strResult = result + ": MDM_EC_NETWORK_ERROR";
			break;
		case AccountError:
			strResult = result + ": MDM_EC_ACCOUNT_ERROR";
			break;
		case AccountSettingError:
			strResult = result + ": MDM_EC_ACCOUNT_SETTING_ERROR";
			break;
		case ServerError:
			strResult = result + ": MDM_EC_SERVER_ERROR";
			break;
		case ServiceError:
			strResult = result + ": MDM_EC_SERVICE_ERROR";
			break;
		case Timeout:
			strResult = result + ": MDM_EC_TIMEOUT";
			break;
		case AccountExistsError:
			strResult = result + ": MDM_EC_ACCOUNT_EXIST_ERROR";
			break;
		case AccountNotFoundError:
			strResult = result + ": MDM_EC_ACCOUNT_NOT_FOUND_ERROR";
			// Exchange is handled before POP; these are the only helper calls made for a result.
			deleteStoredExchangeAccount(context, emailAddress);
			deleteStoredPopAccount(context, emailAddress);
			break;
		case AccountMaxCountError:
			strResult = result + ": MDM_EC_ACCOUNT_MAX_COUNT_ERROR";
			break;
		case AccountFormatError:
			strResult = result + ": MDM_EC_ACCOUNT_FORMAT_ERROR";
			break;
		case USIMChangedError:
			strResult = result + ": MDM_EC_USIM_CHANGED_ERROR";
			break;
		case BadRequestError:
			strResult = result + ": MDM_EC_BAD_REQUEST_ERROR";
			break;
		case ECMax:
			strResult = result + ": MDM_EC_MAX";
			break;
		default:
			strResult = "Invalid case";
			break;
		}
		
		// Example line: "NetworkError: MDM_EC_NETWORK_ERROR, configCode: Add, accountName: user,
		// accountType: Exchange".
		String results = strResult + ", configCode: " + configCode.toString();
		results += ", accountName: " + emailAddress;
		results += ", accountType: " + accountType.toString();
		
		DebugLogger.logInfo("LG", "result: " + results);
		
		if (result != StatusCode.Timeout &&
			result != StatusCode.Success) {
			
				// The lg_email_failure string is formatted with the account type first and the
				// address second.
				String errorMsg = String.format(context.getString(R.string.lg_email_failure), accountType, emailAddress);
				
				// Each notification takes a new request code from the shared counter.
				new NotificationBuilder(context, LGBroadcastReceiver.nextRequestCode())
				.setActivityClass(AfariaMain.class)
				.setTicker2(errorMsg)
				.setTitle(String.format(context.getString(R.string.lg_email_title), accountType))
				.setText(errorMsg)
				.build()
				.show();
		
		}
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		
		DebugLogger.logDebug("LG", "--LGBroadcastReceiver" +  " , " + intent.getAction());
		// Any other action is only logged. Bundle.getInt returns 0 for a missing key, so a missing
		// ERROR_CODE reads as Success and a missing CONFIG_MODE or ACCOUNT_TYPE reads as None.
		if(intent.getAction() != null && intent.getAction().equals("com.lge.mdm.intent.action.EMAIL_EAS_CONFIG_ERROR")){
			Bundle extras = intent.getExtras();
	        this.handleConfigResult(context, toStatusCode(extras.getInt("ERROR_CODE")),
	        		toConfigCode(extras.getInt("CONFIG_MODE")),
	        		toAccountType(extras.getInt("ACCOUNT_TYPE")),
	        		extras.getString("CONFIG_ACCOUNT"));
		}
		
	}
	

	private void deleteStoredExchangeAccount(Context context, String emailAddress) {
	    LGEasAccountHelper.applyAccountByEmail(context, emailAddress);
	}
	
	private void deleteStoredPopAccount(Context context, String emailAddress) {
		LgEmailAccountHelper.applyAccountByEmail(context, emailAddress);
	}
	
	/**
	 * Finds the first stored POP/IMAP entry whose address matches ignoring case, removes it and
	 * saves the shortened list. When nothing matches, nothing is saved.
	 */
	private void removePopAccountInfo(Context context, String emailAddress) {
		
		// Remove Pop account information.
		int index = -1;
		
		ArrayList<LgEmailAccountInfo> arrStoredAccountInfo; 
		
		// Load pop accounts
		arrStoredAccountInfo = LgEmailAccountHelper.loadEmailAccounts(context);
		// No stored list means there is nothing to remove or save.
		if (arrStoredAccountInfo == null) return;
		
		for (int i = 0; i < arrStoredAccountInfo.size(); i++) {
			// Both sides are upper-cased, so "User@X" matches "user@x"; the loop stops at the
			// first match, so any duplicates stay.
			if ((arrStoredAccountInfo.get(i).getUserEmail().toUpperCase()).equals(emailAddress.toUpperCase())) {
				index = i;
				break;
			}
		}
		
		if (index != -1) {
			arrStoredAccountInfo.remove(index);
			
			DebugLogger.logInfo("LG", "Email Account information removed for emailAddress: " + emailAddress);
			
			LgEmailAccountHelper.saveEmailAccounts(arrStoredAccountInfo);
		} else {
			DebugLogger.logInfo("LG", "emailAddress not found in order to delete.");
		}
	}
	
	/**
	 * Same search, remove and save as the POP method above, but on the Exchange list held by
	 * LGEasAccountHelper.
	 */
	private void removeExchangeAccountInfo(Context context, String emailAddress) {

		// Remove Exchange account information.
		int index = -1;
		
		ArrayList<ExchangeAccount> arrStoredAccountInfo; 
		
		// Load Exchange accounts
		arrStoredAccountInfo = LGEasAccountHelper.loadAccounts(context);
		if (arrStoredAccountInfo == null) return;
		
		for (int i = 0; i < arrStoredAccountInfo.size(); i++) {
			// Case-insensitive first match, as in the POP search.
			if ((arrStoredAccountInfo.get(i).getEmailAddress().toUpperCase()).equals(emailAddress.toUpperCase())) {
				index = i;
				break;
			}
		}
		
		if (index != -1) {
			arrStoredAccountInfo.remove(index);
			
			DebugLogger.logInfo("LG", "Email Account information removed for emailAddress: " + emailAddress);
			
			LGEasAccountHelper.saveAccounts(arrStoredAccountInfo);
		} else {
			DebugLogger.logInfo("LG", "emailAddress not found in order to delete.");
		}
	}
	
}
