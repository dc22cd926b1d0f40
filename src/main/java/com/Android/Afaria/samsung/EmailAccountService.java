package com.Android.Afaria.samsung;

/**
 * The e-mail account calls that bring a newly created account up to its stored settings.
 */
public interface EmailAccountService {
	long getAccountId(String emailAddress, String incomingServer, String incomingProtocol);

	boolean setSignature(String signature, long accountId);

	boolean setAsDefaultAccount(long accountId);

	boolean setSenderName(String senderName, long accountId);

	boolean setAlwaysVibrateOnEmail(boolean vibrate, long accountId);

	boolean setSilentVibrateOnEmail(boolean vibrate, long accountId);
}
