/*
 * Holds a session's state code, flag bits and device error, all fixed at construction, and renders
 * them as text. The state is rendered through the stateStrings table, and the flags through
 * PKCS11.flagsToString with parallel name and bit tables.
 */
package com.ibm.pkcs11;

public class PKCS11SessionInfo {

    private int state;
    private int flags;
    private int deviceError;

    // Constants
    public final static int EXCLUSIVE_SESSION = 0x00000001;
    public final static int RW_SESSION = 0x00000002;
    public final static int SERIAL_SESSION = 0x00000004;
    public final static int INSERTION_CALLBACK = 0x00000008;

    /**
     * State codes run from 0 to 4 without gaps, because stateToString uses the code directly as an
     * index into stateStrings.
     */
    public final static int RO_PUBLIC_SESSION = 0;
    public final static int RO_USER_FUNCTIONS = 1;
    public final static int RW_PUBLIC_SESSION = 2;
    public final static int RW_USER_FUNCTIONS = 3;
    public final static int RW_SO_FUNCTIONS = 4;

    /**
     * flagNames and flagList are parallel tables: entry i names the bit at entry i, so both must
     * keep the same order.
     */
    private final static String[] flagNames = {
        "EXCLUSIVE_SESSION",
        "RW_SESSION",
        "SERIAL_SESSION",
        "INSERTION_CALLBACK"
    };

    private final static int [] flagList = {
        EXCLUSIVE_SESSION,
        RW_SESSION,
        SERIAL_SESSION,
        INSERTION_CALLBACK
    };

    private final static String[] stateStrings = {
        "RO_PUBLIC_SESSION",
        "RO_USER_FUNCTIONS",
        "RW_PUBLIC_SESSION",
        "RW_USER_FUNCTIONS",
        "RW_SO_FUNCTIONS",
    };

    public static String stateToString(int state) {
        // Codes outside 0 to RW_SO_FUNCTIONS fall back to their decimal form, so 3 gives
        // RW_USER_FUNCTIONS while 7 or -1 give "7" or "-1".
        if(state >= 0 && state <= RW_SO_FUNCTIONS) {
            return stateStrings[state];
        }
        return Integer.toString(state);
    }

    public String stateToString() {
        return stateToString(state);
    }

    public String flagsToString(String separator) {
        return PKCS11.flagsToString(flags, flagList, flagNames, separator);
    }

    public String toString() {
        return new StringBuffer()
            .append("state=")
            .append(stateToString())
            .append(", flags=")
            .append(flagsToString("|"))
            .append(", deviceError=")
            .append(deviceError)
            .toString();
    }

    // Accessors

    public int deviceError() {
        return deviceError;
    }

    public int flags() {
        return flags;
    }

    public int state() {
        return state;
    }

    public PKCS11SessionInfo(
        int state,
        int flags,
        int deviceError
    ) {
        this.state = state;
        this.flags = flags;
        this.deviceError = deviceError;
    }

}
