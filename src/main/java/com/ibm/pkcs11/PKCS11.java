/*
 * Abstract base for a PKCS #11 module binding, plus two text helpers that the info classes share.
 * Subclasses make the native calls; libInitialize must come before any other module call, and
 * libFinalize after the last one.
 */
package com.ibm.pkcs11;

/**
 * A loaded PKCS #11 module. Versions are packed as major << 8 | minor.
 */
public abstract class PKCS11 {
    abstract public void libInitialize() throws PKCS11Exception;
    abstract public void libFinalize() throws PKCS11Exception;
    /**
     * The module's CK_INFO as text.
     */
    abstract public String getInfo() throws PKCS11Exception;
    abstract public PKCS11Slot[] getSlotList(boolean tokenPresent) throws PKCS11Exception;

    /**
     * The names of the bits of flags that flagList holds, joined by separator.
     */
    public static String flagsToString(int flags, int[] flagList, String[] flagNames, String separator) {
        StringBuffer sb = new StringBuffer();
        // Walks flagList in order, so names come out in that order and the separator goes only
        // between matches; with the slot lists, flags 5 gives TOKEN_PRESENT | HW_SLOT.
        for (int i = 0; i < flagList.length; i++) {
            if ((flags & flagList[i]) != 0) {
                if (sb.length() != 0)
                    sb.append(separator);
                sb.append(flagNames[i]);
            }
        }
        return sb.toString();
    }

    public static String versionString(int version) {
        // 0x0214 gives 2.20; bits above the low 16 are ignored.
        return ((version >>> 8) & 0xff) + "." + (version & 0xff);
    }

    protected PKCS11() {
    }
}
