/*
 * Holds one mechanism's minimum and maximum key size and its capability bit mask, all fixed by the
 * constructor. The parallel tables flagNames and flagList let flagsToString and toString pass the
 * mask to the shared PKCS11.flagsToString helper for display. The public constants give callers
 * the same bits for testing the value returned by flags().
 */
package com.ibm.pkcs11;

public class PKCS11MechanismInfo {

    private int minKeySize;
    private int maxKeySize;
    private int flags;

    /**
     * Index i here names the bit at index i of flagList, so both tables must keep the same length
     * and order; each holds 14 entries.
     */
    static final String[] flagNames = {
        "HW",
        "ENCRYPT",
        "DECRYPT",
        "DIGEST",
        "SIGN",
        "SIGN_RECOVER",
        "VERIFY",
        "VERIFY_RECOVER",
        "GENERATE",
        "GENERATE_KEY_PAIR",
        "WRAP",
        "UNWRAP",
        "DERIVE",
        "EXTENSION",
    };

    /**
     * These are written as literals rather than the named constants below, so a change to a
     * constant must be repeated here; 0x80000000 is negative as a Java int.
     */
    static final int[] flagList = {
        0x00000001,
        0x00000100,
        0x00000200,
        0x00000400,
        0x00000800,
        0x00001000,
        0x00002000,
        0x00004000,
        0x00008000,
        0x00010000,
        0x00020000,
        0x00040000,
        0x00080000,
        0x80000000,
    };

    public String flagsToString(String separator) {
        return PKCS11.flagsToString(flags, flagList, flagNames, separator);
    }

    public String toString() {
        return new StringBuffer()
            .append("minKeySize=")
            .append(minKeySize)
            .append(", maxKeySize=")
            .append(maxKeySize)
            .append(", flags=")
            .append(flagsToString("|"))
            .toString();
    }

    // Constants
    public final static int EXTENSION = 0x80000000;
    public final static int DERIVE = 0x80000;
    public final static int UNWRAP = 0x40000;
    public final static int WRAP = 0x20000;
    public final static int GENERATE_KEY_PAIR = 0x10000;
    public final static int GENERATE = 0x8000;
    public final static int VERIFY_RECOVER = 0x4000;
    public final static int VERIFY = 0x2000;
    public final static int SIGN_RECOVER = 0x1000;
    public final static int SIGN = 0x0800;
    public final static int DIGEST = 0x0400;
    public final static int DECRYPT = 0x0200;
    public final static int ENCRYPT = 0x0100;
    public final static int HW = 0x0001;

    // Accessors
    public int flags() { return flags; }
    public int maxKeySize() { return maxKeySize; }
    public int minKeySize() { return minKeySize; }

    public PKCS11MechanismInfo(
        int minKeySize,
        int maxKeySize,
        int flags
    ) {
        this.minKeySize = minKeySize;
        this.maxKeySize = maxKeySize;
        this.flags = flags;
    }
}
