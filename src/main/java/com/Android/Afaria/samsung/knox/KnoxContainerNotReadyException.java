package com.Android.Afaria.samsung.knox;

public class KnoxContainerNotReadyException extends Exception {
        /*
         * Knox container operates on the following model '-1' - Container doesn't
         * exist 90 - Container exists but it is not active 91 - Container is active
         */
        private final int mContainerStatus;

        // If you need to change any of the instance variables, then you also
        // need to bump up the UID value for this exception. Otherwise
        // de-serialization will run into a non-matching UID problem and
        // will refuse to work.
        private static final long serialVersionUID = 3541517291422611281L;

        // Container is not existant
        public static final int CONTAINER_DOESNT_EXIST = -1;
        // Container is present but inactive
        public static final int CONTAINER_INACTIVE = 90;
        // Container is enabled and active
        public static final int CONTAINER_ACTIVE = 91;
        // Unknown error
        public static final int CONTAINER_UNKNOWN_ERROR=2000;
        // Container state requires reboot before continuing
        public static final int CONTAINER_REBOOT_REQUIRED=2001;
        // Container belongs to a different MDM
        public static final int CONTAINER_NOT_OURS=2002;
        // Container setup failed
        public static final int CONTAINER_SETUP_FAILURE=1002;
        // We have a container, but it requires attestation for certain actions
        public static final int CONTAINER_ATTESTATION_REQUIRED=2005;
        // We have a container, but it is not Activated with a KLMS key
        public static final int CONTAINER_REQUIRES_ACTIVATION=2004;

        // Further container states
        public static final int CONTAINER_CREATED_NOT_ACTIVATED=96;
        public static final int CONTAINER_CREATION_IN_PROGRESS=93;
        public static final int CONTAINER_REMOVE_IN_PROGRESS=94;
        public static final int CONTAINER_LOCKED=95;
        public static final int CONTAINER_KLMS_REQUIRED=2006;

        public static final int CONTAINER_UNSUPPORTED=2007;

        KnoxContainerNotReadyException(String msg,int status) {
                super(msg);
                mContainerStatus=status;
        }

        KnoxContainerNotReadyException(String msg, Throwable t, int status) {
                super(msg, t);
                mContainerStatus=status;
        }

        public int getContainerStatus() {
                return mContainerStatus;
        }
}
