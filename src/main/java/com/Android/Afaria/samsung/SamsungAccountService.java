/*
 * Wraps a remote account service behind one shared object and forwards each call with the policyId
 * from SamsungPolicyBase as the first argument. Every method follows one pattern: it calls the
 * service only when policyId is non-zero and service is non-null, catches RemoteException, logs it
 * under the "Samsung" tag and returns a fixed fallback instead of throwing. Callers get the object
 * through getInstance. The fallbacks are 0 for the two query methods, -1 for the two add methods,
 * false for boolean methods and null for getVersion, while void methods just return.
 */
package com.Android.Afaria.samsung;

import android.os.RemoteException;

import com.Android.Afaria.tools.DebugLogger;

public class SamsungAccountService extends SamsungPolicyBase {
    /**
     * The shared object handed out by getInstance; it stays null until the first call.
     */
    private static SamsungAccountService instance = null;

    public SamsungAccountService(Object accountService) {
        super(accountService);
    }

    /**
     * The first call builds the object from that call's service. Each later call keeps the same
     * object and passes the new service to bind instead of constructing another, so all callers
     * share one instance.
     */
    static SamsungAccountService getInstance(Object service) {
        if (instance == null) {
            instance = new SamsungAccountService(service);
        } else {
            instance.bind(service);
        }
        return instance;
    }

    /**
     * Returns 0 when the wrapper is not ready (policyId 0 or no service) and also when the remote
     * call fails, so a 0 result covers both cases.
     */
    public long queryId(String userName, String accountName, String domain) {
        try {
            if (policyId != 0 && service != null) {
                return service.queryId(policyId, userName, accountName, domain);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Forwards all eighteen settings unchanged and in declaration order after policyId. It returns
     * -1 when the wrapper is not ready or the remote call throws, which differs from the 0 used by
     * the query methods.
     */
    public long addAccount(String emailAddr, String serverUri, String userName, String accountName,
            int type, int mediaTypeFlags, boolean sslMode, String validServerUri,
            String accountAlias, String credentials, boolean allowValidCertsOnly,
            boolean allowSelfSignedCerts, String description, boolean enableLog,
            boolean logCertInfo, boolean logReadWrite, String fileName, String folderName) {
        try {
            if (policyId != 0 && service != null) {
                return service.addAccount(policyId, emailAddr, serverUri, userName, accountName, type,
                    mediaTypeFlags, sslMode, validServerUri, accountAlias, credentials,
                    allowValidCertsOnly, allowSelfSignedCerts, description, enableLog,
                    logCertInfo, logReadWrite, fileName, folderName);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return -1;
    }

    /**
     * Takes addAccount's eighteen settings plus size limits, signature settings, a lookback value
     * and an image byte array with its file name. All of these are passed through after policyId
     * in the order they are declared.
     */
    public long addAccountWithDetails(String emailAddr, String serverUri, String userName,
            String accountName, int type, int mediaTypeFlags, boolean sslMode,
            String validServerUri, String accountAlias, String credentials,
            boolean allowValidCertsOnly, boolean allowSelfSignedCerts, String description,
            boolean enableLog, boolean logCertInfo, boolean logReadWrite,
            String fileName, String folderName, int maxEmailSize,
            int maxCalendarSize, int maxContactSize, int maxTaskSize, int maxNoteSize,
            int emailRetrievalSize, int maxAttachmentSize, int maxEmailRecipients,
            boolean enableSignature, int signatureType, int calendarLookback,
            byte[] signatureImage, String imageFileName) {
        try {
            if (policyId != 0 && service != null) {
                return service.addAccountWithDetails(policyId, emailAddr, serverUri, userName, accountName, type,
                    mediaTypeFlags, sslMode, validServerUri, accountAlias, credentials,
                    allowValidCertsOnly, allowSelfSignedCerts, description, enableLog,
                    logCertInfo, logReadWrite, fileName, folderName, maxEmailSize,
                    maxCalendarSize, maxContactSize, maxTaskSize, maxNoteSize,
                    emailRetrievalSize, maxAttachmentSize, maxEmailRecipients,
                    enableSignature, signatureType, calendarLookback, signatureImage,
                    imageFileName);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        } catch (Exception e) {
            // Any other exception is also logged and turned into -1. The RemoteException catch has
            // to stay ahead of this one, because Java rejects a catch for a subclass placed after
            // a catch for its superclass.
            DebugLogger.logError("Samsung", "Exception in adding new account: " + e.getMessage());
        }
        return -1;
    }

    /**
     * Passes the folder, file, temporary folder, prefix and timestamp through unchanged. Like
     * queryId, it yields 0 when the wrapper is not ready or the call fails.
     */
    public long queryIdSince(String folder, String file, String tempFolder, String prefix,
            long timestamp) {
        try {
            if (policyId != 0 && service != null) {
                return service.queryIdSince(policyId, folder, file, tempFolder, prefix, timestamp);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return 0;
    }

    /**
     * The setters return nothing. A call made while policyId is 0 or service is null is dropped
     * without a log entry, and a remote failure shows up only in the error log.
     */
    public void setIntValue(int value, long id) {
        try {
            if (policyId != 0 && service != null) {
                service.setIntValue(policyId, value, id);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
    }

    public void setPolicyValue(String setting, long id) {
        try {
            if (policyId != 0 && service != null) {
                service.setPolicyValue(policyId, setting, id);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
    }

    public void setBooleanValue(boolean flag, long id) {
        try {
            if (policyId != 0 && service != null) {
                service.setBooleanValue(policyId, flag, id);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
    }

    /**
     * The byte array, option string and id are handed to the service as given; the same readiness
     * check decides whether anything is sent.
     */
    public void setBytesValue(byte[] value, String option, long id) {
        try {
            if (policyId != 0 && service != null) {
                service.setBytesValue(policyId, value, option, id);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
    }

    /**
     * A false here can also mean that the wrapper was not ready or the remote call failed, not
     * only that the service answered false.
     */
    public boolean isSupported() {
        try {
            if (policyId != 0 && service != null) {
                return service.isSupported(policyId);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns the remote answer, or false when the wrapper is not ready or on RemoteException.
     * Every boolean method below follows the same rule.
     */
    public boolean checkStatus(int mediaTypeFlags, int type, int index, long id) {
        try {
            if (policyId != 0 && service != null) {
                return service.checkStatus(policyId, mediaTypeFlags, type, index, id);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return false;
    }

    public boolean isActive(long id) {
        try {
            if (policyId != 0 && service != null) {
                return service.isActive(policyId, id);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return false;
    }

    public boolean applyFlags(boolean enable, boolean sync, boolean delete, boolean apply, long id) {
        try {
            if (policyId != 0 && service != null) {
                return service.applyFlags(policyId, enable, sync, delete, apply, id);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return false;
    }

    /**
     * This is the only method whose fallback is null, so a caller that uses the returned string
     * needs a null check.
     */
    public String getVersion() {
        try {
            if (policyId != 0 && service != null) {
                return service.getVersion(policyId);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return null;
    }

    public boolean removeStatus(int flags, int type, int index, long id) {
        try {
            if (policyId != 0 && service != null) {
                return service.removeStatus(policyId, flags, type, index, id);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return false;
    }

    public boolean removeIntValue(int value, long id) {
        try {
            if (policyId != 0 && service != null) {
                return service.removeIntValue(policyId, value, id);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return false;
    }

    public boolean clearEntry(long id) {
        try {
            if (policyId != 0 && service != null) {
                return service.clearEntry(policyId, id);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return false;
    }

    public boolean removeStringValue(String key, long id) {
        try {
            if (policyId != 0 && service != null) {
                return service.removeStringValue(policyId, key, id);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return false;
    }

    public boolean removeBooleanValue(boolean flag, long id) {
        try {
            if (policyId != 0 && service != null) {
                return service.removeBooleanValue(policyId, flag, id);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return false;
    }

    /**
     * Like the setters, this does nothing and logs nothing when policyId is 0 or no service is
     * bound.
     */
    public void resetAll() {
        try {
            if (policyId != 0 && service != null) {
                service.resetAll(policyId);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
    }

    public boolean removeNamedEntry(String name, long id) {
        try {
            if (policyId != 0 && service != null) {
                return service.removeNamedEntry(policyId, name, id);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return false;
    }

    public boolean disableFlag(boolean flag, long id) {
        try {
            if (policyId != 0 && service != null) {
                return service.disableFlag(policyId, flag, id);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return false;
    }

    /**
     * enableFlag and disableFlag take the same arguments but forward them to different remote
     * calls, and both fall back to false.
     */
    public boolean enableFlag(boolean flag, long id) {
        try {
            if (policyId != 0 && service != null) {
                return service.enableFlag(policyId, flag, id);
            }
        } catch (RemoteException e) {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return false;
    }
}
