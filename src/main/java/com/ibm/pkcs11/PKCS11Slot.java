/*
 * Declares the slot operations that each concrete subclass must supply: slot, token and mechanism
 * queries, token setup, and opening and closing sessions. getPKCS11 returns a PKCS11 object.
 */
package com.ibm.pkcs11;

// This class is used to get information about and control
// a particular PKCS #11 slot.
//
public abstract class PKCS11Slot {
    abstract public void closeAllSessions() throws PKCS11Exception;
    abstract public PKCS11Session openSession(int flags, PKCS11Notifyable callback, Object applicationData) throws PKCS11Exception;
    abstract public void initToken(Object soPIN, Object label) throws PKCS11Exception;
    abstract public PKCS11MechanismInfo getMechanismInfo(int type) throws PKCS11Exception;
    abstract public int[] getMechanismList() throws PKCS11Exception;
    abstract public PKCS11TokenInfo getTokenInfo() throws PKCS11Exception;
    abstract public PKCS11SlotInfo getInfo() throws PKCS11Exception;
    abstract public PKCS11 getPKCS11();
    /**
     * The constructor is protected, so slots come only from subclasses.
     */
    protected PKCS11Slot() {
    }
}
